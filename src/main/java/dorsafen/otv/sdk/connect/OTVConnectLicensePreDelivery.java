package dorsafen.otv.sdk.connect;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTVConnectLicensePreDelivery fetches license in advance.
 */
public class OTVConnectLicensePreDelivery {
    private static final String TAG = "OTVConnectPreDelivery";
    private static final String LICENSE_ENTITLEMENT = "entitlements";

    private OTVConnectLicensePreDeliveryListener mOTVPreDeliveryListener;
    private OTVMediaDrmCallback mOTVConnectDrmCallback;
    private MediaDrm mConnectMediaDrm;
    private Handler mConnectMessageHandler;
    private HandlerThread mHandlerThread;
    private boolean mFetchLicenseAfterProvision = false;

    /**
     * The Constructor to fetch license in advance.
     * @param xCallback is the call back wrapper in OTVConnect to wrap access to the
     *                  license server.
     * @param xListener event listener for the pre-delivery license request.
     * @throws UnsupportedSchemeException if MediaDrm can not be initialized.
     */
    public OTVConnectLicensePreDelivery(OTVMediaDrmCallback xCallback,
                                        OTVConnectLicensePreDeliveryListener xListener) throws UnsupportedSchemeException {
        OTVLog.i(TAG, "Enter");
        mOTVConnectDrmCallback = xCallback;
        mOTVPreDeliveryListener = xListener;
        createConnectDrm();
        // All DRM work and every listener callback run on this thread, never on the caller's
        // thread. getLooper() blocks until the thread has prepared its looper.
        mHandlerThread = new HandlerThread("ConnectPreDeliveryThread");
        mHandlerThread.start();
        mConnectMessageHandler = new MessageHandler(mHandlerThread.getLooper());
        OTVLog.i(TAG, "Leave");
    }

    /**
     * fetchLicense fetches the pre-delivery license for the DRM properties.
     * Caller should get callback/listener for the success/failure result after requesting
     * the license.
     */
    public void fetchLicense() {
        OTVLog.i(TAG, "Enter");
        int messageType = MessageHandler.MESSAGE_FETCH_PREDELIVERY_LICENSE;
        // Opening and closing a throwaway session is the provisioning probe. A busy DRM also
        // counts as not provisioned here, so a busy device goes through provisioning before the
        // fetch.
        if (!isProvisioned()) {
            messageType = MessageHandler.MESSAGE_REQUEST_PROVISIONING;
            // Makes handleProvision queue the fetch itself once the provision response is
            // accepted. The license request is therefore not sent before provisioning finishes.
            mFetchLicenseAfterProvision = true;
        }
        mConnectMessageHandler.sendEmptyMessage(messageType);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * release() releases the allocated objects, ex: MediaDrm instance, etc.
     * Note: application should call this API to release resources when exiting
     * from app.
     */
    public void release() {
        OTVLog.i(TAG, "Enter");
        // MediaDrm.close() exists from API 28; older releases only have release(). The DRM is
        // closed on the handler thread, after the fetch or provisioning queued or running there.
        mConnectMessageHandler.post(() -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mConnectMediaDrm.close();
            } else {
                mConnectMediaDrm.release();
            }
        });
        // quitSafely still delivers messages that are already due, then the looper stops accepting
        // new ones.
        mHandlerThread.quitSafely();

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Create Connect Drm
     * @throws UnsupportedSchemeException if MediaDrm can not be initialized.
     */
    private void createConnectDrm() throws UnsupportedSchemeException {
        mConnectMediaDrm = new MediaDrm(OTVDRM.CONNECT_UUID);
        OTVLog.always(TAG, "Connect Plugin Version: " + mConnectMediaDrm.getPropertyString("version"));
        // The log level is set before any caller-supplied properties, so a caller property with
        // the same name overrides it.
        mConnectMediaDrm.setPropertyString("dorsafenLogLevel", Utils.getConnectLogConfig());

        // Byte-array properties are applied before string properties. A null map from the callback
        // is skipped.
        if(mOTVConnectDrmCallback.getDrmPropertyByteArray() != null) {
            for (Map.Entry<String,byte[]> drmByteArrayProperty: mOTVConnectDrmCallback.getDrmPropertyByteArray().entrySet()) {
                mConnectMediaDrm.setPropertyByteArray(drmByteArrayProperty.getKey(), drmByteArrayProperty.getValue());
            }
        }

        if(mOTVConnectDrmCallback.getDrmPropertyStrings() != null) {
            for (Map.Entry<String,String> drmProperty: mOTVConnectDrmCallback.getDrmPropertyStrings().entrySet()) {
                mConnectMediaDrm.setPropertyString(drmProperty.getKey(), drmProperty.getValue());
            }
        }
    }

