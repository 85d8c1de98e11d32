/*
 * OTVVideoView is an Android layout that hosts a video surface and a caption renderer, and relays
 * application calls to an OTVMediaPlayer that it creates, configures and disposes for each new
 * source. Setting a source runs setupMediaPlayer: it disposes any earlier player, builds a new one
 * from the stored configuration and bandwidth and resolution caps, then attaches the view's own
 * listener fields. Those listeners update the playback, rendering and network statistics objects
 * and pass each event on to application listeners, which are kept in a map keyed by event type. A
 * thumbnail parser is driven from the stream metadata.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.caption.CaptionRenderer;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.SSMErrorListener;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.statistics.OTVAnalyticsListener;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;
import dorsafen.otv.sdk.thumbnail.DashThumbnailParser;
import dorsafen.otv.sdk.thumbnail.IOTVThumbnailListener;
import dorsafen.otv.sdk.thumbnail.OTVThumbnailView;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OTVVideoView extends RelativeLayout
		implements MediaController.MediaPlayerControl, OTVPlayerInterface {
    // constants strings for debugging
    private static final String TAG = "OTVVideoView";
    /**
     * Suffixes for the log lines that report the what and extra codes of info, error and playback
     * callbacks.
     */
    private static final String WITH_WHAT = " with what = ";
    private static final String EXTRA = ", extra = ";

    /**
     * Event Type definition
     */
    public static final int OTV_EVENT_TYPE_INFO = 1;
    /**
     * Each of these event type codes is a key of mEventMap, and the code decides which listener
     * interface its entries are cast to at dispatch time, for example type 8 expects
     * OnScalingModeChangedListener objects.
     */
    public static final int OTV_EVENT_TYPE_ERROR = 2;
    public static final int OTV_EVENT_TYPE_COMPLETION = 3;
    public static final int OTV_EVENT_TYPE_SEEK_COMPLETE = 4;
    public static final int OTV_EVENT_TYPE_PLAYBACK = 5;
    public static final int OTV_EVENT_TYPE_PREPARE = 6;
    public static final int OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED = 7;
    public static final int OTV_EVENT_TYPE_SCALINGMODE = 8;

    /**
     * Playback event definition
     */
    public static final int PLAYBACK_EVENT_PLAY = 100;
    /**
     * These codes are passed as the what argument of OnPlaybackListener.onPlayback. This class
     * sends SEEKING from seekTo and ABORT from stopPlayback itself.
     */
    public static final int PLAYBACK_EVENT_PAUSE = 101;
    public static final int PLAYBACK_EVENT_SEEKING = 102;
    public static final int PLAYBACK_EVENT_ABORT = 103;

    /**
     * Set to null by stopPlayback and replaced in setupMediaPlayer, so every public method reads
     * it behind a null check or requires that a source has been set first.
     */
    private volatile OTVMediaPlayer mPlayer = null;
    private OTVVideoSurfaceView mSurfaceView = null;
    private OTVMediaDrmCallback mMediaDrmCallback = null;
    private IntegrationLogo mIntegrationLogo;
    private MediaController mMediaController = null;
    private CaptionRenderer mCaptionRenderer = null;
    /**
     * Posts work to the main looper. It is created in initVideoView, or in the injecting
     * constructor, and is used by runOnUiThread to clear captions.
     */
    private Handler mUiThreadHandler = null;
    /**
     * The three capability flags start true and are recomputed in mPreparedListener, so their
     * values before the first prepare do not reflect the stream.
     */
    private boolean mCanPause = true;
    private boolean mCanSeekBack = true;
    private boolean mCanSeekForward = true;
    /**
     * Holds the last source URI as a string. onUrlChanged replaces it after a redirect, and the
     * thumbnail parser later reads it.
     */
    private String mCurrentUri;

    /**
     * The two wall-clock stamps feed getTimeToVideoStart. mTimeSetUrl is stamped in
     * setupMediaPlayer, and mTimeFirstFrameRendered when the player reports that video rendering
     * has started.
     */
    private long mTimeSetUrl;
    private long mTimeFirstFrameRendered;

    /**
     * Created only outside unit-test runs. It is enabled for each new source and disabled in
     * stopPlayback.
     */
    private NetworkConnectionStateMonitor mNetworkMonitor;

    // Whether to seek the video to position 0 on the next start.
    private boolean mNeedResetPos = false;

    // Application listeners
    private final Map<Integer, ArrayList<Object>> mEventMap = new HashMap<Integer, ArrayList<Object>>();

    // Force the media player to use the main looper.
    private boolean mForceUseMainLooper = false;

    // HTTP Client Protocol - Bandwidth limitation
    private int mMaxVideoBandwidth = 0;

    // HTTP Client Protocol - Maximum frame resolution
    private int mMaxVideoWidth = 0;
    /**
     * With mMaxVideoWidth and mMaxVideoBandwidth, a value of 0 means the application set no cap.
     * setupExistingPlayer then falls back to the configuration's track selector limits.
     */
    private int mMaxVideoHeight = 0;

    /**
     * Changed only through setVideoScalingMode, which accepts just the two MediaPlayer scaling
     * constants.
     */
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    /**
     * Not final, because initVideoView replaces this instance. Code that binds it to a player must
     * therefore run after initVideoView.
     */
    private OTVPlaybackStatistics mPlaybackStatistics = new OTVPlaybackStatistics();
    private final OTVRenderingStatistics mRenderingStatistics = new OTVRenderingStatistics();
    private OTVNetworkStatistics mNetworkStatistics = new OTVNetworkStatistics();
    /**
     * Receives the raw metadata strings in notifyMetadataChanged. Duplicates are kept out by
     * addOTVMetadataListener.
     */
    private final ArrayList<OTVMetadataListener> mMetadataListenersList = new ArrayList<OTVMetadataListener>();
    private DashThumbnailParser mThumbnailParser;
    /**
     * The value -1 is the default when the application gives no thumbnail bandwidth. It is handed
     * to each new DashThumbnailParser in setVideoURI.
     */
    private int mThumbnailBandwidth = -1;
    private IOTVThumbnailListener mThumbnailListener;

    /**
     * Read only when a player is set up, so changes made through setPlayerConfiguration apply to
     * the next source, not to the stream already playing.
     */
    private OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration.Builder().build();
    /**
     * Each bitrate change reported by the player is recorded in the playback statistics.
     */
    private final OTVMediaPlayer.SourceBitrateChangedListener mSourceBitrateChangedListener = bitRate -> {
        mPlaybackStatistics.streamBitrateChanged(bitRate);
        OTVLog.i(TAG, "Video bitrate changes to: " + bitRate);
    };

    /**
     * The surface view and caption renderer get the new size first, then statistics, then the
     * application's size listeners. The listener list is copied so that a listener may add or
     * remove listeners while the loop runs.
     */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = (mp, width, height) -> {
        OTVLog.i(TAG, "Enter" + " with width = " + width + " height = " + height);
        mSurfaceView.setVideoSize(width, height);
        mCaptionRenderer.updateVideoDisplayArea(width, height);
        if (mPlaybackStatistics != null) {
            mPlaybackStatistics.resolutionChanged(width, height);
        }
        if (mEventMap.containsKey(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED)) {
            final ArrayList<Object> listenerArray =
                    new ArrayList<Object>(mEventMap.get(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED));
            for (Object listener : listenerArray) {
                ((MediaPlayer.OnVideoSizeChangedListener) listener)
                        .onVideoSizeChanged(mp, width, height);
            }
        }
        OTVLog.i(TAG, "Leave");
    };

    private PlaybackSpeedChangedListener mPlaybackSpeedChangedListener =
            speed -> mPlaybackStatistics.playbackSpeedChanged(speed);

    /**
     * After prepare, a stream counts as seekable when it reports a positive duration or any
     * seekable range. Otherwise seeking and pausing are disabled for media controls. For example,
     * a duration of -1 with a null range clears all three flags.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener =  mediaPlayer -> {
        OTVLog.i(TAG, "Enter OnPrepared");

        if (mMediaDrmCallback != null) {
            OTVLog.w(TAG, "Current DRM type: " + mMediaDrmCallback.toString());
        }

        // Check if it is a live stream
        if (getDuration() > 0 || getSeekableRangeInfo() != null) {
            mCanSeekForward = true;
            mCanSeekBack = true;
            mCanPause = true;
        }
        else {
            // This branch covers a stream with no duration and no seekable range, so canPause,
            // canSeekBackward and canSeekForward all report false until the next prepare.
            mCanSeekForward = false;
            mCanSeekBack = false;
            mCanPause = false;
        }

        fireEvents(OTV_EVENT_TYPE_PREPARE, mediaPlayer, 0, 0);
        OTVLog.i(TAG, "Leave");
    };

    /**
     * Playback is paused before application listeners run. The rewind flag is set only after they
     * return, so a start() call made inside an application's completion listener does not seek to
     * 0, while a later start() does.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = mediaPlayer -> {
        OTVLog.i(TAG, "Enter OnCompletion");
        pause();
        fireEvents(OTV_EVENT_TYPE_COMPLETION, mediaPlayer, 0, 0);
        mNeedResetPos = true;
        OTVLog.i(TAG, "Leave");
    };

    /**
     * Returning true tells the player that the info event was handled. The rendering-start code
     * also stamps the first-frame time used by getTimeToVideoStart.
     */
    private final MediaPlayer.OnInfoListener mInfoListener =  (xMediaPlayer, what, extra) -> {
        OTVLog.i(TAG, "Enter OnInfo" + WITH_WHAT
                + what + EXTRA + extra);
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mTimeFirstFrameRendered = System.currentTimeMillis();
        }
        fireEvents(OTV_EVENT_TYPE_INFO, xMediaPlayer, what, extra);
        OTVLog.i(TAG, "Leave");
        return true;
    };

    /**
     * Every player error is forwarded to the application's error listeners and reported as
     * handled. The SSM error listener built in setupExistingPlayer routes its errors here as well.
     */
    private final MediaPlayer.OnErrorListener mErrorListener =
            (xMediaPlayer, what, extra) -> {
                OTVLog.i(TAG, "Enter OnError" + WITH_WHAT
                        + what + EXTRA + extra);
                fireEvents(OTV_EVENT_TYPE_ERROR, xMediaPlayer, what, extra);
                OTVLog.i(TAG, "Leave");
                return true;
            };

    /**
     * A completed seek clears mNeedResetPos, so an application seek made after completion cancels
     * the pending rewind to 0 in start().
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener =
            mediaPlayer -> {
                OTVLog.i(TAG, "Enter OnSeekComplete");
                OTVEventTimeline.addToTimeline("PLAYBACK", "seek_complete", null);
                fireEvents(OTV_EVENT_TYPE_SEEK_COMPLETE, mediaPlayer, 0, 0);
                mNeedResetPos = false;
                OTVLog.i(TAG, "Leave");
            };

    /**
     * The player sends subtitle cues here and the caption renderer draws them. stopPlayback clears
     * the captions by posting a null cue list.
     */
    private final OnCuesListener mSubtitleListener = cues -> {
        OTVLog.d(TAG, "Enter");
        if (mCaptionRenderer != null) {
            mCaptionRenderer.renderCaption(cues);
        }
        OTVLog.d(TAG, "Leave");
    };

    /**
     * Only logs each metadata output, through its toString.
     */
    private final OnMetadataOutput mOnMetadataOutputListener = metadata ->  OTVLog.d(TAG, "onMetadataOutput " + metadata.toString());

    /**
     * Receives network events from the player and stores them in mNetworkStatistics. stopPlayback
     * resets that object.
     */
    private final OnNetworkStatisticsListener mOnNetworkStatisticsListener = new OnNetworkStatisticsListener() {

        @Override
        public void onUrlChanged(String url, String finalUrl) {
            OTVLog.d(TAG, "Enter");
            // A redirect is recorded only when the reported URL equals the current source and
            // differs from the final URL. For example, a source of a/x that redirects to b/x makes
            // mCurrentUri b/x, which the thumbnail parser later uses.
            if (mCurrentUri.equals(url) && !url.equals(finalUrl)) {
                mCurrentUri = finalUrl;
                OTVLog.i(TAG, "Redirect happened. original url: " + url + ", final url: " + finalUrl);
            }
            mNetworkStatistics.urlChanged(url, finalUrl);
            OTVLog.d(TAG, "Leave");
        }

        @Override
        public void onHttpError(int errorCode, String errorMessage) {
            OTVLog.i(TAG, "Enter");
            mNetworkStatistics.httpErrorChanged(errorCode, errorMessage);
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void onSelectedBitrateChange(int selected) {
            OTVLog.i(TAG, "Enter");
            mNetworkStatistics.getAdaptiveStreaming().setSelectedBitrate(selected);
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void onAvailableBitrateChange(int[] available) {
            OTVLog.i(TAG, "Enter");
            mNetworkStatistics.getAdaptiveStreaming().setAvailableBitrates(available);
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void onBandwidthChange(int bytes, int bitrate) {
            OTVLog.d(TAG, "Enter");
            mNetworkStatistics.getUsage().setBytesDownloaded(bytes);
            mNetworkStatistics.getUsage().setDownloadBitrate(bitrate);
            OTVLog.d(TAG, "Leave");
        }
    };

    /**
     * Relays playback events to the application listeners registered under OTV_EVENT_TYPE_PLAYBACK
     * and records speed changes in the playback statistics. It always reports the event as
     * handled.
     */
    private final OnPlaybackListener mPlaybackListener = new OnPlaybackListener() {
        @Override
        public boolean onPlayback(int what, int extra) {
            OTVLog.i(TAG, "Enter" + WITH_WHAT + what + EXTRA + extra);
            // The listener list is copied before the loop so that callbacks may change
            // registrations. Entries are cast to OnPlaybackListener without a null check.
            if (mEventMap.containsKey(OTV_EVENT_TYPE_PLAYBACK)) {
                final ArrayList<Object> playbackListener =
                        new ArrayList<Object>(mEventMap.get(OTV_EVENT_TYPE_PLAYBACK));
                for (Object listener: playbackListener) {
                    ((OnPlaybackListener) listener).onPlayback(what, extra);
                }
            }
            OTVLog.i(TAG, "Leave");
            return true;
        }

        @Override
        public void onPlaybackSpeedChanged(float playbackSpeed) {
            OTVLog.i(TAG, "Enter");
            mPlaybackStatistics.playbackSpeedChanged(playbackSpeed);
            OTVLog.i(TAG, "Leave");
        }
    };

    // Callback registered with the SurfaceHolder of the OTVVideoSurfaceView
    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        // The surface callbacks only log. Playback state does not change on surface creation or
        // destruction in this class.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            OTVLog.d(TAG, "Got surface created event.");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            OTVLog.d(TAG, "Got surface changed event.");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            OTVLog.d(TAG, "Got surface destroyed event.");
        }
    };

    /**
     * The player's metadata strings are routed to notifyMetadataChanged.
     */
    private final MetadataListener mMetadataListener = this::notifyMetadataChanged;
    /**
     * Passes thumbnail parser callbacks on to the application's listener. The field is read at
     * callback time, so clearing it stops delivery of results that are still pending.
     */
    private final IOTVThumbnailListener mLocalThumbnailListener = new IOTVThumbnailListener() {

        @Override
        public void noThumbnails() {
            OTVLog.i(TAG, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.noThumbnails();
            }
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void preparing() {
            OTVLog.i(TAG, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.preparing();
            }
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void prepared(OTVThumbnailView xView) {
            OTVLog.i(TAG, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.prepared(xView);
            }
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void error(int reason) {
            OTVLog.i(TAG, "Enter,reason: " + reason);
            if (mThumbnailListener != null) {
                mThumbnailListener.error(reason);
            }
            OTVLog.i(TAG, "Leave");
        }
    };

    // Interfaces for the application listeners
    public interface OnPlaybackListener {
        /**
         * The what argument carries one of the PLAYBACK_EVENT codes. The return value is ignored
         * by this class's dispatch loop.
         */
        boolean onPlayback(int what, int extra);
        void onPlaybackSpeedChanged(float playbackSpeed);
    }

    /**
     * Application-side metadata output listener, handed straight to the player by
     * addMetadataOutput.
     */
    public interface OnMetadataOutput {
        void onMetadata(Metadata metadata);
    }

    /**
     * Registered through addEventListener with OTV_EVENT_TYPE_SCALINGMODE, and called from
     * notifyScalingModeChanged.
     */
    public interface OnScalingModeChangedListener {
        void onScalingModeChanged(int scalingMode);
    }

    // Interfaces for the internal player listeners
    interface OnCuesListener {
        /**
         * The internal listener interfaces below are package-private. The view implements them as
         * fields and hands them to the player in setupExistingPlayer.
         */
        void onCues(List<Cue> cues);
    }

    /**
     * Takes the stream metadata as one string, which notifyMetadataChanged passes to the thumbnail
     * parser.
     */
    interface MetadataListener {
        void onMetadataChanged(String metadata);
    }

    /**
     * Carries bitrate, bandwidth, HTTP error and redirect updates from the player into the view's
     * network statistics.
     */
    interface OnNetworkStatisticsListener {
        void onAvailableBitrateChange(int[] available);

        void onBandwidthChange(int bytes, int bitrate);

        void onHttpError(int errorCode, String errorMessage);

        void onSelectedBitrateChange(int selected);

        void onUrlChanged(String url, String finalUrl);
    }

    /**
     * Passes a null context and skips initVideoView, so no surface view, handler or caption
     * renderer is created.
     */
    public OTVVideoView() {
        super(null);
    }

    /**
     * All three public constructors delegate to initVideoView, which creates the surface view and
     * caption renderer and starts the logo and network monitor outside unit tests.
     */
    public OTVVideoView(Context context) {
        super(context);
        OTVLog.i(TAG, "Enter");
        initVideoView(context, null);
        OTVLog.i(TAG, "Leave");
    }

    public OTVVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OTVLog.i(TAG, "Enter");
        initVideoView(context, attrs);
        OTVLog.i(TAG, "Leave");
    }

    public OTVVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OTVLog.i(TAG, "Enter");
        initVideoView(context, attrs);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Package-private constructor that injects collaborators. initVideoView keeps the injected
     * surface view and logo because it only creates them when null.
     */
    OTVVideoView(Context context, OTVMediaPlayer xOTVMediaPlayer, OTVVideoSurfaceView xOTVVideoSurfaceView,
                 IntegrationLogo xIntegrationLogo, OTVNetworkStatistics xNetworkStatistics,
                 DashThumbnailParser xDashThumbnailParser) {
        super(context);
        // The handler is set before initVideoView, which assigns a new main-looper handler again.
        mUiThreadHandler = new Handler(context.getMainLooper());
        mPlayer = xOTVMediaPlayer;
        mSurfaceView = xOTVVideoSurfaceView;
        mIntegrationLogo = xIntegrationLogo;
        mNetworkStatistics = xNetworkStatistics;
        mThumbnailParser = xDashThumbnailParser;
        initVideoView(context, null);
        // Rebinding is needed here because initVideoView replaced mPlaybackStatistics, so without
        // it the statistics would not see the injected player.
        mPlaybackStatistics.setMediaPlayer(mPlayer);
        mRenderingStatistics.setMediaPlayer(mPlayer);
    }

    /**
     * Builds the view hierarchy once per instance: a full-size centered surface at child index 0,
     * a caption renderer above it, and, outside unit tests, the network monitor and integration
     * logo.
     */
    private void initVideoView(Context context, AttributeSet attrs) {
        OTVLog.d(TAG, "Enter");
        OTVSDK.outputDeviceInfo();
        mUiThreadHandler = new Handler(context.getMainLooper());
        setBackgroundColor(Color.BLACK); // off stream color (black)

        // RelativeLayout's default params are widened to match the parent and centered, so the
        // surface fills the view before any video size is known.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) generateDefaultLayoutParams();
        if (lp != null) {
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
            lp.addRule(CENTER_IN_PARENT);
        }

        // Only creates a surface view when none was injected.
        if (mSurfaceView == null) {
            mSurfaceView = new OTVVideoSurfaceView(context, attrs);
        }

        mSurfaceView.setLayoutParams(lp);
        if (mSurfaceView.getHolder() != null) {
            // Register a callback with SurfaceHolder
            OTVLog.i(TAG, "Register a callback with SurfaceHolder.");
            // The callback is added only when the surface view has a holder.
            mSurfaceView.getHolder().addCallback(mSHCallback);
        }

        // No recording allowed outside of integration builds.
        if ("integration".equals(BuildConfig.FLAVOR_stage)) {
            // setSecure(true) stops the surface content from appearing in screenshots or on
            // non-secure displays. Only the integration flavor skips it.
            OTVLog.w(TAG, "Recording not prohibited!");
        } else {
            mSurfaceView.setSecure(true);
        }

        // Let the surface view behind the caption view
        addView(mSurfaceView, 0);

        // Initialize the Caption Renderer for subtitles
        if (mCaptionRenderer == null) {
            // A renderer that already exists is reused. The renderer is started in
            // setupMediaPlayer and stopped in stopPlayback.
            mCaptionRenderer = new CaptionRenderer(context, this);
        }

        // In CI test runs, new players are told to use the main looper through the factory
        // argument.
        if (Utils.isCITest()) {
            mForceUseMainLooper = true;
        }

        // An empty URI means no source has been set. onUrlChanged compares against this field.
        mCurrentUri = "";
        // This replaces the field initializer's instance, so any player binding made earlier is
        // lost.
        mPlaybackStatistics = new OTVPlaybackStatistics();
        if (mIntegrationLogo == null) {
            mIntegrationLogo = new IntegrationLogo();
        }
        // Unit-test runs get neither a network monitor nor the logo, and later code checks
        // mNetworkMonitor for null.
        if (!isRunInUT()) {
            mNetworkMonitor = new NetworkConnectionStateMonitor(context, this);
            mIntegrationLogo.display(this);
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Also decides, in setupMediaPlayer and setVideoURI, whether an injected player and parser are
     * kept instead of being disposed and replaced.
     */
    private boolean isRunInUT() {
        return Utils.isUTTest();
    }

    /**
     * Precondition: a source must have been set so that mPlayer exists, and the listener is
     * attached to that player instance only.
     */
    public void addExoEventListener(Player.Listener listener) {
        OTVLog.i(TAG, "Enter");
        mPlayer.addExoEventListener(listener);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * A new player made by a later source does not carry over listeners that were added before.
     */
    public void removeExoEventListener(Player.Listener listener) {
        if (mPlayer != null) {
            mPlayer.removeExoEventListener(listener);
        }
    }

    /**
     * Needs an existing player, like addExoEventListener, and registers on the current player
     * instance only.
     */
    public void addMetadataOutput(OnMetadataOutput listener) {
        OTVLog.i(TAG, "Enter");
        mPlayer.addMetadataOutput(listener);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Reads the timeline of the current player, so a source must have been set.
     */
    public Timeline getCurrentTimeline() {
        return mPlayer.getCurrentTimeline();
    }

    @Override
    public String toString() {
        return "Dorsafen OTVVideoView - super = " + super.toString();
    }

    /**
     * Returns an OTVPlaybackStatistics object that can be used to retrieve various playback statistics.
     * @return A OTVPlaybackStatistics object.
     */
    public OTVPlaybackStatistics getPlaybackStatistics() {
        OTVLog.d(TAG, "Enter & Leave");
        return mPlaybackStatistics;
    }

    /**
     * Returns an OTVNetworkStatistics object that can be used to retrieve various network statistics.
     * @return A OTVNetworkStatistics object.
     */
    public OTVNetworkStatistics getNetworkStatistics() {
        OTVLog.d(TAG, "Enter & Leave");
        return mNetworkStatistics;
    }

    /**
     * Returns an OTVRenderingStatistics object that can be used to retrieve various rendering statistics.
     * @return An OTVRenderingStatistics object.
     */
    public OTVRenderingStatistics getRenderingStatistics() {
        OTVLog.d(TAG, "Enter & Leave");
        return mRenderingStatistics;
    }

    /**
     * Sets the MediaDrmCallback to be used for acquiring media keys.
     * @param mediaDrmCallback A MediaDrmCallback to be used for key acquisition.
     */
    public void setMediaDrmCallback(OTVMediaDrmCallback mediaDrmCallback) {
        OTVLog.i(TAG, "Enter");
        // Stored only. The callback is passed to the factory and linked for SSM errors at the next
        // player setup, so call this before setting the source.
        mMediaDrmCallback = mediaDrmCallback;
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the URL of the stream to be played.
     * @param path A String with the stream binding URL set to be played.
     */
    public void setVideoPath(String path) {
        OTVLog.i(TAG, "Enter with path:" + path);
        // Parses the string into a Uri and lets the player infer the content type.
        setVideoURI(Uri.parse(path));
        OTVLog.i(TAG, "Leave");
    }

    public void setVideoPath(String path, int manifestType) {
        OTVLog.i(TAG, "Enter with path:" + path + " with content type: " + manifestType);
        // The manifest type is forced, so the player does not infer it from the URI.
        setVideoURI(Uri.parse(path), manifestType, true);
        OTVLog.i(TAG, "Leave");
    }
    /**
     * Sets the URI of the stream to be played.
     * @param uri A Uri with the stream binding URL set to be played.
     */
    public void setVideoURI(Uri uri) {
        OTVLog.i(TAG, "Enter");
        // -1 with false means no content type was chosen by the application, and the plain
        // setSource overload is used.
        setVideoURI(uri, -1, false);
        OTVLog.i(TAG, "Leave");
    }

    public void setVideoURI(Uri uri, int contentType) {
        OTVLog.i(TAG, "Enter");
        setVideoURI(uri, contentType, true);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * The order matters: the URI and timeline event are recorded, then setupMediaPlayer disposes
     * any old player and builds the new one, then a thumbnail parser is created, and only then is
     * the source handed to the player.
     */
    private void setVideoURI(Uri uri, int contentType, boolean contentTypeSetByApp) {
        OTVLog.i(TAG, "Enter with uri: " + uri.toString() + " with type: " + contentType + " isForcedType: " + contentTypeSetByApp);
        // Recorded before setupMediaPlayer, so the redirect tracking and thumbnail parsing of the
        // new stream compare against this URI.
        mCurrentUri = uri.toString();
        generateSetUrlTimelineEvent(uri.toString());

        setupMediaPlayer(null);

        // setupMediaPlayer just dropped the previous parser outside unit tests, so a fresh parser
        // is made only when a thumbnail listener is present. It receives the last requested
        // thumbnail bandwidth.
        if (mThumbnailListener != null) {
            if (!isRunInUT()) {
                mThumbnailParser = new DashThumbnailParser(getContext());
            }
            mThumbnailParser.setBandwidth(mThumbnailBandwidth);
        }

        // The player may still be null if the factory failed. The source is then silently not set.
        if (mPlayer != null) {
            if (!contentTypeSetByApp) {
                mPlayer.setSource(uri);
            } else {
                mPlayer.setSource(uri, contentType);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets url/license information for the download item that is to be played
     * @param xDownloadItem DownloadItem
     * @return true
     */
    public boolean setVideoPathFromDownloadItem(OTVDownloadItem xDownloadItem) {
        // Plays a downloaded item through the same setup path as a URL, always returning true. The
        // item's offline key set id becomes the factory's configID so the stored license can be
        // used.
        OTVLog.i(TAG, "Enter");
        // If the item's local URI cannot be read or stored, the timeline event is still logged,
        // with an object lacking the url entry.
        JSONObject jsonUrlObj = new JSONObject();
        try {
            jsonUrlObj.put("url", xDownloadItem.getLocalURI());
        } catch (JSONException je) {
            OTVLog.w(TAG, "No local URI info added to timeline extra: " + je.getMessage());
        } catch (NullPointerException npe) {
            OTVLog.w(TAG, "No local URI available: " + npe.getMessage());
        }
        OTVEventTimeline.addToTimeline("PLAYBACK", "seturl", jsonUrlObj.toString());

        // Unlike setVideoURI, this path creates no thumbnail parser.
        setupMediaPlayer(xDownloadItem.getAsset().getOfflineKeySetId());

        if (mPlayer != null) {
            mPlayer.setSource(xDownloadItem);
        }
        OTVLog.i(TAG, "Leave");
        return true;
    }

    /**
     * Requires an existing player and returns whatever the player reports for the added subtitle
     * track.
     */
    public boolean addSubtitleSource(String url, String mimeType, String language) {
        OTVLog.i(TAG, "Enter"
                + ",url :"+ url
                + ",mimeType:" + mimeType
                + ",language:" + language);
        // No null check is made here, so a source must have been set first.
        boolean ret = mPlayer.addSubtitleSource(url,mimeType,language);
        OTVLog.i(TAG, "Leave");
        return ret;
    }

    /**
     * Logs a seturl timeline event whose extra is a JSON object holding the path. A JSON failure
     * leaves an empty object.
     */
    private void generateSetUrlTimelineEvent(String path) {
        JSONObject jsonUrlObj = new JSONObject();
        try {
            jsonUrlObj.put("url", path);
        } catch (JSONException je) {
            OTVLog.w(TAG, "No URI path info added to timeline extra: " + je.getMessage());
        }
        OTVEventTimeline.addToTimeline("PLAYBACK", "seturl", jsonUrlObj.toString());
    }

    /**
     * Prepares a player for a new source. configID is null for URL sources and the offline key set
     * id for downloads. It resets the rewind flag, then enables network monitoring and captions.
     */
    private void setupMediaPlayer(byte[] configID) {
        OTVLog.i(TAG, "Enter");
        // Start of the time-to-video-start interval, paired with the first-frame stamp from
        // mInfoListener.
        mTimeSetUrl = System.currentTimeMillis();

        // In case the SDK user doesn't call stopPlayback after finish the last stream, call this implicitly
        if (mPlayer != null && !isRunInUT()) {
            // Outside unit tests an old player is disposed here, which also sends an ABORT
            // playback event and resets network statistics before the new stream begins.
            OTVLog.i(TAG, "Call Stopping playback before setting new stream");
            stopPlayback();
        }

        // Any thumbnail parse still running for the previous stream is cancelled and the parser is
        // dropped.
        if (mThumbnailParser != null && !isRunInUT()) {
            mThumbnailParser.cancelParse();
            mThumbnailParser = null;
        }

        // Create the player engine if needed.
        if (mPlayer == null) {
            OTVLog.i(TAG, "OTVMediaPlayer object is null! Create OTVMediaPlayer.");
            // The factory receives the current configuration, DRM callback, error listener, an
            // analytics listener feeding mNetworkStatistics, the speed listener, the configID and
            // the looper flag. It may return null.
            mPlayer = OTVMediaPlayerFactory.create(this.getContext(), mConfiguration, mMediaDrmCallback, mErrorListener,
                    new OTVAnalyticsListener(mNetworkStatistics), mPlaybackSpeedChangedListener,
                    configID, mForceUseMainLooper);
        }

        // The view's listeners and limits are attached only to a player that exists. A null from
        // the factory is logged and later calls become no-ops.
        if (mPlayer != null) {
            setupExistingPlayer();
        } else {
            OTVLog.e(TAG, "OTVMediaPlayerFactory failure - OTVMediaPlayer object is null!");
        }
        // A fresh source never begins with a pending rewind to 0.
        mNeedResetPos = false;

        // Starts monitor the network connectivity
        if (mNetworkMonitor != null) {
            mNetworkMonitor.enable();
        }

        if (mCaptionRenderer != null) {
            mCaptionRenderer.start();
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Pushes all view state into the player: configuration, surface, every internal listener,
     * bandwidth and resolution caps, the SSM error bridge, and the statistics bindings. It is
     * called for each new source.
     */
    private void setupExistingPlayer() {
        mPlayer.setConfiguration(mConfiguration);
        mPlayer.setVideoSurfaceView(mSurfaceView);
        // Assign event listeners
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnCompletionListener(mCompletionListener);
        mPlayer.setOnErrorListener(mErrorListener);
        mPlayer.setOnInfoListener(mInfoListener);
        mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mPlayer.setOnSeekCompleteListener(mSeekCompleteListener);

        mPlayer.setOnCuesListener(mSubtitleListener);
        mPlayer.setMetadataListener(mMetadataListener);
        mPlayer.setSourceBitrateChangedListener(mSourceBitrateChangedListener);
        mPlayer.setOnNetworkStatisticsListener(mOnNetworkStatisticsListener);
        mPlayer.setOnPlaybackListener(mPlaybackListener);

        // The application cap wins when it is positive, otherwise the configuration limit applies.
        // For example, mMaxVideoBandwidth 0 uses trackSelector.maxVideoBitrate.
        mPlayer.setMaxBandwidth(mMaxVideoBandwidth > 0 ? mMaxVideoBandwidth : mConfiguration.trackSelector.maxVideoBitrate);
        // Each dimension falls back separately. A width of 0 and a height of 720 give the
        // configured max width and 720.
        mPlayer.setMaxResolution(mMaxVideoWidth > 0 ? mMaxVideoWidth : mConfiguration.trackSelector.maxVideoWidth,
                mMaxVideoHeight > 0 ? mMaxVideoHeight : mConfiguration.trackSelector.maxVideoHeight);

        // Initiate the error listener for SSM error
        if (mMediaDrmCallback instanceof OTVSSMHttpMediaDrmCallback) {
            // SSM failures are wrapped so that they reach the same mErrorListener path as player
            // errors.
            final SSMErrorListener ssmErrorListener = new SSMErrorListener(mPlayer);
            ssmErrorListener.setErrorListener(mErrorListener);
            ((OTVSSMHttpMediaDrmCallback)mMediaDrmCallback).setOnErrorListener(ssmErrorListener);
        }

        // The statistics objects read from the new player, matching the unbinding done in
        // stopPlayback.
        mPlaybackStatistics.setMediaPlayer(mPlayer);
        mRenderingStatistics.setMediaPlayer(mPlayer);
    }

    /**
     * When a completion is pending, start rewinds to 0 before playing and clears the flag.
     * resume() does not do this.
     */
    @Override
    public void start() {
        OTVLog.i(TAG, "Enter");
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "start", null);
            if (mNeedResetPos) {
                OTVLog.i(TAG, "seek to 0");
                seekTo(0);
                mNeedResetPos = false;
            }
            mPlayer.play();
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void pause() {
        OTVLog.i(TAG, "Enter");
        if (mPlayer != null) {
            mPlayer.pause();
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Plays from the current position without the rewind check in start().
     */
    public void resume() {
        OTVLog.i(TAG, "Enter");
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "start", null);
            mPlayer.play();
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Stops the media playback and disposes of the media player.
     */
    public void stopPlayback() {
        // Player teardown comes first: the statistics are unbound before dispose so that they stop
        // reading the disposed player. Then come the SSM teardown, caption clearing, the network
        // monitor and the statistics reset, which run even when no player exists.
        OTVLog.i(TAG, "Enter");
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "stop", null);

            // Both statistics objects are detached before dispose.
            mPlaybackStatistics.setMediaPlayer(null);
            mRenderingStatistics.setMediaPlayer(null);
            mPlayer.dispose();
            mPlayer = null;

            // ABORT goes out synchronously to the playback listeners after mPlayer is already
            // null.
            mPlaybackListener.onPlayback(PLAYBACK_EVENT_ABORT, 0);
        }

        // SSM teardown runs on every stop while an SSM callback is set, including when no player
        // existed. A failure is only logged.
        if (mMediaDrmCallback instanceof OTVSSMHttpMediaDrmCallback) {
            final OTVSSMHttpMediaDrmCallback mediaDrmCallback = (OTVSSMHttpMediaDrmCallback)mMediaDrmCallback;
            if (!mediaDrmCallback.tearDown() ){
                OTVLog.e(TAG, "SSM teardown operation failed");
            }
        }

        if (mCaptionRenderer != null) {
            // Clearing the captions is posted to the main thread, while stop() runs at once on the
            // calling thread, so the clear executes after the renderer has stopped.
            runOnUiThread(() -> mCaptionRenderer.renderCaption(null));
            mCaptionRenderer.stop();
        }

        // Stop monitor the network connectivity
        if (mNetworkMonitor != null) {
            mNetworkMonitor.disable();
        }
        // Network counters start from zero for the next source.
        mNetworkStatistics.reset();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Queues the runnable on the main looper even when called from the main thread, so it never
     * runs synchronously.
     */
    private void runOnUiThread(Runnable r) {
        mUiThreadHandler.post(r);
    }

    /**
     * Returns the seekable range of the stream in milliseconds.
     * Seekable range information can help an application to decide if the seek position to be set is a valid one.
     * @return A long array with the start and end position of the stream or null if it is not available.
     */
    public long[] getSeekableRangeInfo() {
        // Returns null without a player. A non-null result is read as a start and end pair, as the
        // log line assumes.
        OTVLog.i(TAG, "Enter");
        long[] range = null;
        if (mPlayer != null) {
            range = mPlayer.getSeekableRangeInfo();
        }
        // The range is logged as [start, end] or "null".
        OTVLog.i(TAG, "Leave - seekable range: "
                        + (range == null ? "null" : "[" + range[0] + ", " + range[1] + "]"));
        return range;
    }

    // This method is from MediaController
    @Override
    public int getDuration() {
        // Returns -1 when no player exists. mPreparedListener and notifyMetadataChanged treat a
        // non-positive or negative duration as a live or unknown stream.
        OTVLog.d(TAG, "Enter");
        int duration = -1;
        if (mPlayer != null) {
            duration = mPlayer.getDuration();
        }
        OTVLog.d(TAG, "Leave");
        return duration;
    }

    // This method is from MediaController
    @Override
    public int getCurrentPosition() {
        OTVLog.d(TAG, "Enter");
        // Returns 0 when no player exists.
        int position = 0;
        if (mPlayer != null) {
            position = mPlayer.getCurrentPosition();
        }
        OTVLog.d(TAG, "Leave");
        return position;
    }

    // This method is from MediaController
    @Override
    public int getBufferPercentage() {
        OTVLog.i(TAG, "Enter and Leave");
        int percent = 0;
        if (mPlayer != null) {
            percent = mPlayer.getBufferPercentage();
        }
        return percent;
    }

    // This method is from MediaController
    @Override
    public void seekTo(int msec) {
        // Without a player the seek is dropped with no event. Otherwise the seek start is logged
        // with its target position in msec.
        OTVLog.i(TAG, "Enter with msec : " + msec);
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "seek_start", OTVEvent.buildEventExtraJson(new AbstractMap.SimpleImmutableEntry<>("msec", Integer.toString(msec)), null));
            mPlayer.seekTo(msec);
            // SEEKING is sent right after the request, before mSeekCompleteListener reports
            // completion.
            mPlaybackListener.onPlayback(PLAYBACK_EVENT_SEEKING, 0);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Track indexes are passed to the player unchanged. The view keeps no track state.
     */
    public void selectTrack(int index) {
        OTVLog.i(TAG, "Enter - select track : " + index);
        if (mPlayer != null) {
            mPlayer.selectTrack(index);
        }
        OTVLog.i(TAG, "Leave");
    }

    public void deselectTrack(int index) {
        OTVLog.i(TAG, "Enter - deselect track : " + index);
        if (mPlayer != null) {
            mPlayer.deselectTrack(index);
        }
        OTVLog.i(TAG, "Leave");
    }


    /**
     * Returns null when no player exists.
     */
    public OTVTrackInfo[] getOTVTrackInfo() {
        OTVLog.i(TAG, "Enter");
        OTVTrackInfo[] otvTrackInfo = null;
        if (mPlayer != null) {
            otvTrackInfo = mPlayer.getOTVTrackInfo();
        }
        OTVLog.i(TAG, "Leave");
        return otvTrackInfo;
    }

    /**
     * Despite the set prefix, this and the following setters add to a listener list, so earlier
     * listeners stay registered and a repeated listener is ignored.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        OTVLog.i(TAG, "Enter");
        addEventListener(OTV_EVENT_TYPE_PREPARE, listener);
        OTVLog.i(TAG, "Leave");
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        OTVLog.i(TAG, "Enter");
        addEventListener(OTV_EVENT_TYPE_COMPLETION, listener);
        OTVLog.i(TAG, "Leave");
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        OTVLog.i(TAG, "Enter");
        addEventListener(OTV_EVENT_TYPE_INFO, listener);
        OTVLog.i(TAG, "Leave");
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        OTVLog.i(TAG, "Enter");
        addEventListener(OTV_EVENT_TYPE_ERROR, listener);
        OTVLog.i(TAG, "Leave");
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        OTVLog.i(TAG, "Enter");
        addEventListener(OTV_EVENT_TYPE_SEEK_COMPLETE, listener);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Register a callback to be invoked when the media source's pixel dimensions are known or updated
     * @param listener the callback that will be run
     */
    public void addOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        OTVLog.i(TAG, "Enter");
        addEventListener(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED, listener);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Unregister a callback to be invoked when the media source's pixel dimensions are known or updated
     * @see #addOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener)
     * @param listener the callback to be removed
     */
    public void removeOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        OTVLog.i(TAG, "Enter");
        removeEventListener(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED, listener);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Returns false when no player exists.
     */
    @Override
    public boolean isPlaying() {
        OTVLog.d(TAG, "Enter");
        boolean rtn = false;
        if ((mPlayer != null) && mPlayer.isPlaying()) {
            rtn = true;
        }
        OTVLog.d(TAG, "Leave with " + rtn);
        return rtn;
    }

    /**
     * Has no effect.
     *
     * @deprecated This method does nothing.
     *
     * @param protocolLog ignored
     * @param playbackCoreLog ignored
     * @param rendererLog ignored
     */
    @Deprecated
    public void setDebugLogs(int protocolLog, int playbackCoreLog, int rendererLog) {
        OTVLog.i(TAG, "Enter & Leave");
    }

    /**
     * The value reflects the last prepare, see mPreparedListener.
     */
    @Override
    public boolean canPause() {
        OTVLog.d(TAG, "Enter & Leave");
        return mCanPause;
    }

    @Override
    public boolean canSeekBackward() {
        OTVLog.d(TAG, "Enter & Leave");
        return mCanSeekBack;
    }

    @Override
    public boolean canSeekForward() {
        OTVLog.d(TAG, "Enter");
        OTVLog.d(TAG, "Leave - can seek forward = " + mCanSeekForward);
        return mCanSeekForward;
    }

    /**
     * Always reports 0 and does not consult the player.
     */
    @Override
    public int getAudioSessionId() {
        OTVLog.i(TAG, "Enter");
        int sessionId = 0;
        OTVLog.i(TAG, "Leave - audio session id = " + sessionId);
        return sessionId;
    }

    /**
     * Subtracts the source-set stamp from the first-frame stamp. For example, a source set at 1000
     * ms with its first frame at 2500 ms gives 1500 ms.
     */
    public long getTimeToVideoStart() {
        OTVLog.i(TAG, "Enter");
        long time = mTimeFirstFrameRendered - mTimeSetUrl;
        OTVLog.i(TAG, "Leave - time to video start = " + time + " ms");
        return time;
    }

    /**
     * Returns the application cap after clamping, where 0 means no cap was set.
     */
    public int getMaxBandwidth() {
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave - max bandwidth = " + mMaxVideoBandwidth);
        return mMaxVideoBandwidth;
    }

    /**
     * The next two getters return 0 without consulting the player.
     */
    public int getBufferSize() {
        OTVLog.d(TAG, "Enter & Leave");
        return 0;
    }

    @Override
    public int getSourceTimeout() {
        OTVLog.d(TAG, "Enter & Leave");
        return 0;
    }

    @Override
    public void setMaxBandwidth(int bitsPerSecond) {
        OTVLog.i(TAG, "Enter with bandwidth " + bitsPerSecond);
        // Negative values are clamped to 0, and 0 means no cap. For example, -5 is stored as 0.
        mMaxVideoBandwidth = Math.max(bitsPerSecond, 0);
        // On a running player, no cap is sent as Integer.MAX_VALUE. A later setup instead uses the
        // configured maximum when the stored value is 0.
        if (mPlayer != null)
            mPlayer.setMaxBandwidth(mMaxVideoBandwidth > 0 ? mMaxVideoBandwidth : Integer.MAX_VALUE);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Accepts the timeout and ignores it.
     */
    @Override
    public void setSourceTimeout(int timeOutMilliseconds) {
        OTVLog.d(TAG, "Enter & Leave");
    }

    /**
     * The previous controller is hidden before it is replaced. The new controller is stored only
     * and is not attached to this view here.
     */
    public void setMediaController(MediaController xOTVMediaController) {
        OTVLog.i(TAG, "Enter");
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = xOTVMediaController;
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Called when the surface size changes
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The caption renderer recomputes its display area from the new view size.
        super.onSizeChanged(w, h, oldW, oldH);
        OTVLog.i(TAG, "surface w " + w + ", h" + h + ", oldw " + oldW + ", oldh " + oldH);
        // Update the view coordinate for the caption render
        if (mCaptionRenderer != null) {
            mCaptionRenderer.updateVideoDisplayArea();
        }
    }

    /**
     * Dispatches player callbacks to the application listeners of one event type, over a copy of
     * the list so that listeners may change registrations during the loop. Null entries are
     * skipped. The size-changed, playback and scaling-mode types are dispatched elsewhere and
     * would reach the default branch.
     */
    private void fireEvents(int xEventType, MediaPlayer xMediaPlayer, int what, int extra) {
        if (mEventMap.containsKey(xEventType)) {
            final ArrayList<Object> listenerArray =
                    new ArrayList<Object>(mEventMap.get(xEventType));
            for (Object listener : listenerArray) {
                if (listener != null) {
                    switch (xEventType) {
                        case OTV_EVENT_TYPE_PREPARE:
                            ((MediaPlayer.OnPreparedListener) listener).onPrepared(xMediaPlayer);
                            break;
                        case OTV_EVENT_TYPE_INFO:
                            ((MediaPlayer.OnInfoListener) listener).onInfo(
                                    xMediaPlayer, what, extra);
                            break;
                        case OTV_EVENT_TYPE_ERROR:
                            ((MediaPlayer.OnErrorListener) listener).onError(
                                    xMediaPlayer, what, extra);
                            break;
                        case OTV_EVENT_TYPE_COMPLETION:
                            ((MediaPlayer.OnCompletionListener) listener).onCompletion(xMediaPlayer);
                            break;
                        case OTV_EVENT_TYPE_SEEK_COMPLETE:
                            ((MediaPlayer.OnSeekCompleteListener) listener).onSeekComplete(xMediaPlayer);
                            break;
                        // Reached only for an event type with no case above. The event is logged
                        // and dropped.
                        default:
                            OTVLog.w(TAG, "The event type is not supported");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listeners are stored untyped. A listener that does not implement the interface for its type
     * throws ClassCastException when it is dispatched, not when it is added.
     */
    public void addEventListener(int xEventType, Object xListener) {
        OTVLog.i(TAG, "Enter with event type: " + xEventType);
        if (mEventMap.containsKey(xEventType)) {
            // Duplicates are found with equals through contains, so adding the same listener twice
            // leaves a single entry.
            if (!mEventMap.get(xEventType).contains(xListener)) {
                mEventMap.get(xEventType).add(xListener);
            } else {
                OTVLog.i(TAG, "The listener already exists");
            }
        } else {
            final ArrayList<Object> array = new ArrayList<Object>();
            array.add(xListener);
            mEventMap.put(xEventType, array);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * An emptied list stays in the map, which is harmless because dispatch then loops over
     * nothing.
     */
    public void removeEventListener(int xEventType, Object xListener) {
        OTVLog.i(TAG, "Enter with event type: " + xEventType);
        if (mEventMap.containsKey(xEventType)) {
            // Removes the first matching entry, and there can be only one because addEventListener
            // rejects duplicates.
            if (mEventMap.get(xEventType).contains(xListener)) {
                mEventMap.get(xEventType).remove(xListener);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Both channel volumes are passed to the current player only. A player created later does not
     * keep them.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        OTVLog.i(TAG, "Enter");
        if (mPlayer != null) {
            mPlayer.setVolume(leftVolume, rightVolume);
        }
        OTVLog.i(TAG, "Leave");
    }


    /**
     * Each dimension is clamped to 0 or more, and 0 means no limit for that dimension.
     */
    public void setMaxResolution(int width, int height) {
        OTVLog.i(TAG, "Enter");
        // For example, setMaxResolution(-1, 720) stores 0x720 and sends Integer.MAX_VALUE by 720
        // to a running player.
        mMaxVideoWidth = Math.max(width, 0);
        mMaxVideoHeight = Math.max(height, 0);
        if (mPlayer != null)
            mPlayer.setMaxResolution(mMaxVideoWidth > 0 ? mMaxVideoWidth : Integer.MAX_VALUE,
                    mMaxVideoHeight > 0 ? mMaxVideoHeight : Integer.MAX_VALUE);
        OTVLog.i(TAG, "Leave");
    }


    /**
     * Returns the maximum resolution allowed for the current OTVVideoView
     * @return A Pair<Integer,Integer> with Width and Height. Both values are set to 0 if there is
     * no limit on the resolution
     */
    public Pair<Integer, Integer> getMaxResolution() {
        // A value of 0 in either position means that dimension has no cap.
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave - max resolution = " + mMaxVideoWidth + "x" + mMaxVideoHeight);
        return Utils.createPair(mMaxVideoWidth, mMaxVideoHeight);
    }

    /**
     * Sets the desired behavior for the view scaling
     * @param scaling_mode one of VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING or VIDEO_SCALING_MODE_SCALE_TO_FIT
     */
    public void setVideoScalingMode(int scaling_mode) {
        // Validates the mode first, then applies it to the surface view and caption renderer and
        // notifies listeners.
        OTVLog.i(TAG, "Enter,mode: " + scaling_mode);
        // Any value other than the two MediaPlayer scaling constants throws
        // IllegalArgumentException before any state changes.
        if ((scaling_mode != MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) && (scaling_mode != MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)) {
            throw new IllegalArgumentException(
                    "Scaling mode " + scaling_mode + " is not supported");
        }
        mScalingMode = scaling_mode;
        if (mSurfaceView != null)
            mSurfaceView.setVideoScalingMode(scaling_mode);
        if (mCaptionRenderer != null)
            mCaptionRenderer.setVideoScalingMode(mScalingMode);
        // The surface and captions are updated before listeners hear of the change, so listeners
        // see the new layout.
        notifyScalingModeChanged();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Returns the current scaling mode
     * @return one of VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING or VIDEO_SCALING_MODE_SCALE_TO_FIT
     */
    public int getVideoScalingMode() {
        return mScalingMode;
    }

    /**
     * Scaling-mode listeners are notified only while the surface view is visible. A change made
     * while it is hidden produces no callback.
     */
    private void notifyScalingModeChanged() {
        OTVLog.i(TAG, "Enter");
        // The listener list is copied before iteration so callbacks can unregister safely.
        if (mEventMap.containsKey(OTV_EVENT_TYPE_SCALINGMODE) && mSurfaceView.getVisibility() == View.VISIBLE) {
            final ArrayList<Object> scalingModeListener =
                    new ArrayList<Object>(mEventMap.get(OTV_EVENT_TYPE_SCALINGMODE));
            for (Object listener : scalingModeListener) {
                ((OTVVideoView.OnScalingModeChangedListener)listener).onScalingModeChanged(mScalingMode);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Recovers the playback when the player source is in the -1004 error state.
     */
    void recoverPlayback() {
        // Recovery is attempted only when the source is in the MEDIA_ERROR_IO state, and false is
        // passed to the player's recoverPlayback. Any other state, or no player, does nothing.
        if (mPlayer != null) {
            if (mPlayer.getSourceState() == MediaPlayer.MEDIA_ERROR_IO) {
                mPlayer.recoverPlayback(false);
            }
        }
    }

    /**
     * Adds a MetadataListener to the list of objects to be notified when metadata information is
     * available in the stream being played.
     *
     * @param xListener A MetaDataListener object to be informed when metadata has changed
     */
    public void addOTVMetadataListener(OTVMetadataListener xListener) {
        // Duplicates are rejected with equals.
        OTVLog.i(TAG, "Enter");
        if (!mMetadataListenersList.contains(xListener)) {
            mMetadataListenersList.add(xListener);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Removing a MetadataListener.
     *
     * @param xListener A MetaDataListener object to be informed when metadata has changed
     */
    public void removeOTVMetadataListener(final OTVMetadataListener xListener) {
        // The list is iterated directly by notifyMetadataChanged, so removal must not happen from
        // inside a listener callback.
        OTVLog.i(TAG, "Enter");
        if (mMetadataListenersList.contains(xListener)) {
            mMetadataListenersList.remove(xListener);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Used to notify changes to MetadataListeners.
     *
     * @param xMetaData A String containing the MPD file to be parsed
     */
    private void notifyMetadataChanged(String xMetaData) {
        // Forwards non-empty metadata to the metadata listeners, then hands it to the thumbnail
        // parser when both a parser and a thumbnail listener exist.
        OTVLog.d(TAG, "Got metadata changed event");
        // Listeners are skipped when the metadata string is empty. Thumbnail parsing below still
        // runs.
        if (!mMetadataListenersList.isEmpty() && !xMetaData.isEmpty()) {
            for (final OTVMetadataListener listener : mMetadataListenersList) {
                listener.onMetadataChanged(xMetaData);
            }
        }

        // A negative duration, such as the -1 returned without a player, clears the thumbnail
        // listener. Thumbnails then stay off until setThumbnailListener is called again.
        if (getDuration() < 0)
            mThumbnailListener = null; // thumbnail handling not supported for live streams
        if (mThumbnailParser != null && mThumbnailListener != null) {
            OTVLog.d(TAG, "Using metadata to look for thumbnails");
            // Parsing uses mCurrentUri, which holds the redirected address when onUrlChanged saw a
            // redirect. Results arrive through mLocalThumbnailListener.
            mThumbnailParser.parse(mCurrentUri, xMetaData, mLocalThumbnailListener);
        }
    }

    /**
     * Set thumbnail listener to retrieve thumbnail images from metadata and draw them when needed
     *
     * @param xListener A IOTVThumbnailListener implementation where thumbnails are sent.
     * @param xBandwidth An int with the desired bandwidth for thumbnail download
     */
    public void setThumbnailListener(IOTVThumbnailListener xListener, int xBandwidth) {
        // Both values are only stored. The parser receives them in setVideoURI, so they apply from
        // the next URL source.
        OTVLog.i(TAG, "Enter & Leave,Bandwidth: " + xBandwidth);
        mThumbnailListener = xListener;
        mThumbnailBandwidth = xBandwidth;
    }

    /**
     * Set thumbnail listener to retrieve thumbnail images from metadata and draw them when needed
     *
     * @param xListener A IOTVThumbnailListener implementation where thumbnails are sent.
     */
    public void setThumbnailListener(IOTVThumbnailListener xListener) {
        // Keeps the bandwidth from the previous call, or -1 if none was given.
        OTVLog.i(TAG, "Enter");
        setThumbnailListener(xListener, mThumbnailBandwidth);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the PlayerConfiguration that will be used by the OTVMediaPlayer.
     * This configuration is used for choosing the appropriate renderers and defining their initial functionalities.
     * @param xConfig A OTVPlayerConfiguration that will be used by the OTVMediaPlayer.
     * @see OTVPlayerConfiguration
     */

    public void setPlayerConfiguration(OTVPlayerConfiguration xConfig) {
        // The configuration must not be null, because the log line reads its experimental
        // settings. It is applied at the next source setup.
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Experimental MediaCode Async Mode is enabled " + xConfig.experimentalConfiguration.enableAsynchronousBufferQueueing);
        mConfiguration = xConfig;
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Returns the current configuration of the player. You can then modify the instance
     * and pass it back into {@link #setPlayerConfiguration(OTVPlayerConfiguration)}.
     * @return The configuration which the OTVMediaPlayer will apply next time player is set-up.
     */
    public OTVPlayerConfiguration getPlayerConfiguration(){
        // Returns the stored instance itself, so changes to it also apply at the next setup
        // without another set call.
        OTVLog.i(TAG, "Enter & Leave");
        return mConfiguration;
    }

    /**
     * Restores the OTVMediaPlayer to its default configuration.
     */
    public void resetPlayerConfiguration() {
        // A freshly built default replaces the stored instance and applies from the next source.
        OTVLog.i(TAG, "Enter & Leave");
        mConfiguration = new OTVPlayerConfiguration.Builder().build();
    }
}
