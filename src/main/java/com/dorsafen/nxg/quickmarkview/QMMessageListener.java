package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback receiving the log messages of the library<p/>
 */
public interface QMMessageListener {
  void onMessage(String msg);
}
