package com.dorsafen.nxg.quickmarkview;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>A timer running one task once, after a delay; it can be paused and resumed<p/>
 *
 * <p>The task runs on the timer's own thread. Scheduling a new task replaces the pending one.
 * While paused, the pending task keeps the time it had left, and a newly scheduled task waits
 * for resume()<p/>
 *
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
class OneShotTimer {
  private final String name;
  private final QMMessageListener messageListener;
  private final Timer timer;

  private OneShotTimerListener listener;
  private TimerTask task;
  private long deadline;
  private long remaining;
  private boolean paused;

  OneShotTimer(String name, QMMessageListener messageListener) {
    this.name = name;
    this.messageListener = messageListener;
    timer = new Timer("OneShotTimer-" + name, true);
  }

  /**
   * Runs the listener once after the given delay, in place of any pending one
   * @param delayMs the delay in milliseconds
   * @param listener the task to run
   */
  synchronized void fireAfter(int delayMs, OneShotTimerListener listener) {
    if (task != null)
      task.cancel();
    task = null;
    this.listener = listener;
    remaining = delayMs;

    if (!paused)
      schedule();
  }

  /** stops the pending task, keeping the time it had left */
  synchronized void pause() {
    if (paused)
      return;
    paused = true;

    if (task != null) {
      task.cancel();
      task = null;
      remaining = Math.max(0, deadline - System.currentTimeMillis());
      if (messageListener != null) messageListener.onMessage("timer " + name + " - paused, " + remaining + "ms left");
    }
  }

  /** restarts the pending task with the time it had left */
  synchronized void resume() {
    if (!paused)
      return;
    paused = false;

    if (listener != null) {
      if (messageListener != null) messageListener.onMessage("timer " + name + " - resumed, " + remaining + "ms left");
      schedule();
    }
  }

  private void schedule() {
    deadline = System.currentTimeMillis() + remaining;
    task = new TimerTask() {
      @Override
      public void run() {
        OneShotTimerListener l;
        synchronized (OneShotTimer.this) {
          // a task replaced or paused in the meantime does not run
          if (task != this)
            return;
          task = null;
          l = listener;
          listener = null;
        }
        // run outside the lock: the listener may schedule this timer again
        l.onTimerElapsed();
      }
    };
    timer.schedule(task, remaining);
  }
}
