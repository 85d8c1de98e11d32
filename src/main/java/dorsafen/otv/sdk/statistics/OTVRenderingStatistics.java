package dorsafen.otv.sdk.statistics;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;

/**
 * RenderingStatistics: Renders the statistics associated with the decoding of the stream
 * including the fps (frames per second), frame drops per second and dropped frames
 *
 */
public class OTVRenderingStatistics
{
    /* CLASS MEMBERS */
    private static final String TAG = "OTVRenderingStatistics";

    /* MEMBER VARIABLES */
    // The Media Player associated with the rendering statistics
    private WeakReference<OTVMediaPlayer> mMediaPlayerWeakRef = new WeakReference<>(null);

    /* Timer */
    private Timer mTimer = null;

    /* Rendering Statistics Timer Task */
    private RenderingStatisticsTimerTask mRenderingStatisticsTimerTask = null;

    /* Members which help render the performance measurement */
    // The last drop count from the media player
    private int mLastFrameDropCount = 0;
    // The last frame count from the media player
    private int mLastFrameRenderCount = 0;

    // The frame drops per second
    private int mFrameDropsPerSecond = 0;

    // The frames per second
    private int mFramesPerSecond = 0;

    /*
     * Purpose: To set the MediaPlayer object relative to the rendering statistics
     * @param player - The media player
     * @return void
    */
    public void setMediaPlayer(OTVMediaPlayer player)
    {
        OTVLog.d(TAG, "Enter");
        // Reset
        reset();

        if ( player != null )
        {
            mMediaPlayerWeakRef = new WeakReference<>(player);
        } else
        {
            // This clears the reference object held at the moment. A non-null player always gets a
            // fresh reference object instead.
            mMediaPlayerWeakRef.clear();
        }

        // Sample the statistics every second if the media player is not null
        if ( player != null )
        {
            // Start timer
            OTVLog.d(TAG, "Player is not null, scheduling new rendering stats task");
            mTimer = new Timer();
            mRenderingStatisticsTimerTask = new RenderingStatisticsTimerTask();
            // The first sample comes after one second and then one comes every second. Each sample
            // is the difference from the previous one. For example, render counts of 120 and then
            // 150 give 30 fps. Right after a reset the last counts are zero, so the first sample
            // reports the player's whole cumulative count.
            mTimer.schedule(mRenderingStatisticsTimerTask, 1000L, 1000L);
        }

        OTVLog.d(TAG, "Leave");
    }

    /* Timer task */
    private class RenderingStatisticsTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer's own thread, so the sample is taken on the player's looper, the
            // only thread that may use the player.
            OTVMediaPlayer lPlayer = mMediaPlayerWeakRef.get();
            if (lPlayer != null)
            {
                new Handler(lPlayer.getApplicationLooper()).post(this::sample);
            }
        }

        private void sample()
        {
            OTVMediaPlayer lPlayer = mMediaPlayerWeakRef.get();
            if (lPlayer != null)
            {
                {
                    int frameDropCount = lPlayer.getFrameDropCount();
                    // The rate is the change in the cumulative count since the last tick. If the
                    // player's count goes down, the result is negative, because nothing clamps it.
                    mFrameDropsPerSecond = frameDropCount - mLastFrameDropCount;
                    mLastFrameDropCount = frameDropCount;
                }
                {
                    int frameRenderCount = lPlayer.getFrameRenderCount();
                    mFramesPerSecond = frameRenderCount - mLastFrameRenderCount;
                    mLastFrameRenderCount = frameRenderCount;
                }
            }
        }
    }

    /*
     * Purpose: To cancel the sampling timer and clear the statistics
     * @return void
     */
    private void reset()
    {
        OTVLog.d(TAG, "Enter");

        if (mRenderingStatisticsTimerTask != null)
        {
            mRenderingStatisticsTimerTask.cancel();
        }
        if (mTimer != null)
        {
            mTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so setMediaPlayer always creates a new
            // Timer and task.
            mTimer.purge();
        }

        // Reset the statistics
        mLastFrameDropCount = 0;
        mLastFrameRenderCount = 0;
        mFrameDropsPerSecond = 0;
        mFramesPerSecond = 0;

        OTVLog.d(TAG, "Leave");
    }

    /*
     * Purpose: To retrieve the nominal frames per second from the MediaPlayer. This is nominal as, this is the fps
     * the stream is encoded in. We also refer to the FPS as the 'normal' FPS
     * @return int - nominal frames per second
    */
    public int getFramesPerSecondNominal()
    {
        int lFPN = 0;
        OTVMediaPlayer lPlayer = mMediaPlayerWeakRef.get();
        if (lPlayer != null) {
            // Get the nominal frames per second before returning
            lFPN = lPlayer.getFramesPerSecondNominal();
            // Zero or negative nominal rates from the player are reported as 0.
            if (lFPN <= 0)
            {
                lFPN = 0;
            }
        }
        return lFPN;
    }
    /*
     * Purpose: To return the frame rate relating to how many frames we are currently
     * rendering per second
     * @return int - frames per second
     */
    public int getFramesPerSecond()
    {
        // Validate that we have a valid media player
        OTVMediaPlayer lPlayer = mMediaPlayerWeakRef.get();
        // Once the player is gone, the last sampled rate is dropped rather than returned stale.
        if (lPlayer == null)
        {
            // Store no values
            mFramesPerSecond = 0;
        }
        return mFramesPerSecond;
    }

    /*
     * Purpose: To retrieve the frame drop count from the media player. This is 'on request' and regardless of the time
     * interval the rendering statistics type is set to
     * @return int - FrameDropCount
     */
    public int getFrameDrops()
    {
        int lFrameDropCount = 0;
        OTVMediaPlayer lPlayer = mMediaPlayerWeakRef.get();
        if (lPlayer != null) {
            // This is the player's cumulative total, read live on each call. It is not a
            // per-second value.
            lFrameDropCount = lPlayer.getFrameDropCount();
        }
        return lFrameDropCount;
    }

    /*
     * Purpose: To return how many frames were dropped during the last second
     * @return int - frame drops per second
     */
    public int getFrameDropsPerSecond()
    {
        // Validate that we have a valid media player
        OTVMediaPlayer lPlayer = mMediaPlayerWeakRef.get();
        if (lPlayer == null)
        {
            // Store no values
            mFrameDropsPerSecond = 0;
        }
        return mFrameDropsPerSecond;
    }

}
