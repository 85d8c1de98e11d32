package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback letting the user save a blob once it has been parsed and checked<p/>
 */
public interface BlobSaver {
  /**
   * @param blob the byte[] representation of the entire blob
   */
  void save(byte[] blob);
}
