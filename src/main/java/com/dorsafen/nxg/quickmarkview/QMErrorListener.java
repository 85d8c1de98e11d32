package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback invoked whenever an error occurs in the library<p/>
 */
public interface QMErrorListener {
  /**
   * Invoked with the public error id
   * @param errorId the error that occurred
   * @param errMsg a description of the error
   */
  default void onError(QMErrorId errorId, String errMsg) {}

  /**
   * Invoked by the library with its internal error; by default it is handed on to
   * {@link #onError(QMErrorId, String)} as the QMErrorId of the same position
   */
  default void onError(Error error, String descr) {
    onError(QMErrorId.values()[error.ordinal()], descr);
  }
}
