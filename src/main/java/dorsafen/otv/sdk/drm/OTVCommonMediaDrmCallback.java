/*
 * Holds the state shared by the DRM callbacks: the default server URL, a header map for key
 * requests, option and DRM property maps exposed through getters, the DRM type and a multi-session
 * flag. Setters and clearers change each map while holding a lock on that map. executePost is the
 * shared HTTP path: it builds a request with createHttpRequestObj and the single mResponseHandler,
 * clears mHttpException, posts, then throws the IO failure the handler recorded, returns the body
 * for a 2xx status, or calls handleError, which throws. executeProvisionRequest uses that path,
 * while the Connect subclass overrides both request methods with its own.
 */
package dorsafen.otv.sdk.drm;

import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/*------------------------------------------------------------------------------
 * Common implementation for all Media DRM types
 *----------------------------------------------------------------------------*/
public abstract class OTVCommonMediaDrmCallback implements OTVMediaDrmCallback
{
    private static final String TAG = "OTVCommonMediaDrmCB";

    // License Server or Provision Server URL
    protected final String mDefaultLicenseUrl;

    // Map to store key and property
    protected final Map<String, String> mKeyRequestProperties;

    // By default, drm type is Widevine
    protected String mDrmType = OTV_DRMTYPE_WIDEVINE;

    // By default, Drm mode is Single session
    protected boolean mIsMultiSession = false;

    // Map to store key and option
    protected final HashMap<String, String> mKeyRequestOptions;

    // Map to store key and string of drm
    protected final HashMap<String, String> mDrmProperties;

    // Map to store key and byte array of drm
    protected final HashMap<String, byte[]> mDrmByteArrayProperties;

    // Last IO failure reported by the HTTP response handler
    protected IOException mHttpException;

