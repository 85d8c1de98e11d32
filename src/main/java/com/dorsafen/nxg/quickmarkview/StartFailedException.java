package com.dorsafen.nxg.quickmarkview;

/**
 * <p>This exception is issued when the first request to the QuickMarkView backoffice could not be issued<p/>
 *
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
public class StartFailedException extends Exception {
  public StartFailedException(String detailMessage) {
    super(detailMessage);
  }
}
