package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Callback computing the signature of a timeline<p/>
 */
public interface SignatureCalculator {
  /**
   * @param clearMessage the bytes of the timeline to sign
   * @return the signature, compared byte for byte with the one carried in the blob
   */
  byte[] sign(byte[] clearMessage);
}
