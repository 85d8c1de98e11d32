package com.dorsafen.nxg.quickmarkview;

/**
 * <p>This exception occurs when trying to invoke a method that is not compliant with the operation mode
 * of the library<p/>
 *
 * <p>For instance, trying to call {@link Helper#updateBlob(byte[], boolean)} while the Helper has been instantiated in Pull Mode
 * would result in issuing this exception since that callback is never supposed to be invoked in Pull Mode<p/>
 *
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
public class ForbiddenMethodException extends Exception {
  /**
   * Raised when a push-only or pull-only method is called on a Helper built for the other mode.
   */
  public ForbiddenMethodException(String detailMessage) {
    super(detailMessage);
  }
}
