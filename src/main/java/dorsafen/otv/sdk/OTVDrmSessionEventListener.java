/*
 * Turns ExoPlayer DRM session callbacks into log lines and, for failures, into an (error, extra)
 * integer pair stored on the owning OTVMediaPlayer through setLatestError. The acquired, loaded,
 * restored, removed and released callbacks only log at verbose level. onDrmSessionManagerError
 * picks the pair from the exception's type and, for a MediaDrmCallbackException, from its cause.
 * No state is kept beyond the player reference, so each error overwrites whatever pair the player
 * held before.
 */
package dorsafen.otv.sdk;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.source.MediaSource;

import dorsafen.otv.sdk.drm.ProvisionException;
import dorsafen.otv.sdk.drm.SSMException;
import dorsafen.otv.sdk.drm.SSPException;

public class OTVDrmSessionEventListener implements DrmSessionEventListener
{
    private static final String TAG = "OTVDrmSessionEventList";

    /**
     * Player that receives every error pair; set once in the constructor and used by all error
     * paths.
     */
    private OTVMediaPlayer mMediaPlayer;

    @SuppressWarnings("unused")
    OTVDrmSessionEventListener(final OTVMediaPlayer mediaPlayer)
    {
        mMediaPlayer = mediaPlayer;
    }

    @Override
    public void onDrmSessionAcquired(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, int state)
    {
        OTVLog.v(TAG, "Drm Session Acquired " + state);
    }

    @Override
    public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId)
    {
        OTVLog.v(TAG, "Drm Keys Loaded");
    }

    /**
     * The instanceof checks run in order and the first match wins, so a type that extends another
     * listed type must be tested before it. Anything unmatched ends in the final branch with code
     * -1361 and extra 0.
     */
    @Override
    public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, @NonNull Exception error)
    {
        if (error != null)
        {
            if (error instanceof KeysExpiredException)
            {
                OTVLog.e(TAG, "DRM license keys have expired: " + error.getMessage());
                handleDrmSessionManagerError(-1358, 0);
            }
            else if (error instanceof DrmSession.DrmSessionException)
            {
                // The cause, when present, is logged instead of the wrapper because it carries the
                // more specific message; the reported code stays -1359 either way.
                Throwable throwable = error.getCause();

                int otvErrorCodeToLog = -1359;
                OTVLog.e(TAG, "DRM Session Exception: " + (throwable == null ? error.getMessage() : throwable.getMessage()));
                handleDrmSessionManagerError(otvErrorCodeToLog, 0);
            }
            else if (error instanceof DefaultDrmSessionManager.MissingSchemeDataException)
            {
                OTVLog.e(TAG, "Missing Scheme data for session: " + error.getMessage());
                handleDrmSessionManagerError(-1360, 0);
            }
            else if (error instanceof MediaDrmCallbackException)
            {
                OTVLog.e(TAG, "MediaDrmCallback Exception: " + error.getMessage());

                // The cause decides the pair: SSPException gives -3100 with its own code as the
                // extra, ProvisionException gives -3200, SSMException supplies both numbers
                // itself, and any other cause falls back to -1361.
                Throwable throwable = error.getCause();
                if (throwable instanceof SSPException)
                {
                    int sspError = ((SSPException) throwable).getErrorCode();
                    OTVLog.e(TAG, "SSP error: code = " + sspError + "  error message: " + throwable.getMessage());
                    handleDrmSessionManagerError(-3100, sspError);
                }
                else if (throwable instanceof ProvisionException)
                {
                    OTVLog.e(TAG, "Got provision failure");
                    handleDrmSessionManagerError(-3200, 0);
                }
                else if (throwable instanceof SSMException)
                {
                    // Both halves of the pair come from the exception's mErrorType and mErrorCode
                    // rather than from constants in this class.
                    SSMException ssmException = ((SSMException) throwable);
                    OTVLog.e(TAG, "SSM error: " + ssmException.printException());
                    handleDrmSessionManagerError(ssmException.mErrorType, ssmException.mErrorCode);
                }
                else
                {
                    OTVLog.e(TAG, "Unknown  MediaDrmCallback error: " + throwable.getMessage());
                    handleDrmSessionManagerError(-1361, 0);
                }
            }
            else
            {
                OTVLog.e(TAG, "Drm session manager error: " + error.getMessage());
                handleDrmSessionManagerError(-1361, 0);
            }
        }
    }

    /**
     * The player keeps only this latest value; OTVEventListener sets it back to null when playback
     * starts.
     */
    private void handleDrmSessionManagerError(final int error, final int extra)
    {
        mMediaPlayer.setLatestError(new Pair<>(error, extra));
    }

    @Override
    public void onDrmKeysRestored(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId)
    {
        OTVLog.v(TAG, "Drm Keys Restored");
    }

    @Override
    public void onDrmKeysRemoved(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId)
    {
        OTVLog.v(TAG, "Drm Keys Removed");
    }

    @Override
    public void onDrmSessionReleased(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId)
    {
        OTVLog.v(TAG, "Drm Session Released");
    }
}
