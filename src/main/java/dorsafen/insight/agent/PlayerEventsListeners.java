/*
 * Translates OTVVideoView player and network events into calls on the insight agent for one
 * session. The constructor registers five event listeners, a video-size listener when auto quality
 * is on, and the network statistics listener; stop removes the same set and drops the agent and
 * view references, so it may run only once per instance. Info and playback events become play,
 * playing, buffering, pause, seeking and stop calls, with isBuffering shared between them to hold
 * back pauses during a buffer. Errors, completion and seek completion are forwarded directly,
 * bitrate lists and selections come from network statistics, and frame size picks a quality tier.
 */
package dorsafen.insight.agent;

import android.media.MediaPlayer;

import com.dorsafen.insight.agent.api.ContentQuality;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.statistics.HTTPProcessing;
import dorsafen.otv.sdk.statistics.OTVNetworkStatisticsListener;

public class PlayerEventsListeners {
    private static final String EXTRA = "Extra";
    private static final String WHAT = "What";
    private static final String MEDIA_UNKNOWN = "MEDIA_ERROR_UNKNOWN";
    /**
     * Quality tiers: a height below 720 is SD; otherwise a width below 3840 is HD, below 7680 is
     * Q4K, and anything wider is Q8K.
     */
    private static final Integer HD_HEIGHT = 720;
    private static final Integer Q4K_WIDTH = 3840;
    private static final Integer Q8K_WIDTH = 7680;


    private com.dorsafen.insight.agent.Agent agent;
    private OTVVideoView videoView;
    /**
     * Fixed at construction; stop reads it to remove the size listener only if it was added.
     */
    private boolean autoSetContentQuality;

    private static final String TAG = "PlayerEventsListeners";

    /**
     * Set by BUFFERING_START and cleared by BUFFERING_END; while set, PLAYBACK_EVENT_PAUSE is not
     * forwarded, so the agent keeps the buffering state.
     */
    private boolean isBuffering = false;


