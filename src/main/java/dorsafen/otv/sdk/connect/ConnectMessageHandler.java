/*
 * Runs provisioning and license requests on the looper it is given, choosing the connect manager
 * call by the message's what code. The manager is held weakly, so messages that arrive after it
 * has been collected do nothing, and codes other than the two below are ignored.
 */
package dorsafen.otv.sdk.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;

/**
 * Helper handler class used in provision and license related tasks
 */

class ConnectMessageHandler extends Handler {
    private static final String TAG = "ConnectMessageHandler";

    /**
     * Values matched against msg.what in handleMessage.
     */
    public static final int MESSAGE_REQUEST_PROVISIONING = 1;
    public static final int MESSAGE_REQUEST_LICENSE = 2;

    /**
     * Weak, so a pending message does not keep the manager alive.
     */
    private WeakReference<OTVConnectManager> mConnectManager;

    ConnectMessageHandler(Looper looper, OTVConnectManager connectManager) {
        super(looper);
        OTVLog.i(TAG, "Enter");
        this.mConnectManager = new WeakReference<OTVConnectManager>(connectManager);
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void handleMessage(Message msg) {
        OTVLog.i(TAG, "Enter with msg.what: " + msg.what);
        OTVConnectManager manager = mConnectManager.get();
        if (manager != null) {
            switch (msg.what) {
                case MESSAGE_REQUEST_PROVISIONING:
                    manager.handleProvision();
                    break;

                case MESSAGE_REQUEST_LICENSE:
                    // A license message must carry a RequestLicenseParams in obj, or this cast
                    // throws ClassCastException.
                    RequestLicenseParams params = (RequestLicenseParams) msg.obj;
                    manager.handleRequestLicense(params.getSessionID(), params.getSignalization());
                    break;

                default:
                    break;
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Carries the session ID and signalization through msg.obj, keeping the arrays passed in
     * without copying them.
     */
    static class RequestLicenseParams {
        private byte[] mSessionID;
        private byte[] mSignalization;

        RequestLicenseParams(byte[] sessionID, byte[] signalization) {
            this.mSessionID = sessionID;
            this.mSignalization = signalization;
        }

        byte[] getSessionID() {
            return mSessionID;
        }

        byte[] getSignalization() {
            return mSignalization;
        }
    }
}
