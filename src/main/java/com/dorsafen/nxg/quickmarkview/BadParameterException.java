package com.dorsafen.nxg.quickmarkview;

/**
 * <p>For the internal use only</p>
 */
public class BadParameterException extends Exception {
  /**
   * Thrown when a required callback or string argument is null or empty.
   */
  public BadParameterException(String detailMessage) {
    super(detailMessage);
  }
}
