// Stand-in for the Youbora (NPAW lib6) analytics library's plugin, com.npaw.youbora.lib6.plugin.Plugin.
// Written from this repository's callers only; it is not the published library.
package com.npaw.youbora.lib6.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns the events of its adapter into records. Each record has the event name and params: the
 * event's own (durations in ms, error code and message), then what the adapter's getters answer
 * at that moment (playhead and duration in seconds, bitrate and throughput in bps, rendition,
 * dropped frames, frames per second, resource; start also player name and version), leaving out
 * null answers. Records are kept in order, on the thread that fired the event, and read with
 * getEvents().
 *
 * When Options.host is set, each record is also POSTed there as JSON, one request per record, in
 * order, from a background thread:
 * {"accountCode": ..., "event": "join", "time": epoch ms, "params": {...}, "dimensions": {...}},
 * where dimensions holds the content custom dimensions that are set.
 *
 * When the activity given to setActivity is destroyed, the adapter's view is stopped.
 */
public class Plugin {

    /**
     * One record: an event name and its params, all as strings.
     */
    public static final class Event {
        private final String name;
        private final Map<String, String> params;
        private final long time;

        Event(String name, Map<String, String> params, long time) {
            this.name = name;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.time = time;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getParams() {
            return params;
        }

        /** Epoch milliseconds. */
        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return name + params;
        }
    }

    private static final int TIMEOUT_MS = 10_000;

    private final Options options;
    private final List<Event> events = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "YouboraSender");
        thread.setDaemon(true);
        return thread;
    });
    private final PlayerAdapter.EventListener adapterListener = this::onAdapterEvent;
    private PlayerAdapter<?> adapter;
    private Application.ActivityLifecycleCallbacks activityCallbacks;

    /**
     * The context is not needed: the activity given to setActivity leads to the application.
     */
    public Plugin(Options options, Context context) {
        this.options = options;
    }

    /**
     * Replaces any previous adapter, which stops being listened to.
     */
    public synchronized void setAdapter(PlayerAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.setEventListener(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setEventListener(adapterListener);
        }
    }

    /**
     * Watches this activity, through the application's lifecycle callbacks, until it is destroyed.
     */
    public synchronized void setActivity(Activity activity) {
        Application application = activity.getApplication();
        if (activityCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        }
        activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed != activity) {
                    return;
                }
                application.unregisterActivityLifecycleCallbacks(this);
                PlayerAdapter<?> current;
                synchronized (Plugin.this) {
                    if (activityCallbacks == this) {
                        activityCallbacks = null;
                    }
                    current = adapter;
                }
                if (current != null) {
                    current.fireStop();
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
            }
        };
        application.registerActivityLifecycleCallbacks(activityCallbacks);
    }

    /**
     * The records so far, oldest first; a copy.
     */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    private void onAdapterEvent(String name, Map<String, String> eventParams) {
        PlayerAdapter<?> source;
        synchronized (this) {
            source = adapter;
        }
        if (source == null) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>(eventParams);
        if ("start".equals(name)) {
            put(params, "playerName", source.getPlayerName());
            put(params, "playerVersion", source.getVersion());
        }
        put(params, "playhead", source.getPlayhead());
        put(params, "duration", source.getDuration());
        put(params, "bitrate", source.getBitrate());
        put(params, "throughput", source.getThroughput());
        put(params, "rendition", source.getRendition());
        put(params, "droppedFrames", source.getDroppedFrames());
        put(params, "framesPerSecond", source.getFramesPerSecond());
        put(params, "resource", source.getResource());

        Event event = new Event(name, params, System.currentTimeMillis());
        synchronized (this) {
            events.add(event);
        }
        YouboraLog.debug("Event " + event);
        send(event);
    }

    private static void put(Map<String, String> params, String key, Object value) {
        if (value != null) {
            params.put(key, value.toString());
        }
    }

    private void send(Event event) {
        String host = options.getHost();
        if (host == null || host.isEmpty()) {
            return;
        }
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("accountCode", options.getAccountCode());
            json.put("event", event.getName());
            json.put("time", event.getTime());
            json.put("params", new JSONObject(event.getParams()));
            json.put("dimensions", new JSONObject(options.getContentCustomDimensions()));
            body = json.toString();
        } catch (JSONException e) {
            YouboraLog.warn("Could not build the " + event.getName() + " record: " + e.getMessage());
            return;
        }
        sender.execute(() -> post(host, body));
    }

    private static void post(String host, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(host).openConnection();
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
                YouboraLog.warn("Host " + host + " answered " + code);
            }
        } catch (IOException | RuntimeException e) {
            YouboraLog.warn("Could not send to " + host + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
