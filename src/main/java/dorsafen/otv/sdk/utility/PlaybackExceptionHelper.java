/*
 * Decides whether a player failure is recoverable and turns failures into error callbacks on a
 * MediaPlayer.OnErrorListener. getExceptionCause picks the underlying throwable according to the
 * error's type, and both isRecoverableException and fireErrorEvents depend on it. For source
 * errors it walks the cause chain until it reaches a behind-live-window, PRM or stuck/reset HLS
 * playlist exception. fireErrorEvents checks for an error already recorded on the player first,
 * then PRM and codec crypto causes, and otherwise maps the player's error code to a what/extra
 * pair. All state lives in local variables, so calls share nothing.
 */
package dorsafen.otv.sdk.utility;

import android.media.MediaCodec;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.hls.PRMDecryptor;

public class PlaybackExceptionHelper {
    private static final String TAG = "PBExceptionHelper";

    /**
     * Private constructor, so the class cannot be instantiated from outside; it is used only
     * through its static methods.
     */
    private PlaybackExceptionHelper() {}

    /**
     * If player encounters an exception during playback, this function identifies whether it is
     * recoverable.
     * @return true if the error is recoverable; false for non-recoverable.
     */
    public static boolean isRecoverableException(ExoPlaybackException playbackException) {
        boolean isRecoverable = false;

        // Behind-live-window is recognised by error code alone, before any cause lookup, so it
        // counts as recoverable whatever exception is attached.
        if (playbackException.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Behind-LiveWindowException.
            isRecoverable = true;
        } else {
            // For a source error the cause walk stops at a stuck or reset playlist exception, so
            // one wrapped deep in the chain is still found; a null cause fails the instanceof
            // checks and gives false.
            Throwable sourceException = getExceptionCause(playbackException);
            if (isHLSLivePlaylistException(sourceException)) {
                isRecoverable = true;
            }
        }

        return isRecoverable;
    }

    /**
     * Fire the corresponding error event based on the player error with specific error code.
     */
    public static void fireErrorEvents(OTVMediaPlayer mediaPlayer,
                                       MediaPlayer.OnErrorListener errorListener,
                                       ExoPlaybackException playbackException) {
        // Both are assigned on every path that reaches the listener call at the end; the
        // error-code path returns early instead.
        int what;
        int extra;

        // check whether there is internal error
        if (mediaPlayer.getLatestError() != null) {
            // An error recorded on the player takes priority over the exception passed in, and its
            // two values are reported unchanged as what and extra.
            what = mediaPlayer.getLatestError().first;
            extra = mediaPlayer.getLatestError().second;
            OTVLog.w(TAG, "report internal error: what = " + what + ",extra = " + extra);
        } else {
            Throwable exception = getExceptionCause(playbackException);
            if (exception instanceof PRMDecryptor.PRMRuntimeException) {
                OTVLog.w(TAG, "report PRM exception : " + exception.getMessage());
                final PRMDecryptor.PRMRuntimeException prmException = (PRMDecryptor.PRMRuntimeException)exception;

                // Connection-type PRM failures map to MEDIA_ERROR_CONNECT and every other PRM type
                // to MEDIA_ERROR_PAK; in both cases extra carries the PRM exception's own error
                // code.
                if (prmException.getType() == PRMDecryptor.PRMRuntimeException.EXCEPTION_TYPE_CONNECT) {
                    what = OTVMediaPlayer.MEDIA_ERROR_CONNECT;
                } else {
                    what = OTVMediaPlayer.MEDIA_ERROR_PAK;
                }

                extra = prmException.getErrorCode();
            } else if (exception instanceof MediaCodec.CryptoException) {
                OTVLog.w(TAG, "report DRM_DECRYPTION_FAILURE");
                // A codec crypto failure reports the decryption-failure code, with the codec's own
                // error code as extra.
                what = OTVMediaPlayer.MEDIA_ERROR_OPY_DRM_DECRYPTION_FAILURE;
                extra = ((MediaCodec.CryptoException)exception).getErrorCode();
            } else {
                // Every other cause, including a null one, falls back to mapping the player's
                // errorCode; the return prevents a second onError call below.
                OTVLog.w(TAG, "fire error event with error code: "
                        + playbackException.getErrorCodeName());
                fireErrorEventsWithErrorCode(
                        mediaPlayer, errorListener, playbackException.errorCode);

                return;
            }
        }

        // With a null listener the error is only logged and nobody is notified.
        if (errorListener != null) {
            errorListener.onError(mediaPlayer, what, extra);
        }
    }

