/*
 * Connects an OTVVideoView to the InsightAgent singleton for one playback session at a time. A
 * constructor either takes the config directly, builds it from a device id through AgentUtil, or,
 * given only a device id, enters a test mode in which startSession just logs. startSession
 * attaches PlayerEventsListeners, pushes content info, user info and the stored live offset, and
 * starts a timer whose ticks are posted to the main looper to report position and frame drops.
 * stopSession stops the timer, the listeners and the agent; release also terminates and clears the
 * agent, so the forwarding setters do nothing until the next startSession.
 */
package dorsafen.insight.agent;

import android.content.Context;
import android.os.Handler;

import com.dorsafen.insight.agent.InsightAgent;
import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

import dorsafen.insight.agent.utils.AgentUtil;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;

public class Agent {

    private static final String TAG = "insight.agent.Agent";

    /**
     * Null until startSession runs outside test mode with a config, and null again after release;
     * stopSession keeps it, so the forwarders still reach the agent after a stop.
     */
    private com.dorsafen.insight.agent.Agent insightAgent;

    /**
     * When null, startSession only logs a warning and attaches nothing to the view.
     */
    private InsightConfig config;

    private Context mContext;

    private OTVVideoView mVideoView;

    private Handler updateHandler;

    private Timer progressTimer;

    private PlayerEventsListeners eventsListeners;

    private AgentConfig agentConfig;

    /**
     * Set true at the end of startSession in every branch, including test mode and a null config;
     * stopSession and release set it false.
     */
    private boolean sessionStarted;

    /**
     * Kept across sessions so startSession can pass on an offset that was set before the session
     * began.
     */
    private Long mOffsetFromLive = 0L;
    /**
     * Cumulative frame-drop count read on the previous tick; reset to 0 each time progress
     * reporting starts.
     */
    private int lastFramedrops = 0;
    private boolean isUnitTest = false;
    private String testDeviceId = "";

    public Agent(Context xContext, InsightConfig config, AgentConfig agentConfig) {
        this.mContext = xContext;
        this.config = config;
        this.agentConfig = agentConfig;
    }

    /**
     * agentConfig stays null here, so the events listeners never auto-set content quality.
     */
    public Agent (Context xContext, String deviceId) {
        this.mContext = xContext;
        this.config = AgentUtil.getAgentConfig(xContext, deviceId);
    }
    /**
     * Test mode: no context or config is stored, and startSession logs this device id instead of
     * touching the view or the agent.
     */
    public Agent (String deviceId)
    {
        OTVLog.i(TAG,"Enter");
        this.isUnitTest = true;
        this.testDeviceId = deviceId;
        OTVLog.i(TAG,"Leave");
    }
    public Agent (Context xContext) {
        // The cast picks the (Context, String) overload; a bare null would be ambiguous with
        // (Context, InsightConfig).
        this(xContext, (String)null);
    }
    public Agent (Context xContext, InsightConfig config) { this(xContext, config, null); }

    public void startSession(OTVVideoView xVideoView, ContentInfoHolder xContentInfoHolder) {
        startSession(xVideoView, xContentInfoHolder, null);
    }
    public void startSession(OTVVideoView xVideoView, ContentInfoHolder xContentInfoHolder, UserInfoHolder xUserInfoHolder) {
        if ( isUnitTest || config == null ) {
            if ( config == null ) {
                OTVLog.w(TAG, "Insight session did not start because configuration failed");
            } else {
                OTVLog.i(TAG, "Insight Agent Started with deviceId: " + testDeviceId);
            }
        } else {
            insightAgent = InsightAgent.getInstance();
            mVideoView = xVideoView;
            // A session started again without stopSession drops the previous timer and listeners.
            releaseProgressReporting();
            initProgressReporting();
            UserInfo userInfo = AgentUtil.getUserInfo(xUserInfoHolder);
            insightAgent.initialise(mContext, config, userInfo);
            // The previous listeners are unregistered before new ones are attached, so a reused
            // view does not report each event twice.
            if (eventsListeners != null) {
                eventsListeners.stop();
            }
            eventsListeners = new PlayerEventsListeners(insightAgent, xVideoView, agentConfig);
            ContentInformation content = AgentUtil.getContent(xContentInfoHolder);
            insightAgent.setContentInformation(content);
            insightAgent.setOffsetFromLive(mOffsetFromLive);
            OTVLog.i(TAG, "Insight Agent Started with deviceId: " + config.getDeviceId());
        }
        sessionStarted = true;
    }

