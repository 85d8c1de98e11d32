package dorsafen.otv.sdk.watermark;

/** Listener for the errors reported by a Watermark. */
public interface WatermarkErrorListener {
  /**
   * Called when an error occurs.
   *
   * @param errorId The error that occurred.
   * @param errorMessage String describing the error.
   */
  void onError(WatermarkErrorId errorId, String errorMessage);
}
