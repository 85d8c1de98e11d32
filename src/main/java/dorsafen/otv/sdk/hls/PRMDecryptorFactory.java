/*
 * Lazily creates one decryptor that every caller shares: a ConnectDecryptor when an
 * OTVConnectManager instance exists and MediaDrm supports the CONNECT scheme, otherwise a
 * PakDecryptor.
 */
package dorsafen.otv.sdk.hls;

import android.media.MediaDrm;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.connect.ConnectDecryptor;
import dorsafen.otv.sdk.connect.OTVConnectManager;
import dorsafen.otv.sdk.drm.OTVDRM;

/**
 * Factory of Decryptor.
 *
 */
public class PRMDecryptorFactory {

  private static final String TAG = "PRMDecryptorFactory";
  private static PRMDecryptor gDecryptor = null;
  public static PRMDecryptor getDecryptor() {
    if (gDecryptor == null) {
      if (OTVConnectManager.getInstance() != null
          && MediaDrm.isCryptoSchemeSupported(OTVDRM.CONNECT_UUID)) {
        gDecryptor = new ConnectDecryptor();
        OTVLog.i(TAG, "ConnectDecryptor is created.");
      } else {
        gDecryptor = new PakDecryptor();
        OTVLog.i(TAG, "PakDecryptor is created.");
      }
    }
    return gDecryptor;
  }

  public static void release() {
    if (gDecryptor != null) {
      // Clearing the instance makes the next getDecryptor repeat the choice, so a changed platform
      // state can pick the other implementation.
      gDecryptor = null;
      OTVLog.i(TAG, "Decryptor instance is released.");
    }
  }

  private PRMDecryptorFactory() {}
}
