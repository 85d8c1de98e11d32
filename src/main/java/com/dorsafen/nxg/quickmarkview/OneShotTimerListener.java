package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Task run by a {@link OneShotTimer} when it elapses<p/>
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
interface OneShotTimerListener {
  void onTimerElapsed();
}
