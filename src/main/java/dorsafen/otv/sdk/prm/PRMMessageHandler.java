package dorsafen.otv.sdk.prm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;

/**
 * Runs the PAK work of OTVPRMManager on its handler thread, one message at a time.
 */
class PRMMessageHandler extends Handler {
  private static final String TAG = "PRMMessageHandler";

  public static final int MESSAGE_REQUEST_INITIALIZATION = 1;
  public static final int MESSAGE_PAK_STATE_CHANGED = 2;
  public static final int MESSAGE_SESSIONS_CHANGED = 3;
  public static final int MESSAGE_ACCESS_CHANGED = 4;
  public static final int MESSAGE_PREDELIVERY_LICENSES_REQUEST = 5;
  public static final int MESSAGE_IMPORT_LICENSES_CHANGED = 6;

  /**
   * Weak reference, so a pending message does not keep the manager alive. Messages that arrive
   * after it is collected are dropped.
   */
  private WeakReference<OTVPRMManager> mPRMManager;

  PRMMessageHandler(Looper looper, OTVPRMManager prmManager) {
    super(looper);
    mPRMManager = new WeakReference<OTVPRMManager>(prmManager);
  }

  @Override
  public void handleMessage(Message msg) {
    OTVLog.i(TAG, "Enter with msg.what: " + msg.what);
    OTVPRMManager manager = mPRMManager.get();
    if (manager != null) {
      switch (msg.what) {
        case MESSAGE_REQUEST_INITIALIZATION:
          manager.handleInitializationRequest();
          break;

        case MESSAGE_PAK_STATE_CHANGED:
          manager.handleStateChanged();
          break;

        case MESSAGE_SESSIONS_CHANGED:
          manager.handleSessionChanged();
          break;

        case MESSAGE_ACCESS_CHANGED:
          manager.handleSessionAccessChanged();
          break;

        case MESSAGE_PREDELIVERY_LICENSES_REQUEST:
          // obj is the content ID and arg1 the persist flag (1 or 0).
          manager.handlePredeliveryLicencesRequest(msg.obj, msg.arg1);
          break;

        case MESSAGE_IMPORT_LICENSES_CHANGED:
          manager.handleImportationStateChanged();
          break;

        // Unknown message codes are ignored.
        default:
          break;
      }
    }
    OTVLog.i(TAG, "Leave");
  }
}
