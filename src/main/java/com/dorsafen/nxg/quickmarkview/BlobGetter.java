package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback used by Core to request the next blob<p/>
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
interface BlobGetter {
  /**
   * @param currentSurfaceId the surface ID of the current timeline, may be null
   * @return true if the request was issued, false otherwise
   */
  boolean getNewBlob(String currentSurfaceId);
}
