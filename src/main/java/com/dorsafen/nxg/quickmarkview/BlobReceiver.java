package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback invoked by NetworkService when a blob has been received<p/>
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
interface BlobReceiver {
  /**
   * @param blob the byte[] representation of the entire blob
   */
  void onBlobReceived(byte[] blob);
}
