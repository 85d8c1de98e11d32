// Stand-in for the Insight analytics agent library's agent, com.dorsafen.insight.agent.InsightAgent.
// Written from this repository's callers only; it is not the published library.
package com.dorsafen.insight.agent;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent, one per process. initialise starts a session and stop ends it; outside a session
 * every other call is ignored.
 *
 * A session keeps the playback state (LOADING after play, PLAYING, PAUSED, BUFFERING, SEEKING,
 * then after seekTo the state before the seek, STOPPED), the position, offset from live, bitrate,
 * available bitrates, content quality, audio and subtitle languages and content, and collects
 * events, errors, frame drops and samples until the next report.
 *
 * Timers run on the main looper of the context given to initialise: a sample of state, position
 * and bitrate every sampling interval, a report every reporting period, and a last one (with
 * "final": true) at stop. Each report is kept, as JSON text, in getReports(), and when the
 * configuration allows sending, POSTed to the collector URL from a background thread, in order:
 * {"sessionId", "sequence" (from 1), "time" (epoch ms), "final", "device", "user", "content",
 * "state", "position", "offsetFromLive", "bitrate", "availableBitrates", "quality",
 * "audioLanguage", "subtitleLanguage", "framedrops" (since the previous report), "events"
 * [{"type", "time", "position"}], "errors" [{"code", "message", "time"}], "samples" [{"time",
 * "state", "position", "bitrate"}]}; keys without a value are left out.
 */
public final class InsightAgent implements Agent {

    private static final String TAG = "InsightAgent";
    private static final int TIMEOUT_MS = 10_000;

    private enum State {
        IDLE, LOADING, PLAYING, PAUSED, BUFFERING, SEEKING, STOPPED
    }

    private static InsightAgent instance;