    // A simple HTTP Client like callback listener for HTTP request.
    private SimpleHttpRequest.ResponseHandler mResponseHandler = new SimpleHttpRequest.ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] successResponse) {
            OTVLog.i(TAG, "Http Request success");
            // Cleared on success so a value left from an earlier request cannot make executePost
            // throw for this one.
            mHttpException=null;
        }
        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse, Throwable e) {
            OTVLog.w(TAG, "Http Request fail");

            // A non-IO throwable is not recorded, and executePost falls through to the status code
            // check.
            if(e instanceof IOException) {
                mHttpException= (IOException)e;
            }
        }
    };

    /**
     * Constructs an instance.
     *
     * @param defaultLicenseUrl The default license URL.
     */
    public OTVCommonMediaDrmCallback(String defaultLicenseUrl) {
        OTVLog.i(TAG,"Enter with defaultLicenseUrl = " + defaultLicenseUrl);
        // Stored as given, without a null check; the base provisioning path never reads it, while
        // the Connect key path falls back to it when a key request has no URL.
        mDefaultLicenseUrl = defaultLicenseUrl;
        mKeyRequestProperties = new HashMap<>();
        mKeyRequestOptions = new HashMap<>();
        mDrmProperties = new HashMap<>();
        mDrmByteArrayProperties = new HashMap<>();
        OTVLog.i(TAG,"Leave");
    }

    @Override
    public String getDrmType() {
        // Widevine until setDrmType accepts another of the three known types; the Connect subclass
        // overrides this and ignores the field.
        return mDrmType;
    }

    @Override
    public boolean isMultiSession() {
        return mIsMultiSession;
    }

    /**
     * Any IOException from executePost, including an SSPException from handleError with its server
     * code, is replaced by a ProvisionException with the fixed text "Provision failure"; the
     * original message survives only in the log and the timeline failure event.
     */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        OTVLog.i(TAG,"Enter");
        // The request data is decoded as UTF-8 and appended as is, with no URL encoding, after an
        // ampersand, and the body posted is the empty byte array.
        String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
        byte[] responseData;
        try {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start", OTVEvent
                    .buildEventExtraJson(url, null));
            responseData = executePost(url, Util.EMPTY_BYTE_ARRAY, null);
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success", OTVEvent
                    .buildEventExtraJson(url, null));
        } catch (IOException e) {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent
                    .buildEventExtraJson(url, e.getMessage()));
            OTVLog.e(TAG,e.getMessage());
            throw generateDrmCBException(new ProvisionException("Provision failure"));
        }
        OTVLog.i(TAG,"Leave");
        return responseData;
    }

    /**
     * Entries are sent as HTTP headers on Connect key requests, which take a copy of this map
     * under the same lock; setting an existing name replaces its value.
     */
    public void setKeyRequestProperty(String name, String value) {
        OTVLog.d(TAG,"Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.put(name, value);
        }
        OTVLog.d(TAG,"Leave");
    }

    /**
     * Removing a name that is not in the map leaves it unchanged.
     */
    public void clearKeyRequestProperty(String name) {
        OTVLog.d(TAG,"Enter");
        Assertions.checkNotNull(name);
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.remove(name);
        }
        OTVLog.d(TAG,"Leave");
    }

    public void clearAllKeyRequestProperties() {
        OTVLog.d(TAG, "Enter");
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.clear();
        }
        OTVLog.d(TAG,"Leave");
    }

    public void setDrmType(String xDrmType) {
        // Any other value, including one that differs only in case, is logged as unknown and the
        // previous type is kept; a null argument throws NullPointerException at equals.
        if (xDrmType.equals(OTV_DRMTYPE_WIDEVINE) || xDrmType.equals(OTV_DRMTYPE_PLAYREADY) || xDrmType.equals(OTV_DRMTYPE_CONNECT)) {
            mDrmType = xDrmType;
            OTVLog.i(TAG, "Set Drm to type = " + xDrmType);
        } else {
            OTVLog.w(TAG, "Set Drm to unknown type = " + xDrmType);
        }
    }

    public void setMultiSession(boolean xIsMultiSession) {
        OTVLog.i(TAG,"Set Multiple session is " + xIsMultiSession);
        // Only stored and reported through isMultiSession; nothing in these classes changes
        // behavior on it.
        mIsMultiSession = xIsMultiSession;
    }

    /**
     * requestProperties may be null, as on the provisioning path, in which case no properties are
     * logged or passed on; the payload is logged as Base64 because it can be binary.
     */
    protected byte[] executePost(String licenseServerUrl, byte[] data, Map<String, String> requestProperties)
            throws IOException {
        OTVLog.i(TAG,"Enter with licenseServerUrl = " + licenseServerUrl);
        OTVLog.i(TAG, "payload: " + Base64.encodeToString(data, Base64.NO_WRAP));
        if (requestProperties!=null) {
            for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                OTVLog.d(TAG, requestProperty.getKey() + " = " + requestProperty.getValue());
            }
        }
        // Stays empty only until a 2xx response fills it; handleError throws for any other status.
        byte[] responseData = new byte[0];
        SimpleHttpRequest simpleHttpRequest = createHttpRequestObj(licenseServerUrl, requestProperties, data, mResponseHandler);

        // The IO failure of an earlier request is dropped, so only this request's is checked,
        // before the status code.
        mHttpException = null;
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
        // A recorded IO failure wins over the status code, so a connection error is rethrown as is
        // even if a status code is also available.
        if(mHttpException!=null) {
            OTVLog.w(TAG,"Http request failed: " + mHttpException.getMessage());
            throw mHttpException;
        } else if (checkResponseCode(simpleHttpRequest)) {
            responseData = simpleHttpRequest.getResponseData();
        } else {
            // handleError throws on every path, so the method never returns normally after a
            // non-2xx status.
            handleError(simpleHttpRequest);
        }
        OTVLog.i(TAG,"Leave");
        return responseData;
    }

    /**
     * Each request gets 30000 for both the connect and the read timeout, and the shared handler is
     * attached so it can record mHttpException.
     */
    static SimpleHttpRequest createHttpRequestObj(String requestUrl, Map<String, String> requestProperties,
                                                 byte[] requestData, SimpleHttpRequest.ResponseHandler responseHandler) {
        SimpleHttpRequest simpleHttpRequest= new SimpleHttpRequest(requestUrl, requestProperties, requestData, responseHandler);
        simpleHttpRequest.setConnectTimeout(30000);
        simpleHttpRequest.setReadTimeout(30000);
        return simpleHttpRequest;
    }

    private boolean checkResponseCode (SimpleHttpRequest simpleHttpRequest) {
        int responseCode = simpleHttpRequest.getResponseCode();
        boolean ret = false;
        // Both bounds are inclusive, so 200 and 299 pass while 199 and 300 fail, and any redirect
        // status counts as failure.
        if (responseCode >= 200 && responseCode <= 299) {
            ret = true;
        }
        return ret;
    }

    /**
     * This throws for any JSON or empty body. With errorCode 0 and no message it throws a generic
     * IOException, so an empty body gives "Generic IO Error". Otherwise it throws SSPException;
     * for example {"errorCode":1001} gives an empty message with code 1001. A body that fails to
     * parse, such as an HTML error page, is logged and also gives "Generic IO Error".
     */
    private void handleError(SimpleHttpRequest simpleHttpRequest) throws IOException {
        byte[] response = simpleHttpRequest.getResponseData();
        int    httpCode = simpleHttpRequest.getResponseCode();
        String responseStr = "";
        if (response != null) {
            responseStr = new String(response);
        }
        OTVLog.w(TAG, "Http code = " + httpCode + ",responseStr = " + responseStr);

        try {
            JSONObject responseJson = createJSONObject(responseStr);
            int errorCode=0;
            String errorMessage="";
            if(responseJson.has("errorCode")) {
                errorCode = responseJson.getInt("errorCode");
            }
            if(responseJson.has("message")) {
                errorMessage = responseJson.getString("message");
            }
            // For example {"message":"denied"} has no errorCode, so errorCode stays 0, but the
            // non-empty message still gives an SSPException with code 0.
            if(errorCode==0 && errorMessage.isEmpty()) {
                throw new IOException("Generic IO Error");
            } else {
                throw new SSPException(errorMessage, errorCode);
            }
        } catch (JSONException e) {
            OTVLog.w(TAG, e.getMessage());
            throw new IOException("Generic IO Error", e);
        }
    }

    static JSONObject createJSONObject(String content) throws JSONException {
        // An empty string yields an empty JSONObject instead of a parse error, so an empty error
        // body takes the "Generic IO Error" branch in handleError.
        return content.isEmpty() ? new JSONObject() : new JSONObject(content);
    }

    /**
     * Options are exposed only through getKeyRequestOptions; neither request path in these classes
     * sends them.
     */
    public void setKeyRequestOption(String name, String value) {
        OTVLog.d(TAG,"Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mKeyRequestOptions) {
            mKeyRequestOptions.put(name, value);
        }
        OTVLog.d(TAG,"Leave");
    }

    public void clearKeyRequestOption(String name) {
        OTVLog.d(TAG,"Enter");
        Assertions.checkNotNull(name);
        synchronized (mKeyRequestOptions) {
            mKeyRequestOptions.remove(name);
        }
        OTVLog.d(TAG,"Leave");
    }

    public void clearAllKeyRequestOptions() {
        OTVLog.d(TAG,"Enter");
        synchronized (mKeyRequestOptions) {
            mKeyRequestOptions.clear();
        }
        OTVLog.d(TAG,"Leave");
    }

    // OTVMediaDrmCallback implementation.
    @Override
    public HashMap<String, String> getKeyRequestOptions() {
        // Returns the live map, not a copy, so callers see later changes and read it without the
        // lock the setters hold.
        return mKeyRequestOptions;
    }

    public void setDrmPropertyString(String name, String value) {
        OTVLog.d(TAG,"Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mDrmProperties) {
            mDrmProperties.put(name, value);
        }
        OTVLog.d(TAG,"Leave");
    }

    public void clearAllDrmPropertyStrings() {
        OTVLog.d(TAG,"Enter");
        synchronized (mDrmProperties) {
            mDrmProperties.clear();
        }
        OTVLog.d(TAG,"Leave");
    }

    // OTVMediaDrmCallback implementation.
    @Override
    public HashMap<String, String> getDrmPropertyStrings() {
        // Returns the live map itself, as with the key request options.
        return mDrmProperties;
    }

    public void setDrmPropertyByteArray(String name, byte[] value) {
        OTVLog.d(TAG,"Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mDrmByteArrayProperties) {
            // The array is stored by reference, so later changes to the caller's array show in the
            // map.
            mDrmByteArrayProperties.put(name, value);
        }
        OTVLog.d(TAG,"Leave");
    }

    public void clearAllDrmPropertyByteArray() {
        OTVLog.d(TAG,"Enter");
        synchronized (mDrmByteArrayProperties) {
            mDrmByteArrayProperties.clear();
        }
        OTVLog.d(TAG,"Leave");
    }

    // OTVMediaDrmCallback implementation.
    @Override
    public HashMap<String, byte[]> getDrmPropertyByteArray() {
        return mDrmByteArrayProperties;
    }

    /**
     * Wraps the IOException as the cause, with null request spec, URI and headers and a byte count
     * of 0, so the underlying error and, for ConnectCBException or SSPException, its code reach
     * the player through getCause.
     */
    protected MediaDrmCallbackException generateDrmCBException(IOException exception) {
        return new MediaDrmCallbackException(null, null, null, 0, exception);
    }

}
