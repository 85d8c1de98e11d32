/*
 * Bridges player video events to Android MediaPlayer-style callbacks, always reporting the owning
 * OTVMediaPlayer as the source. Size changes are forwarded with the width corrected by the pixel
 * aspect ratio. The first rendered frame is reported once as MEDIA_INFO_VIDEO_RENDERING_START.
 * Listeners are attached through the setters and may be null, in which case events are only
 * logged.
 */
package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * OTV video listener class
 *
 *
 */
class OTVVideoListener implements Player.Listener {
    private static final String TAG = "OTVVideoListener";
    /**
     * Latches after the first frame is reported so later onRenderedFirstFrame calls emit nothing;
     * this class never resets it.
     */
    private boolean mFirstFrameEventFired = false;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private OTVMediaPlayer mMediaPlayer;

    OTVVideoListener(OTVMediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        OTVLog.i(TAG, "Enter with video width = " + videoSize.width + ", height = " + videoSize.height
                + ", pixelWidthHeightRatio: " + videoSize.pixelWidthHeightRatio);
        if (mOnVideoSizeChangedListener != null) {
            // Converts stored width to display width for non-square pixels, e.g. 720 wide with
            // ratio 1.333 gives 959.76, which the cast truncates to 959.
            float newWidth = videoSize.width * videoSize.pixelWidthHeightRatio;
            mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, (int) newWidth, videoSize.height);
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onRenderedFirstFrame() {
        OTVLog.i(TAG, "Enter");
        // The flag is set only when a listener exists, so a frame rendered before a listener is
        // attached still lets a later frame be reported.
        if (mOnInfoListener != null && !mFirstFrameEventFired) {
            mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            mFirstFrameEventFired = true;
        }
        OTVLog.i(TAG, "Leave");
    }
}
