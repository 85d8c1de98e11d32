package dorsafen.otv.sdk.watermark;

/** Listener for the log messages of a Watermark. */
public interface WatermarkMessageListener {
  /**
   * Called for each message.
   *
   * @param msg The message.
   */
  void onMessage(String msg);
}
