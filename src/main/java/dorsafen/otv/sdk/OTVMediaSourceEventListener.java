/*
 * Turns ExoPlayer media source load events into player-level notifications. Load starts and read
 * timeouts become info events on the OnInfoListener. Completed loads and HTTP error statuses go to
 * the network statistics listener, and video format changes report the new bitrate to the bitrate
 * and network listeners. Two flags keep the info events one-shot: load start fires once for the
 * listener's lifetime, and the stall fires once until a later load completes. The player is held
 * weakly, so callbacks may pass a null player once it has been collected.
 */
package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Listens for media source events and forwards them to the info, bitrate and network
 * statistics listeners registered with the {@code OTVMediaPlayer}.
 */
final class OTVMediaSourceEventListener implements MediaSourceEventListener {

    private static final String TAG = "OTVSourceEventListener";

    private OTVVideoView.OnNetworkStatisticsListener mNetworkStatisticsListener;
    private OTVMediaPlayer.SourceBitrateChangedListener mSourceBitrateChangedListener;
    /**
     * Weak, so this listener does not keep the player alive. get() may return null, which is then
     * passed to onInfo as it is.
     */
    private WeakReference<OTVMediaPlayer> mMediaPlayer;
    private android.media.MediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Set when a stall is reported and cleared by each completed load, so one stall is reported
     * per run of failing reads.
     */
    private boolean mStalledEventFired = false;
    /**
     * Nothing in this class clears it, so the load-start event fires at most once per listener
     * instance.
     */
    private boolean mLoadStartFired = false;

