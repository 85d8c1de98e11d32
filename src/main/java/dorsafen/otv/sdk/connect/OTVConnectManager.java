package dorsafen.otv.sdk.connect;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.util.Util;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.hls.PRMDecryptorFactory;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Manages the CONNECT DRM: provisions the device and requests licenses from CONNECT.
 */
public class OTVConnectManager {
    private static final String TAG = "OTVConnectManager";
    private static final String OPVAULT_PROPERTY = "dorsafenOpVault";
    private static final String LOG_LEVEL_PROPERTY = "dorsafenLogLevel";

    private static OTVConnectManager gConnectManagerInstance = null;

    private OTVMediaDrmCallback mOTVConnectDrmCallback;
    private OTVConnectProvisionListener mOTVConnectProvisionListener = null;
    private Handler mConnectMessageHandler;
    private MediaDrm mConnectMediaDrm;
    private HandlerThread mHandlerThread;
    private byte[] mOpVault;


    /**
     * Create singleton instance
     *
     * @param xOpVault The OpVault to be passed-in to the DRM plugin to give it
     *     authorization to access the store.
     */
    private OTVConnectManager(byte[] xOpVault, OTVMediaDrmCallback xCallback) throws UnsupportedSchemeException {
        OTVLog.i(TAG, "Enter");
        mOTVConnectDrmCallback = xCallback;
        mOpVault = xOpVault;
        mConnectMediaDrm = new MediaDrm(OTVDRM.CONNECT_UUID);
        OTVLog.always(TAG, "Connect Plugin Version: " + mConnectMediaDrm.getPropertyString("version"));
        mConnectMediaDrm.setPropertyString(LOG_LEVEL_PROPERTY, Utils.getConnectLogConfig());
        // The OpVault is pushed to the plugin right after creation, before any session is opened.
        mConnectMediaDrm.setPropertyByteArray(OPVAULT_PROPERTY, mOpVault);
        mHandlerThread = new HandlerThread("ConnectHandlerThread");
        mHandlerThread.start();
        mConnectMessageHandler = new ConnectMessageHandler(mHandlerThread.getLooper(), this);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Constructor taking the MediaDrm, handler and handler thread from the caller.
     */
    OTVConnectManager(byte[] xOpVault, OTVMediaDrmCallback xCallback, MediaDrm xMediaDrm, Handler xHandler, HandlerThread xHandlerThread) {
        OTVLog.i(TAG, "Enter");
        mOTVConnectDrmCallback = xCallback;
        mOpVault = xOpVault;
        mHandlerThread = xHandlerThread;
        // This constructor starts the given thread itself, so the caller must pass one that has
        // not been started; a second start() throws.
        mHandlerThread.start();
        mConnectMessageHandler = xHandler;
        mConnectMediaDrm = xMediaDrm;
        xMediaDrm.setPropertyString(LOG_LEVEL_PROPERTY, Utils.getConnectLogConfig());
        xMediaDrm.setPropertyByteArray(OPVAULT_PROPERTY, mOpVault);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * createInstance of OTVConnectManager.
     * @param xOpVault which is passed-in to the DRM plugin to give it authorization to access the store
     * @param xCallback which is the call back wrapper in OTVConnect to wrap access to the license server.
     * @throws UnsupportedSchemeException exception will be thrown if the scheme is not supported.
     */
    public static void createInstance(byte[] xOpVault, OTVMediaDrmCallback xCallback) throws UnsupportedSchemeException {
        OTVLog.i(TAG, "Enter");
        // A later call while an instance exists ignores its arguments and keeps the first OpVault
        // and callback.
        if (gConnectManagerInstance == null) {
            gConnectManagerInstance = new OTVConnectManager(xOpVault, xCallback);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * gets the singleton instance of OTVConnectManager
     *
     * @return The instance of the OTVConnectManager
     */
    public static OTVConnectManager getInstance() {
        return gConnectManagerInstance;
    }

    /**
     * releases and cleans up all the handler thread and variables in OTVConnectManager.
     * Need to be called when OTVConnect Manager is not being used.
     */
    public static void releaseInstance() {
        OTVLog.i(TAG, "Enter");
        // Runs even when no instance exists, so decryptor cleanup does not depend on the
        // singleton.
        PRMDecryptorFactory.release();
        if (gConnectManagerInstance != null) {
            gConnectManagerInstance.release();
            // Clearing the reference lets createInstance build a fresh MediaDrm and thread
            // afterwards.
            gConnectManagerInstance = null;
        }
        OTVLog.i(TAG, "Leave");
    }

    /** Test to see if device has been provisioned. */
    public boolean isProvisioned() {
        OTVLog.i(TAG, "Enter");
        boolean isProvisioned = false;

        try {
            // Provisioning is probed by opening and closing a session. A busy DRM is reported as
            // not provisioned.
            byte[] sessionId = mConnectMediaDrm.openSession();
            mConnectMediaDrm.closeSession(sessionId);
            isProvisioned = true;
        } catch (NotProvisionedException e) {
            OTVLog.i(TAG, "Connect DRM is not provisioned yet.");
        } catch (ResourceBusyException e) {
            OTVLog.i(TAG, "Got Resource busy exception.");
            // Don't know if the drm has been provisioned or not.
        }

        OTVLog.i(TAG, "Leave with provisioned " + isProvisioned);
        return isProvisioned;
    }

    /**
     * Do the provision request
     *  @param xListener OTVConnectProvisionListener to notify OTT app
     *          if provision is completed successfully or error occurs.
     */
    public void provision(OTVConnectProvisionListener xListener) {
        OTVLog.i(TAG, "Enter");
        // Only the latest listener is kept. A provisioning request still queued reports to
        // whichever listener was set last.
        mOTVConnectProvisionListener = xListener;
        // requestLicense sends MESSAGE_REQUEST_LICENSE with a params object, so the two codes must
        // stay distinct.
        Message msg = Message.obtain(mConnectMessageHandler, ConnectMessageHandler.MESSAGE_REQUEST_PROVISIONING);
        mConnectMessageHandler.sendMessage(msg);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Releases the MediaDrm resources and quits the handler thread.
     */
    public void release() {
        OTVLog.i(TAG, "Enter");
        closeMediaDrm();
        mHandlerThread.quitSafely();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * gets the MediaDrm instance
     * @return MediaDrm instance
     */
    MediaDrm getMediaDrm() {
        return mConnectMediaDrm;
    }

    /**
     * request license for the signalization
     * @param sessionID is the session ID
     * @param signalization contains encrypted protection data which is sent to license server.
     */
    void requestLicense(byte[] sessionID, byte[] signalization) {
        OTVLog.i(TAG, "Enter");
        Message msg = Message.obtain(mConnectMessageHandler, ConnectMessageHandler.MESSAGE_REQUEST_LICENSE,
                new ConnectMessageHandler.RequestLicenseParams(sessionID, signalization));
        mConnectMessageHandler.sendMessage(msg);
        OTVLog.i(TAG, "Leave");
    }

    /** Making a provision request and provide the response to Connect DRM */
    void handleProvision() {
        OTVLog.i(TAG, "Enter");

        try {
            MediaDrm.ProvisionRequest request = mConnectMediaDrm.getProvisionRequest();
            ExoMediaDrm.ProvisionRequest exoProvisionRequest = new ExoMediaDrm.ProvisionRequest(request.getData(), request.getDefaultUrl());
            byte[] response = mOTVConnectDrmCallback.executeProvisionRequest(OTVDRM.CONNECT_UUID, exoProvisionRequest);
            mConnectMediaDrm.provideProvisionResponse(response);
            // The listener is told of completion only after the DRM accepted the provision
            // response; any failure goes to onProvisionError instead.
            mOTVConnectProvisionListener.onProvisionCompleted();
        } catch (DeniedByServerException e) {
            OTVLog.w(TAG, "The provision request is denied by Server :" + e.getMessage());
            mOTVConnectProvisionListener.onProvisionError(e);
        } catch(Exception e) {
            OTVLog.w(TAG, "Request provision failed : " +e.getMessage());
            mOTVConnectProvisionListener.onProvisionError(e);
        }

        OTVLog.i(TAG, "Leave");
    }

    private void closeMediaDrm() {
        // MediaDrm.close() exists from API 28; older releases only have release().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mConnectMediaDrm.close();
        } else {
            mConnectMediaDrm.release();
        }
    }

    /**
     * Requests a license for the signalization and provides the response to the Connect DRM.
     * @param sessionID is the ID of the player session.
     * @param signalization contains protection data in the form of "pssh" boxes in ISO-BMFF or ID3
     * tags.
     */
    void handleRequestLicense(byte[] sessionID, byte[] signalization) {
        OTVLog.i(TAG, "Enter");
        // Session ID and signalization are logged as UTF-8 text, so any binary content shows up
        // mangled in the log.
        OTVLog.i(TAG, "Session ID = " + Util.fromUtf8Bytes(sessionID) + " signalization = " + Util.fromUtf8Bytes(signalization));
        try {
            // The session belongs to the caller and stays open here whether or not the key request
            // succeeds.
            MediaDrm.KeyRequest mediaDrmKeyRequest = mConnectMediaDrm.getKeyRequest(sessionID, signalization, "video/mp4",
                    MediaDrm.KEY_TYPE_STREAMING, mOTVConnectDrmCallback.getKeyRequestOptions());
            ExoMediaDrm.KeyRequest exoKeyRequest = new ExoMediaDrm.KeyRequest(mediaDrmKeyRequest.getData(), mediaDrmKeyRequest.getDefaultUrl());
            String requestPayloadStr = Util.fromUtf8Bytes(mediaDrmKeyRequest.getData());
            OTVLog.longMessage(TAG, requestPayloadStr);
            byte[] response = mOTVConnectDrmCallback.executeKeyRequest(OTVDRM.CONNECT_UUID, exoKeyRequest);
            // Failures below are only logged; the caller gets no result from this method.
            mConnectMediaDrm.provideKeyResponse(sessionID, response);
            OTVLog.i(TAG, "Request license successfully.");
        } catch (NotProvisionedException e) {
            OTVLog.e(TAG, "The device is not provisioned. " + e.getMessage());
        } catch (DeniedByServerException e) {
            OTVLog.e(TAG, "The server rejected the license request: " + e.getMessage());
        } catch (Exception e) {
            OTVLog.e(TAG, "Got general exception: " + e.getMessage());
        }

        OTVLog.i(TAG, "Leave");
    }
}
