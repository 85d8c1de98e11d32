package dorsafen.otv.sdk.statistics;

import android.util.Pair;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Encapsulation of the attributes for playback statistics.
 */
public class OTVPlaybackStatistics {

    private static final String TAG = "OTVPlaybackStatistics";

    private int mStreamBitrate = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private float mPlaybackSpeed = 1.0f;

    /**
     * A weak reference, so these statistics do not keep the player alive. It starts empty, so
     * queries before a player is attached return defaults.
     */
    private WeakReference<OTVMediaPlayer> mOtvMediaPlayerWeak = new WeakReference<>(null);

    private OTVPlaybackStatisticsListener mPlaybackStatisticsListener;

    public OTVPlaybackStatistics() {
        OTVLog.i(TAG, "Enter");
        initPlaybackStatistics(null);
        OTVLog.i(TAG, "Leave");
    }

    public OTVPlaybackStatistics(OTVPlaybackStatisticsListener otvPlaybackStatisticsListener) {
        OTVLog.d(TAG, "Enter");
        initPlaybackStatistics(otvPlaybackStatisticsListener);
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Both constructors go through here; a null listener just disables notifications.
     */
    private void initPlaybackStatistics(OTVPlaybackStatisticsListener otvPlaybackStatisticsListener) {
        OTVLog.d(TAG, "Enter");

        mStreamBitrate = 0;
        mWidth = 0;
        mHeight = 0;
        mPlaybackSpeed = 1.0f;
        setPlaybackListener(otvPlaybackStatisticsListener);

        OTVLog.d(TAG, "Leave");
    }

    /**
     * Get the number of milliseconds of the stream that is currently buffered, or 0 if no
     * player is attached.
     * <p>
     * The value returned can be used to determine the networking load of the SDK.
     * </p>
     *
     * @return bufferTime value
     * @see OTVPlaybackStatisticsListener
     */
    public long getBufferedDuration() {
        // Null when no player was attached or the player has been garbage collected.
        OTVMediaPlayer player = mOtvMediaPlayerWeak.get();
        if (player == null) {
            OTVLog.w(TAG, "Attempting to fetch playback statistics value with no player attached.");
            return 0;
        }
        return player.getBufferedDuration();
    }

    /**
     * Get the number of bits per second that are being sent to the decoding process.
     *
     * @return Currently used bitrate
     * @see OTVPlaybackStatisticsListener
     */
    public int getStreamBitrate() {
        return mStreamBitrate;
    }

    /**
     * Returns the resolution currently being used to play back a video stream.
     *
     * @return current video resolution
     */
    public Pair<Integer, Integer> getResolution() {
        // Reports 0 x 0 until the first resolutionChanged call, and again after a reset.
        return Utils.createPair(mWidth, mHeight);
    }

    /**
     * Set listener to deliver changes to Playback values.
     *
     * @param xOTVPlaybackStatisticsListener listen for metadata playback changes. If null, will not receive notifications
     * @see OTVPlaybackStatisticsListener
     */
    public void setPlaybackListener(OTVPlaybackStatisticsListener xOTVPlaybackStatisticsListener) {
        mPlaybackStatisticsListener = xOTVPlaybackStatisticsListener;
    }

    /**
     * We can link this class to the MediaPlayer to start listening on metadata changes.
     * When linked to a MediaPlayer, it will receive metadata values from that MediaPlayer
     * until another player is linked.
     * It is advisable to remove any already used player whenever starting a new one to resume
     * playback statistics.
     * If 'null' is provided as parameter, will just clear any previously
     * set MediaPlayer.
     *
     * @param xMediaPlayer MediaPlayer to attach
     */
    public void setMediaPlayer(OTVMediaPlayer xMediaPlayer) {
        // Clears values from any previous player first. The listener is not told about this reset.
        reset();
        if (xMediaPlayer != null) {
            mOtvMediaPlayerWeak = new WeakReference<>(xMediaPlayer);
        } else {
            // Clearing the existing reference is enough to detach; getBufferedDuration then
            // returns 0.
            mOtvMediaPlayerWeak.clear();
        }
    }

    public void streamBitrateChanged(int xNewBitrate) {
        // The listener hears only real changes; repeating the current value does nothing.
        if (xNewBitrate != mStreamBitrate) {
            mStreamBitrate = xNewBitrate;
            if (mPlaybackStatisticsListener != null) {
                mPlaybackStatisticsListener.streamBitrateChanged(xNewBitrate);
            }
        }
    }

    public void resolutionChanged(int xNewWidth, int xNewHeight) {
        if (mWidth != xNewWidth || mHeight != xNewHeight) {
            mWidth = xNewWidth;
            mHeight = xNewHeight;
            if (mPlaybackStatisticsListener != null) {
                mPlaybackStatisticsListener.resolutionChanged(xNewWidth, xNewHeight);
            }
        }
    }

    public void playbackSpeedChanged(float xNewPlaybackSpeed) {
        // Exact float comparison: any different value, however small the difference, notifies.
        if (mPlaybackSpeed != xNewPlaybackSpeed) {
            mPlaybackSpeed = xNewPlaybackSpeed;
            OTVLog.i(TAG, "new playback speed: " + xNewPlaybackSpeed);
            if (mPlaybackStatisticsListener != null) {
                mPlaybackStatisticsListener.playbackSpeedChanged(xNewPlaybackSpeed);
            }
        }
    }

    private void reset() {
        mStreamBitrate = 0;
        mWidth = 0;
        mHeight = 0;
        mPlaybackSpeed = 1.0f;
    }
}
