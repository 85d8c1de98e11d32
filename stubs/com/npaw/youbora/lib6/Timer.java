// Stand-in for the Youbora (NPAW lib6) analytics library's periodic timer, com.npaw.youbora.lib6.Timer.
// Written from this repository's callers only; it is not the published library.
package com.npaw.youbora.lib6;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls its listener every interval on the Android main looper, passing the milliseconds elapsed
 * since the previous call (or since start for the first one). stop() may be called from inside the
 * callback; start() on a running timer does nothing.
 */
public class Timer {

    public interface TimerEventListener {
        void onTimerEvent(long delta);
    }

    private final TimerEventListener listener;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private volatile boolean running;
    private long lastTick;

    public Timer(TimerEventListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        lastTick = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, interval);
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void tick() {
        long delta;
        synchronized (this) {
            if (!running) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            delta = now - lastTick;
            lastTick = now;
        }
        listener.onTimerEvent(delta);
        synchronized (this) {
            // The listener may have stopped, or stopped and restarted, the timer.
            if (running && !handler.hasCallbacks(tick)) {
                handler.postDelayed(tick, interval);
            }
        }
    }
}