    private static void fireErrorEventsWithErrorCode(OTVMediaPlayer mediaPlayer,
                                                     MediaPlayer.OnErrorListener errorListener,
                                                     int errorCode) {
        // Unmatched codes keep these defaults: what MEDIA_ERROR_UNKNOWN, extra 0. I/O, malformed
        // and unsupported codes leave what unknown and put the category in extra. For example,
        // ERROR_CODE_IO_BAD_HTTP_STATUS gives what MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO.
        int what = MediaPlayer.MEDIA_ERROR_UNKNOWN;
        int extra = 0;

        switch (errorCode) {
            case PlaybackException.ERROR_CODE_TIMEOUT:
                OTVLog.w(TAG, "report MEDIA_ERROR_TIMED_OUT");
                extra = MediaPlayer.MEDIA_ERROR_TIMED_OUT;
                break;
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                // Fall through
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                OTVLog.w(TAG, "report MEDIA_ERROR_IO error");
                extra = MediaPlayer.MEDIA_ERROR_IO;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                // Fall through
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                OTVLog.w(TAG, "report MEDIA_ERROR_MALFORMED");
                extra = MediaPlayer.MEDIA_ERROR_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                // Fall through
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                // Fall through
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                OTVLog.w(TAG, "report MEDIA_ERROR_UNSUPPORTED");
                extra = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                // Fall through
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
                // Fall through
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                // Fall through
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                OTVLog.w(TAG, "report MEDIA_ERROR_DECODER_ERROR");
                // Decoder codes are the only case that changes what, and extra stays 0.
                what = OTVMediaPlayer.MEDIA_ERROR_DECODER_ERROR;
                break;
            default:
                OTVLog.w(TAG, "report MEDIA_ERROR_UNKNOWN error ");
                break;
        }

        if (errorListener != null) {
            // Fire the error event.
            errorListener.onError(mediaPlayer, what, extra);
        }
    }

    static final Throwable getExceptionCause(ExoPlaybackException errorException) {
        Throwable throwable = null;

        // Source errors walk their cause chain, while renderer and unexpected errors are taken as
        // they are; any other type returns null.
        if (errorException.type == ExoPlaybackException.TYPE_SOURCE) {
            throwable = errorException.getSourceException();
            // Example: an IOException wrapping a PRMRuntimeException that wraps X stops at the
            // PRMRuntimeException, not X. A chain with none of the stop types returns its deepest
            // cause.
            while (throwable != null) {
                if (throwable instanceof BehindLiveWindowException) {
                    break;
                }
                if (throwable instanceof PRMDecryptor.PRMRuntimeException) {
                    break;
                }
                if (isHLSLivePlaylistException(throwable)) {
                    break;
                }
                if (throwable.getCause() != null) {
                    throwable = throwable.getCause();
                } else {
                    break;
                }
            }
        } else if (errorException.type == ExoPlaybackException.TYPE_RENDERER) {
            throwable = errorException.getRendererException();
        } else if (errorException.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            throwable = errorException.getUnexpectedException();
        }

        return throwable;
    }

    /**
     * If player encounters an exception during playback, identify whether it is from source;
     * @return true if the error is a source error; false otherwise.
     */
    public static boolean isSourceException(ExoPlaybackException playbackException) {
        // Checks only the type field and does not look at the cause chain.
        return playbackException.type == ExoPlaybackException.TYPE_SOURCE;
    }

    /**
     * Stuck and reset playlist exceptions are treated alike; this test both ends the cause walk
     * and marks the error recoverable.
     */
    private static boolean isHLSLivePlaylistException(Throwable sourceException) {
        if (sourceException instanceof HlsPlaylistTracker.PlaylistStuckException ||
                sourceException instanceof HlsPlaylistTracker.PlaylistResetException) {
            OTVLog.i(TAG, "Get PlaylistStuckException or PlaylistResetException,"
                    + " will reset playback for HLS Live stream.");

            return true;
        } else {
            return false;
        }
    }
}