    /**
     * A null agentConfig, or a null flag in it, leaves autoSetContentQuality false.
     */
    public PlayerEventsListeners(com.dorsafen.insight.agent.Agent agent, OTVVideoView videoView, AgentConfig agentConfig) {
        this.agent = agent;
        this.videoView = videoView;
        if (agentConfig != null) {
            this.autoSetContentQuality = Boolean.TRUE.equals(agentConfig.getAutoSetContentQuality());
        }
        videoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_INFO, onInfoListener);
        videoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_ERROR, onErrorListener);
        videoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_COMPLETION, onCompletionListener);
        videoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_SEEK_COMPLETE, onSeekCompleteListener);
        videoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, onPlaybackListener);
        if (autoSetContentQuality)
            videoView.addOnVideoSizeChangedListener(videoSizeListener);
        videoView.getNetworkStatistics().setNetworkStatisticsListener(networkStatisticsListener);
    }

    private MediaPlayer.OnInfoListener onInfoListener = (mp, what, extra) -> {
        OTVLog.d(TAG, WHAT + ": (onInfo) " + what + "," + EXTRA + ": " + extra);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                agent.playing();
                OTVLog.d(TAG,"OnInfoListener:MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            // A stall reports buffering without setting isBuffering, so a pause event during a
            // stall still reaches agent.pause.
            case OTVMediaPlayer.MEDIA_INFO_STALLED:
                agent.buffering();
                OTVLog.d(TAG,"OnInfoListener:MEDIA_INFO_STALLED");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                isBuffering = true;
                agent.buffering();
                OTVLog.d(TAG,"OnInfoListener:MEDIA_INFO_BUFFERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                isBuffering = false;
                // After buffering the state is taken from the view: paused if it is no longer
                // playing, otherwise playing.
                if (!videoView.isPlaying()) {
                    agent.pause();
                } else {
                    agent.playing();
                }
                OTVLog.d(TAG,"OnInfoListener:MEDIA_INFO_BUFFERING_END");
                break;
            case OTVMediaPlayer.MEDIA_INFO_LOAD_START:
                agent.play();
                OTVLog.d(TAG,"OnInfoListener:MEDIA_INFO_LOAD_START");
                break;
            default:
                break;
        }

        // Returns true for every code, handled or not.
        return true;
    };

    private MediaPlayer.OnErrorListener onErrorListener = (mp, what, extra) -> {
        OTVLog.d(TAG, WHAT + ": (onError) " + what + "," + EXTRA + ": " + extra);
        String type;
        // Every error goes to the agent with code 1; only the type string varies, and unrecognised
        // codes become MEDIA_ERROR_UNKNOWN. Source failures come as MEDIA_ERROR_UNKNOWN with their
        // code in extra.
        switch (what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? extra : what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                type =  MEDIA_UNKNOWN;
                OTVLog.d(TAG, MEDIA_UNKNOWN);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                type = "MEDIA_ERROR_SERVER_DIED";
                OTVLog.d(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                type = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                OTVLog.d(TAG,"OnErrorListener:MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                type = "MEDIA_ERROR_UNSUPPORTED";
                OTVLog.d(TAG,"OnErrorListener:MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                type = "MEDIA_ERROR_IO";
                OTVLog.d(TAG,"OnErrorListener:MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                type = "MEDIA_ERROR_MALFORMED";
                OTVLog.d(TAG,"OnErrorListener:MEDIA_ERROR_MALFORMED");
                break;
            // Unlike the explicit unknown case, this branch logs nothing.
            default:
                type = MEDIA_UNKNOWN;
                break;
        }
        agent.addErrorEvent(1, type);
        return true;
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
        OTVLog.d(TAG, "onCompletion: ");
        // Completion sends agent.stop, but the listeners stay registered until this class's stop
        // runs.
        agent.stop();
    };

    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = mp -> {
        OTVLog.d(TAG, "onSeekComplete: ");
        // The position is read from the player once the seek has finished.
        agent.seekTo(mp.getCurrentPosition());
    };

    /**
     * PLAY maps to playing, PAUSE to pause unless buffering, ABORT to stop and SEEKING to seeking;
     * other codes are ignored.
     */
    private OTVVideoView.OnPlaybackListener onPlaybackListener = new OTVVideoView.OnPlaybackListener() {
        @Override
        public boolean onPlayback(int what, int extra) {
            OTVLog.d(TAG, "onInfo: what: " + what + ", extra: " + extra);
            switch (what) {
                case OTVVideoView.PLAYBACK_EVENT_PLAY:
                    agent.playing();
                    OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_PLAY");
                    break;
                case OTVVideoView.PLAYBACK_EVENT_PAUSE:
                    if (!isBuffering) {
                        agent.pause();
                        OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_PAUSE");
                    }
                    break;
                case OTVVideoView.PLAYBACK_EVENT_ABORT:
                    agent.stop();
                    OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_ABORT");
                    break;
                case OTVVideoView.PLAYBACK_EVENT_SEEKING:
                    agent.seeking();
                    OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_SEEKING");
                    break;
                default:
                    break;
            }
            return true;
        }

        // Speed changes are not reported to the agent.
        @Override
        public void onPlaybackSpeedChanged(float speed) {

        }
    };


    /**
     * Must mirror the constructor's registrations; because the view reference is nulled at the
     * end, a second call would throw NullPointerException, so callers drop the instance after
     * stop.
     */
    public void stop() {
        videoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_INFO, onInfoListener);
        videoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_ERROR, onErrorListener);
        videoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_COMPLETION, onCompletionListener);
        videoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_SEEK_COMPLETE, onSeekCompleteListener);
        videoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, onPlaybackListener);
        if (autoSetContentQuality)
            videoView.removeOnVideoSizeChangedListener(videoSizeListener);
        videoView.getNetworkStatistics().setNetworkStatisticsListener(null);
        agent = null;
        videoView = null;
    }

    private OTVNetworkStatisticsListener networkStatisticsListener = new OTVNetworkStatisticsListener() {
        //Set when a bitrate selection arrives; the next URL change then reports the bitrate
        private AtomicBoolean selectedBitrateChangedReceived = new AtomicBoolean();
        // Last content-server URL containing ';' seen when a bitrate selection arrived; urlChanged
        // compares new URLs against it.
        private String videoURL = ""; 

        @Override
        public void availableBitratesChanged(int[] newAvailableBitrates) {
            // Boxes the int array into the List form that setAvailableBitrates takes.
            List<Integer> bitrateList = new ArrayList<>();            
            for (int lBitrate: newAvailableBitrates) {
                bitrateList.add(lBitrate);
            }
            agent.setAvailableBitrates(bitrateList);
        }

        @Override
        public void urlChanged(String newUrl, String newFinalUrl) {
            boolean lUrlCounts = false; 
            // URLs without ';' always count; URLs with ';' count only if they differ from
            // videoURL. Example: a selection stored 'a;1', so urlChanged('a;1') leaves the flag
            // set and urlChanged('a;2') reports the bitrate.
            if (newUrl.contains(";")) {
                if (videoURL.equals(newUrl))
                    lUrlCounts = false;
                else
                    lUrlCounts = true;
            } else
                lUrlCounts = true;
            if (selectedBitrateChangedReceived.get() && lUrlCounts) {
                // The bitrate is read from the view's adaptive-streaming statistics at URL-change
                // time, not taken from the value passed to selectedBitrateChanged.
                int selectedBitrate = videoView.getNetworkStatistics().getAdaptiveStreaming().getSelectedBitrate();
                agent.setBitrate(selectedBitrate);
                // Clearing the flag means one selection yields at most one setBitrate call.
                selectedBitrateChangedReceived.set(false);
            } 
        }

        @Override
        public void selectedBitrateChanged(int newSelectedBitrate) {           
            String url = videoView.getNetworkStatistics().getContentServer().getUrl();
            // A null URL leaves videoURL unchanged, but the flag below is still set.
            if (url != null) {
                if (url.contains(";"))
                    videoURL = url;
            } else
                OTVLog.d(TAG,"selectedBitrateChanged: URL is NULL!");
            selectedBitrateChangedReceived.set(true);
        }

        @Override
        public void errorChanged(int errorCode, String errorMessage) {
            // Network errors and HTTP processing results are only logged, not forwarded to the
            // agent.
            OTVLog.d(TAG,"NetworkStatisticsListener:ERROR_CHANGED");
        }

        @Override
        public void httpProcessingEnded(HTTPProcessing httpProcessing) {
            OTVLog.d(TAG,"NetworkStatisticsListener:HTTP_PROCESSING_ENDED");
        }
    };

    /**
     * Registered only when autoSetContentQuality is true; the videoView check skips events that
     * arrive after stop.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = (mp, width, height) -> {
        //Determine the quality from the resolution
        if (videoView != null) {
            if ( width == 0 || height == 0) {
                agent.setContentQuality(ContentQuality.UNKNOWN);
            } else {
                // Examples: 1280x720 is HD because only heights below 720 are SD; 1920x1080 is HD;
                // 3840x2160 is Q4K; 7680x4320 is Q8K.
                if ( height < HD_HEIGHT)
                    agent.setContentQuality(ContentQuality.SD);
                else {
                    if ( width < Q4K_WIDTH)
                        agent.setContentQuality(ContentQuality.HD);
                    else {
                        if ( width < Q8K_WIDTH)
                            agent.setContentQuality(ContentQuality.Q4K);
                        else
                            agent.setContentQuality(ContentQuality.Q8K);
                    }
                }
            }
        }
    };

}