    OTVMediaSourceEventListener(OTVMediaPlayer mediaPlayer) {
        OTVLog.i(TAG, "Enter");
        mMediaPlayer = new WeakReference<>(mediaPlayer);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * @param netListener is the network statistics listener interface
     */
    void setNetworkStatisticsListener(OTVVideoView.OnNetworkStatisticsListener netListener) {
        mNetworkStatisticsListener = netListener;
    }

    void setSourceBitrateChangedListener(
            OTVMediaPlayer.SourceBitrateChangedListener sourceBitrateChangedListener) {
        mSourceBitrateChangedListener = sourceBitrateChangedListener;
    }

    void setOnInfoListener(android.media.MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void onLoadStarted(
            int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {

        OTVLog.d(TAG, "Load Started");

        // Notify the info listener once that loading has started:
        if (mOnInfoListener != null && !mLoadStartFired) {
            // The flag is set only when a listener exists, so loads that happen before
            // registration do not use up the event.
            mLoadStartFired = true;
            mOnInfoListener.onInfo(mMediaPlayer.get(),
                    OTVMediaPlayer.MEDIA_INFO_LOAD_START, 0);
        }
    }

   @Override
    public void onLoadCompleted(
            int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {

        // A successful load ends the stall and re-arms the stalled event for the next timeout.
        mStalledEventFired = false;
        if (mNetworkStatisticsListener != null) {
            // dataSpec.uri is the requested address, while loadEventInfo.uri is where data was
            // actually read; the two differ after a redirect.
            String requestUrl = loadEventInfo.dataSpec.uri.toString();
            String callUrl = loadEventInfo.uri.toString();
            mNetworkStatisticsListener.onUrlChanged(
                    requestUrl, callUrl);
            OTVLog.d(TAG, "Load Completed :" + callUrl);
        }
    }

    @Override
    public void onLoadCanceled(
            int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {

        OTVLog.d(TAG, "Load Canceled");
    }

    @Override
    public void onLoadError(
            int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            IOException error,
            boolean wasCanceled) {

        // Falls back to the text "null" when the load has no URI, so the log line can still be
        // built.
        String callUrl = "null";
        if (loadEventInfo.uri != null) {
            callUrl = loadEventInfo.uri.toString();
        }

        OTVLog.e(TAG, "Enter with loadEventInfo.uri = "
                        + callUrl + " IOException =  " + error.getMessage()
                        + ", wasCanceled = " + wasCanceled);

        // Utils.parseException splits the error into a type, a code and a message, used for
        // logging and for the HTTP check below.
        ExceptionContent exceptionContent = Utils.parseException(error);
        OTVLog.e(TAG, "exception type = " + exceptionContent.getType()
                        + ", code = " + exceptionContent.getCode()
                        + ", message = " + exceptionContent.getMessage()
        );

        // Report HTTP error codes to the network statistics listener
        if (exceptionContent.getType() == Utils.EXCEPTION_TYPE_HTTP_STATUS
                && exceptionContent.getCode() >= 400) {
            // Only HTTP status errors of 400 and above are reported; for example, a 404 gives
            // onHttpError(404, message). A lower status or a non-HTTP error is only logged.
            if (mNetworkStatisticsListener != null) {
                mNetworkStatisticsListener.onHttpError(
                        exceptionContent.getCode(), exceptionContent.getMessage());
            }
        }

        // Runs for every load error, HTTP status or not, and decides for itself whether the error
        // is a stall.
        checkStalledEvent(error, wasCanceled);

        OTVLog.e(TAG, "Leave");
    }

    /**
     * A stall is a read-phase HttpDataSourceException caused by SocketTimeoutException on a load
     * that was not canceled. The flag is set only when an info listener exists, so a listener
     * registered later can still receive the event.
     */
    private void checkStalledEvent(IOException error, boolean wasCanceled) {
        // Notify the info listener once when reading times out.
        if (error instanceof HttpDataSource.HttpDataSourceException &&
                ((HttpDataSource.HttpDataSourceException) error).type ==
                        HttpDataSource.HttpDataSourceException.TYPE_READ) {
            OTVLog.d(TAG, "Got HttpDataSourceException when reading.");
            if (error.getCause() instanceof SocketTimeoutException) {
                if (!wasCanceled && !mStalledEventFired) {
                    // send the stalled event and set the stalledEventFired flag
                    OTVLog.w(TAG, "fire stalled event.");
                    if (mOnInfoListener != null) {
                        mStalledEventFired = true;
                        mOnInfoListener.onInfo(mMediaPlayer.get(),
                                OTVMediaPlayer.MEDIA_INFO_STALLED, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onUpstreamDiscarded(
            int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {

        OTVLog.v(TAG, "Upstream Discarded");
        // Not used, ignored
    }

    @Override
    public void onDownstreamFormatChanged(
            int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {

        OTVLog.v(TAG, "Downstream Format Changed");

        // Only video or default track types report their bitrate; audio and text format changes
        // are ignored. The bitrate is passed on as it is, and the library sets it to
        // Format.NO_VALUE when it is unknown.
        if ((mediaLoadData != null) &&
                ((mediaLoadData.trackType == C.TRACK_TYPE_VIDEO) ||
                        (mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT))) {
            if (mSourceBitrateChangedListener != null) {
               mSourceBitrateChangedListener.onBitrateChanged(mediaLoadData.trackFormat.bitrate);
            }

            if (mNetworkStatisticsListener != null) {
                mNetworkStatisticsListener
                        .onSelectedBitrateChange(mediaLoadData.trackFormat.bitrate);
            }

            OTVLog.d(TAG, "Bitrate: " + mediaLoadData.trackFormat.bitrate);
        }
    }

    /**
     * Not one of the MediaSourceEventListener callbacks. The value is dropped when the player has
     * already been collected.
     */
    public void onCCTracksChanged(int ccTrackInfo) {
        OTVLog.i(TAG, "Got CC tracks available information: " + ccTrackInfo);
        OTVMediaPlayer mediaPlayer = mMediaPlayer.get();
        /**
         * if the player is still alive, update its CC track information
         */
        if (mediaPlayer != null) {
            mediaPlayer.setCCTrackInfo(ccTrackInfo);
        }
    }
}
