// Stand-in for the Youbora (NPAW lib6) analytics library's player adapter,
// com.npaw.youbora.lib6.adapter.PlayerAdapter. Written from this repository's callers only; it is
// not the published library.
package com.npaw.youbora.lib6.adapter;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the adapters that watch one player. Subclasses hook the player in registerListeners,
 * report what it does through the fire methods and override the getters they can answer; the base
 * getters answer null.
 *
 * The fire methods keep the flags: start opens a view, join needs a start, pause, resume, buffer
 * and seek need a join, and stop closes the view and clears every flag. A buffer that begins while
 * seeking is part of the seek. A call that does not fit the current flags changes nothing and is
 * not reported. Each accepted one is reported to the event listener with its timing params (in
 * milliseconds).
 */
public class PlayerAdapter<T> {

    /**
     * Receives each accepted event, e.g. "join" with {"joinDuration": "850"}.
     */
    public interface EventListener {
        void onAdapterEvent(String event, Map<String, String> params);
    }

    public static class Flags {
        private boolean started;
        private boolean joined;
        private boolean paused;
        private boolean buffering;
        private boolean seeking;

        public boolean isStarted() {
            return started;
        }

        public boolean isJoined() {
            return joined;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isBuffering() {
            return buffering;
        }

        public boolean isSeeking() {
            return seeking;
        }

        private void reset() {
            started = false;
            joined = false;
            paused = false;
            buffering = false;
            seeking = false;
        }
    }

    private final T player;
    private final Flags flags = new Flags();
    private EventListener eventListener;
    private long startTime;
    private long pauseTime;
    private long bufferTime;
    private long seekTime;

    public PlayerAdapter(T player) {
        this.player = player;
    }

    public T getPlayer() {
        return player;
    }

    public Flags getFlags() {
        return flags;
    }

    public synchronized void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    public String getPlayerName() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    /** Seconds. */
    public Double getPlayhead() {
        return null;
    }

    /** Seconds. */
    public Double getDuration() {
        return null;
    }

    /** Bits per second. */
    public Long getBitrate() {
        return null;
    }

    /** Bits per second. */
    public Long getThroughput() {
        return null;
    }

    public String getRendition() {
        return null;
    }

    public Integer getDroppedFrames() {
        return null;
    }

    public Double getFramesPerSecond() {
        return null;
    }

    public String getResource() {
        return null;
    }

    public void fireStart() {
        synchronized (this) {
            if (flags.started) {
                return;
            }
            flags.started = true;
            startTime = SystemClock.elapsedRealtime();
        }
        report("start", new HashMap<>());
    }

    public void fireJoin() {
        Map<String, String> params = new HashMap<>();
        synchronized (this) {
            if (!flags.started || flags.joined) {
                return;
            }
            flags.joined = true;
            params.put("joinDuration", String.valueOf(SystemClock.elapsedRealtime() - startTime));
        }
        report("join", params);
    }

    public void firePause() {
        synchronized (this) {
            if (!flags.joined || flags.paused) {
                return;
            }
            flags.paused = true;
            pauseTime = SystemClock.elapsedRealtime();
        }
        report("pause", new HashMap<>());
    }

    public void fireResume() {
        Map<String, String> params = new HashMap<>();
        synchronized (this) {
            if (!flags.joined || !flags.paused) {
                return;
            }
            flags.paused = false;
            params.put("pauseDuration", String.valueOf(SystemClock.elapsedRealtime() - pauseTime));
        }
        report("resume", params);
    }

    public void fireBufferBegin() {
        synchronized (this) {
            if (!flags.joined || flags.buffering || flags.seeking) {
                return;
            }
            flags.buffering = true;
            bufferTime = SystemClock.elapsedRealtime();
        }
        report("bufferBegin", new HashMap<>());
    }

    public void fireBufferEnd() {
        Map<String, String> params = new HashMap<>();
        synchronized (this) {
            if (!flags.buffering) {
                return;
            }
            flags.buffering = false;
            params.put("bufferDuration", String.valueOf(SystemClock.elapsedRealtime() - bufferTime));
        }
        report("bufferEnd", params);
    }

    public void fireSeekBegin() {
        synchronized (this) {
            if (!flags.joined || flags.seeking) {
                return;
            }
            flags.seeking = true;
            seekTime = SystemClock.elapsedRealtime();
        }
        report("seekBegin", new HashMap<>());
    }

    public void fireSeekEnd() {
        Map<String, String> params = new HashMap<>();
        synchronized (this) {
            if (!flags.seeking) {
                return;
            }
            flags.seeking = false;
            params.put("seekDuration", String.valueOf(SystemClock.elapsedRealtime() - seekTime));
        }
        report("seekEnd", params);
    }

    public void fireStop() {
        synchronized (this) {
            if (!flags.started) {
                return;
            }
            flags.reset();
        }
        report("stop", new HashMap<>());
    }

    /**
     * Reported even before a start, since the player can fail while loading; an open view is then
     * stopped.
     */
    public void fireFatalError(String code, String message) {
        Map<String, String> params = new HashMap<>();
        params.put("errorCode", code);
        params.put("errorMessage", message);
        report("error", params);
        fireStop();
    }

    private void report(String event, Map<String, String> params) {
        EventListener listener;
        synchronized (this) {
            listener = eventListener;
        }
        if (listener != null) {
            listener.onAdapterEvent(event, params);
        }
    }
}
