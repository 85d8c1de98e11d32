package com.dorsafen.nxg.quickmarkview;

/**
 * <p>This exception is issued whenever Helper process some invalid data<p/>
 *
 * <p>Typically, {@link Helper#updateBlob(byte[], boolean)} could throw this exception<p/>
 *
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
public class BlobParsingException extends Exception {
  /**
   * Also carries the messages of BadParameterException raised while building a Blob in
   * Core.updateBlob.
   */
  public BlobParsingException(String detailMessage) {
    super(detailMessage);
  }
}
