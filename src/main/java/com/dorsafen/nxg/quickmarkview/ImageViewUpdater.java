package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback used by Core to switch the view to a new image<p/>
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
interface ImageViewUpdater {
  /**
   * @param data the encoded image of the timeline entry to display
   */
  void updateImageView(byte[] data);
}