    public void stopSession() {
        releaseProgressReporting();

        if (eventsListeners != null) {
            eventsListeners.stop();
            eventsListeners = null;
        }

        if (insightAgent != null) {
            insightAgent.stop();
        }
        sessionStarted = false;
    }

    public void release() {
        releaseProgressReporting();

        if (eventsListeners != null) {
            eventsListeners.stop();
            eventsListeners = null;
        }

        // Unlike stopSession, release terminates the agent and drops the reference, so a later
        // startSession fetches it again from getInstance.
        if (insightAgent != null) {
            insightAgent.terminate();
            insightAgent = null;
        }
        sessionStarted = false;
    }

    /**
     * A null argument throws NullPointerException on unboxing. The value is always stored, but
     * forwarded only while a session is started with an Insight agent (not in test mode or
     * without config).
     */
    public void setOffsetFromLive(Integer xOffsetFromLive) {
        mOffsetFromLive = (long) xOffsetFromLive;
        if (sessionStarted && insightAgent != null)
            insightAgent.setOffsetFromLive(xOffsetFromLive);
    }

    /**
     * These forwarders need insightAgent, which only startSession outside test mode creates; without
     * it they do nothing.
     */
    public void setSubtitleLanguage(String xSubtitleLanguage){if (insightAgent != null) insightAgent.setSubtitleLanguage(xSubtitleLanguage);}

    public void addErrorEvent(Integer code, String message){if (insightAgent != null) insightAgent.addErrorEvent(code,message);}

    public void setAudioLanguage(String xAudioLanguage){if (insightAgent != null) insightAgent.setAudioLanguage(xAudioLanguage);}

    public void setContentQuality(ContentQuality contentQuality) { if (insightAgent != null) insightAgent.setContentQuality(contentQuality); }

    public void updateContent(ContentInfoHolder contentInfoHolder) {
        ContentInformation content = AgentUtil.getContent(contentInfoHolder);
        if (insightAgent != null)
            insightAgent.setContentInformation(content);
    }

    private void initProgressReporting() {
        lastFramedrops = 0;
        // The Timer runs its task on its own thread; posting through this main-looper Handler
        // makes the view reads and agent calls below run on the main thread.
        updateHandler = new Handler(mContext.getMainLooper());
        progressTimer = new Timer();
        Runnable progressRunnable = () -> {
            if (insightAgent != null && mVideoView != null) {
                insightAgent.setPosition(mVideoView.getCurrentPosition());
                OTVRenderingStatistics renderingStatistics = mVideoView.getRenderingStatistics();
                int totalFramedrops = renderingStatistics.getFrameDrops();
                // Reports only the increase since the last tick: cumulative totals of 10 and then
                // 14 send 10 and then 4.
                int framedrops = totalFramedrops - lastFramedrops;
                lastFramedrops = totalFramedrops;
                insightAgent.addFramedrops(framedrops);
            }
        };
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // releaseProgressReporting clears the handler, so a tick that runs during
                // cancellation posts nothing.
                if (updateHandler != null) {
                    updateHandler.post(progressRunnable);
                }
            }
        };

        //This will start the progress updates every second
        progressTimer.schedule(timerTask, 1000, 1000);
    }

    private void releaseProgressReporting() {
        // Does nothing when there is no timer, so startSession, stopSession and release can each
        // call it in any order.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
            updateHandler = null;
        }
    }

    public boolean isSessionStarted() {
        return this.sessionStarted;
    }
    public boolean isSessionStopped() {
        return !this.sessionStarted;
    }

}