    /**
     * handle fetch license message.
     */
    void handleFetchLicense() {
        OTVLog.i(TAG, "Enter");
        byte[] sessionID = null;

        try {
            sessionID = mConnectMediaDrm.openSession();
            OTVLog.i(TAG, "Open Session with ID: " + Util.fromUtf8Bytes(sessionID));
            // Init data is null: no content signalization is given, so the request covers whatever
            // the plugin asks for with only the caller's key request options.
            MediaDrm.KeyRequest mediaDrmKeyRequest = mConnectMediaDrm.getKeyRequest(sessionID, null, "video/mp4",
                    MediaDrm.KEY_TYPE_STREAMING, mOTVConnectDrmCallback.getKeyRequestOptions());

            ExoMediaDrm.KeyRequest exoKeyRequest = new ExoMediaDrm.KeyRequest(mediaDrmKeyRequest.getData(), mediaDrmKeyRequest.getDefaultUrl());
            OTVLog.longMessage(TAG, "Key request Payload:" + Util.fromUtf8Bytes(mediaDrmKeyRequest.getData()));
            byte[] response = mOTVConnectDrmCallback.executeKeyRequest(OTVDRM.CONNECT_UUID, exoKeyRequest);
            // The response is handed to the DRM before it is counted, so onSuccess fires only
            // after the plugin accepted it.
            mConnectMediaDrm.provideKeyResponse(sessionID, response);
            int numLicense = getLicenseCount(response);
            mOTVPreDeliveryListener.onSuccess(numLicense);
            OTVLog.i(TAG, "Fetch pre-delivery license successfully. License count: " + numLicense);
        } catch (NotProvisionedException e) {
            OTVLog.e(TAG, "The device is not provisioned. " + e.getMessage());
            mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_CONNECT, OTVMediaPlayer.MEDIA_ERROR_CONNECT_NOT_PROVISIONED);
        } catch (DeniedByServerException e) {
            OTVLog.e(TAG, "The server rejected the license request: " + e.getMessage());
            mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_CONNECT, OTVMediaPlayer.MEDIA_ERROR_CONNECT_UNKNOWN);
        } catch (Exception e) {
            OTVLog.e(TAG, "Got general exception: " + e.getMessage());
            // Only a ConnectCBException wrapped in a MediaDrmCallbackException reaches
            // handleException; any other failure gets the generic -3000/-1004 pair.
            Throwable throwable = e.getCause();
            if(e instanceof MediaDrmCallbackException
                    && throwable instanceof OTVConnectMediaDrmCallback.ConnectCBException) {
                // Got exception while executing key request, let's take care of it.
                handleException((OTVConnectMediaDrmCallback.ConnectCBException) throwable);
            } else {
                mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_CONNECT, MediaPlayer.MEDIA_ERROR_IO);
            }
        } finally {
            // The session exists only for this request and is closed on success and on every
            // caught failure. A session that failed to open is null and is skipped.
            if(sessionID != null) {
                mConnectMediaDrm.closeSession(sessionID);
            }
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Get the number of licenses in response
     * @param response is the response payload.
     * @return number of licenses in the response payload.
     */
    private int getLicenseCount(byte[] response) {
        // For example, {"entitlements":[a,b,c]} gives 3. A body without that key, or one that is
        // not JSON, gives 0 rather than failing the fetch.
        try {
            String licenseStr = new String(response);
            OTVLog.d(TAG, "response = " + licenseStr);
            JSONObject licenseObj = new JSONObject(licenseStr);
            if (licenseObj.has(LICENSE_ENTITLEMENT)) {
                JSONArray entitlements = licenseObj.getJSONArray(LICENSE_ENTITLEMENT);
                return entitlements.length();
            }
        } catch (JSONException e) {
            OTVLog.w(TAG, e.getMessage());
        }

        return 0;
    }


    /**
     * handle exception
     * @param exception is the exception from Connect Call back class.
     */
    private void handleException(OTVConnectMediaDrmCallback.ConnectCBException exception) {
        OTVLog.w(TAG, "Enter");

        int responseCode = exception.mResponseCode;
        // Only 400 and 500 responses have their message parsed as JSON. A positive errorCode is
        // reported under -3100; anything else falls back to the generic -3000/-1004 pair.
        if (responseCode == 400 || responseCode == 500) {
            int errorCode = getErrorCode(exception.getMessage());
            if(errorCode > 0) {
                mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_SSP, errorCode);
                OTVLog.w(TAG, "SSP Error Code:" + errorCode);
                return;
            }
        }

        mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_CONNECT, MediaPlayer.MEDIA_ERROR_IO);
        OTVLog.w(TAG, "Leave");
    }

    /**
     * Get Error Code from error message.
     * @param response is the response message from server.
     * @return -1 on failure
     */
    private int getErrorCode(String response) {
        try {
            JSONObject errorResponse = new JSONObject(response);
            if (errorResponse.has("errorCode")) {
                return errorResponse.getInt("errorCode");
            }
        } catch (JSONException e) {
            OTVLog.i(TAG, e.getMessage());
        }

        return -1;
    }

    /**
     * isProvisioned it tries to create a session and close it to verify if the device has been
     * provisioned or not.
     * @return true if the device has been provisioned.
     */
    private boolean isProvisioned() {
        OTVLog.i(TAG, "Enter");
        boolean isProvisioned = false;

        try {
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
     * handle the provision message.
     */
    void handleProvision() {
        OTVLog.i(TAG, "Enter");

        try {
            MediaDrm.ProvisionRequest request = mConnectMediaDrm.getProvisionRequest();
            ExoMediaDrm.ProvisionRequest exoProvisionRequest = new ExoMediaDrm.ProvisionRequest(request.getData(), request.getDefaultUrl());
            byte[] response = mOTVConnectDrmCallback.executeProvisionRequest(OTVDRM.CONNECT_UUID, exoProvisionRequest);
            mConnectMediaDrm.provideProvisionResponse(response);
            // Set only when fetchLicense found the device unprovisioned. A plain provisioning run
            // does not fetch.
            if(mFetchLicenseAfterProvision) {
                OTVLog.i(TAG, "Fire fetching license message");
                mConnectMessageHandler.sendEmptyMessage(MessageHandler.MESSAGE_FETCH_PREDELIVERY_LICENSE);
            }
        } catch (DeniedByServerException e) {
            OTVLog.w(TAG, "The provision request is denied by Server :" + e.getMessage());
            mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_CONNECT, OTVMediaPlayer.MEDIA_ERROR_CONNECT_UNKNOWN);
        } catch(Exception e) {
            OTVLog.w(TAG, "Request provision failed : " +e.getMessage());
            mOTVPreDeliveryListener.onFailure(OTVMediaPlayer.MEDIA_ERROR_CONNECT, OTVMediaPlayer.MEDIA_ERROR_CONNECT_PROVISION_FAILURE);
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Inner class: each message runs a method of the owning instance on the handler thread.
     * Unknown message codes are ignored.
     */
    class MessageHandler extends Handler {
        public static final int MESSAGE_FETCH_PREDELIVERY_LICENSE = 1;
        public static final int MESSAGE_REQUEST_PROVISIONING = 2;

        MessageHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            OTVLog.i(TAG, "Enter with msg.what: " + msg.what);
            if(msg.what == MESSAGE_FETCH_PREDELIVERY_LICENSE) {
                handleFetchLicense();
            } else if (msg.what == MESSAGE_REQUEST_PROVISIONING) {
                handleProvision();
            }

            OTVLog.i(TAG, "Leave");
        }
    }
}