    private final List<String> reports = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "InsightSender");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable sampleTask = this::sample;
    private final Runnable reportTask = this::reportPeriodically;

    private boolean active;
    private Handler handler;
    private InsightConfig config;
    private UserInfo user;
    private String sessionId;
    private int sequence;

    private ContentInformation content;
    private State state = State.IDLE;
    private State stateBeforeSeek = State.IDLE;
    private long position;
    private Long offsetFromLive;
    private Integer bitrate;
    private List<Integer> availableBitrates;
    private ContentQuality quality;
    private String audioLanguage;
    private String subtitleLanguage;

    private int framedrops;
    private JSONArray events = new JSONArray();
    private JSONArray errors = new JSONArray();
    private JSONArray samples = new JSONArray();

    private InsightAgent() {
    }

    public static synchronized InsightAgent getInstance() {
        if (instance == null) {
            instance = new InsightAgent();
        }
        return instance;
    }

    /**
     * The reports built so far, oldest first, as JSON text; a copy.
     */
    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * Ends a session still running, then starts a new one with nothing carried over.
     */
    @Override
    public synchronized void initialise(Context context, InsightConfig config, UserInfo userInfo) {
        if (active) {
            stop();
        }
        this.config = config;
        this.user = userInfo;
        handler = new Handler(context.getMainLooper());
        sessionId = UUID.randomUUID().toString();
        sequence = 0;
        content = null;
        state = State.IDLE;
        stateBeforeSeek = State.IDLE;
        position = 0;
        offsetFromLive = null;
        bitrate = null;
        availableBitrates = null;
        quality = null;
        audioLanguage = null;
        subtitleLanguage = null;
        clearCollected();
        active = true;
        if (config.getSamplingIntervalMs() > 0) {
            handler.postDelayed(sampleTask, config.getSamplingIntervalMs());
        }
        if (config.getReportingPeriodMs() > 0) {
            handler.postDelayed(reportTask, config.getReportingPeriodMs());
        }
    }

    @Override
    public synchronized void setContentInformation(ContentInformation content) {
        if (active) {
            this.content = content;
        }
    }

    @Override
    public synchronized void play() {
        changeState(State.LOADING, "play");
    }

    @Override
    public synchronized void playing() {
        changeState(State.PLAYING, "playing");
    }

    @Override
    public synchronized void pause() {
        changeState(State.PAUSED, "pause");
    }

    @Override
    public synchronized void buffering() {
        changeState(State.BUFFERING, "buffering");
    }

    @Override
    public synchronized void seeking() {
        if (active && state != State.SEEKING) {
            stateBeforeSeek = state;
        }
        changeState(State.SEEKING, "seeking");
    }

    @Override
    public synchronized void seekTo(long position) {
        if (!active) {
            return;
        }
        this.position = position;
        changeState(state == State.SEEKING ? stateBeforeSeek : state, "seekTo");
    }

    @Override
    public synchronized void setPosition(long position) {
        if (active) {
            this.position = position;
        }
    }

    @Override
    public synchronized void setOffsetFromLive(long offsetFromLive) {
        if (active) {
            this.offsetFromLive = offsetFromLive;
        }
    }

    @Override
    public synchronized void setBitrate(int bitrate) {
        if (active) {
            this.bitrate = bitrate;
            addEvent("bitrate");
        }
    }

    @Override
    public synchronized void setAvailableBitrates(List<Integer> bitrates) {
        if (active) {
            availableBitrates = bitrates != null ? new ArrayList<>(bitrates) : null;
        }
    }

    /**
     * Negative counts, as from statistics that were reset, add nothing.
     */
    @Override
    public synchronized void addFramedrops(int framedrops) {
        if (active && framedrops > 0) {
            this.framedrops += framedrops;
        }
    }

    @Override
    public synchronized void setContentQuality(ContentQuality quality) {
        if (active) {
            this.quality = quality;
        }
    }

    @Override
    public synchronized void setAudioLanguage(String language) {
        if (active) {
            audioLanguage = language;
        }
    }

    @Override
    public synchronized void setSubtitleLanguage(String language) {
        if (active) {
            subtitleLanguage = language;
        }
    }

    @Override
    public synchronized void addErrorEvent(int code, String message) {
        if (!active) {
            return;
        }
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message);
            error.put("time", System.currentTimeMillis());
            errors.put(error);
        } catch (JSONException e) {
            Log.w(TAG, "Could not record error " + code + ": " + e.getMessage());
        }
    }

    /**
     * Ends the session with a last report, built and sent before this returns (the sending
     * itself happens in the background).
     */
    @Override
    public synchronized void stop() {
        if (!active) {
            return;
        }
        changeState(State.STOPPED, "stop");
        handler.removeCallbacks(sampleTask);
        handler.removeCallbacks(reportTask);
        report(true);
        active = false;
    }

    /**
     * Stops a running session and forgets the configuration and user.
     */
    @Override
    public synchronized void terminate() {
        stop();
        config = null;
        user = null;
        handler = null;
    }

    private void changeState(State newState, String event) {
        if (!active) {
            return;
        }
        state = newState;
        addEvent(event);
    }

    private void addEvent(String type) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("time", System.currentTimeMillis());
            event.put("position", position);
            events.put(event);
        } catch (JSONException e) {
            Log.w(TAG, "Could not record event " + type + ": " + e.getMessage());
        }
    }

    private synchronized void sample() {
        if (!active) {
            return;
        }
        try {
            JSONObject sample = new JSONObject();
            sample.put("time", System.currentTimeMillis());
            sample.put("state", state.name());
            sample.put("position", position);
            sample.put("bitrate", bitrate);
            samples.put(sample);
        } catch (JSONException e) {
            Log.w(TAG, "Could not take a sample: " + e.getMessage());
        }
        handler.postDelayed(sampleTask, config.getSamplingIntervalMs());
    }

    private synchronized void reportPeriodically() {
        if (!active) {
            return;
        }
        report(false);
        handler.postDelayed(reportTask, config.getReportingPeriodMs());
    }

    private void report(boolean last) {
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("sessionId", sessionId);
            json.put("sequence", ++sequence);
            json.put("time", System.currentTimeMillis());
            json.put("final", last);
            json.put("device", config.toJSON());
            json.put("user", user != null ? user.toJSON() : null);
            json.put("content", content != null ? content.toJSON() : null);
            json.put("state", state.name());
            json.put("position", position);
            json.put("offsetFromLive", offsetFromLive);
            json.put("bitrate", bitrate);
            json.put("availableBitrates",
                    availableBitrates != null ? new JSONArray(availableBitrates) : null);
            json.put("quality", quality != null ? quality.name() : null);
            json.put("audioLanguage", audioLanguage);
            json.put("subtitleLanguage", subtitleLanguage);
            json.put("framedrops", framedrops);
            json.put("events", events);
            json.put("errors", errors);
            json.put("samples", samples);
            body = json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "Could not build report " + sequence + ": " + e.getMessage());
            return;
        } finally {
            clearCollected();
        }
        reports.add(body);
        String url = config.getCollectorUrl();
        if (config.isSendReports() && url != null && !url.isEmpty()) {
            sender.execute(() -> post(url, body));
        }
    }

    private void clearCollected() {
        framedrops = 0;
        events = new JSONArray();
        errors = new JSONArray();
        samples = new JSONArray();
    }

    private static void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Collector " + url + " answered " + code);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not send a report to " + url + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
