/*
 * Performs DRM provisioning and key requests as HTTP POSTs with JSON headers and returns each
 * server reply unchanged as the result bytes. Both request paths follow the same order: record a
 * start event on the timeline, post, reject any status other than 200, then parse the body and
 * reject a numeric errorCode other than 0, recording a failure event and logging before each
 * throw. Every failure is a ConnectCBException carrying the status, wrapped by the inherited
 * generateDrmCBException. Key requests share the inherited header map with callers of
 * setKeyRequestProperty, while provisioning sends only the fixed JSON headers.
 */
package dorsafen.otv.sdk.connect;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVCommonMediaDrmCallback;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OTVConnectMediaDrmCallback extends OTVCommonMediaDrmCallback
{
    private static final String TAG = "ConnectMediaDrmCallback";
    /**
     * Both request paths here accept exactly 200 and nothing else, so a 204, which the base
     * class's 2xx check in checkResponseCode would pass, is a failure here.
     */
    private static final int RESPONSE_OK = 200;

    //Constructor
    public OTVConnectMediaDrmCallback(String defaultLicenseUrl) {
        // The default URL is used only by executeKeyRequest, as the fallback when the key request
        // carries an empty server URL; provisioning here always posts to the URL inside the
        // provision request.
        super(defaultLicenseUrl);
    }

    /**
     * Unlike the base version, which puts the request data in the URL and posts an empty body,
     * this posts the provision request data itself as the body to the quote-stripped default URL,
     * with only the two JSON headers from generateHeader and none of the shared key request
     * properties.
     */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter");
        // A null default URL would throw NullPointerException in replace before any request or
        // timeline event is made.
        String provisioningUrl = stripQuotes(request.getDefaultUrl());
        OTVLog.v(TAG, "provisioningUrl = " + provisioningUrl);
        byte[] requestData = request.getData();
        SimpleHttpRequest simpleHttpRequest = createHttpPostObject(provisioningUrl, generateHeader(),
                                                requestData);
        // The request bytes are decoded with the platform default charset here only for the
        // verbose log; the body sent is the original array.
        OTVLog.v(TAG, "requestData = " + new String(requestData));
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start", OTVEvent.buildEventExtraJson(provisioningUrl, null));
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
        int responseCode = simpleHttpRequest.getResponseCode();

            //Check response from server to make sure that everything is fine
        byte[] responseData = simpleHttpRequest.getResponseData();
        if (responseCode != RESPONSE_OK) {
            String serverErrorResponseCodeMsg = "Server response code: " + responseCode;
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(provisioningUrl, serverErrorResponseCodeMsg));
            OTVLog.e(TAG, serverErrorResponseCodeMsg);
            throw generateDrmCBException(new ConnectCBException(serverErrorResponseCodeMsg, responseCode));
        }
        // The exceptions thrown inside this block are MediaDrmCallbackException, not
        // JSONException, so they pass through the catch below and reach the caller.
        try {
            JSONObject responseJson = generateJSObjWithResponse(responseData);
            // This is null only when the reply body itself is null; an empty body becomes an empty
            // JSONObject, which then makes hasErrorCode throw JSONException and ends in the
            // success path.
            if (responseJson == null) {
                String emptyResponseMsg = "Empty provisioning response";
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(provisioningUrl, emptyResponseMsg));
                OTVLog.e(TAG, emptyResponseMsg);
                throw generateDrmCBException(new ConnectCBException(emptyResponseMsg, responseCode));
            }
            //Parse response to make sure we do not have any error code
            if (hasErrorCode(responseJson)) {
                String errorResponseMsg = "Provisioning response error: " + responseJson.toString();
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(provisioningUrl, errorResponseMsg));
                OTVLog.e(TAG, errorResponseMsg);
                throw generateDrmCBException(new ConnectCBException(errorResponseMsg, responseCode));
            }
        } catch (JSONException e) {
            //We are not able to parse response into JSON object
            OTVLog.w(TAG, "Could not parse response: " + e.getMessage());
        }
        // Also reached when the body is not JSON or has no errorCode, since the catch above only
        // logs a warning; in both cases the raw reply bytes are returned as a successful result.
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success", OTVEvent.buildEventExtraJson(provisioningUrl, null));
        OTVLog.i(TAG, "Leave");
        return responseData;
    }

    /**
     * Removes every double quote, wherever it sits; for example a default URL of "\"abc\"" becomes
     * abc.
     */
    private String stripQuotes(String url) {
        return url.replace("\"", "");
    }

    /**
     * Protected so a subclass can supply its own request object; unlike the base class's
     * createHttpRequestObj it attaches no response handler and sets no timeouts here.
     */
    protected SimpleHttpRequest createHttpPostObject(String requestUrl, Map<String, String> headers, byte[] requestData) {
        return new SimpleHttpRequest(requestUrl, headers, requestData);
    }

    /**
     * A new map is built on each call, so executeKeyRequest can merge it into the shared property
     * map without the two JSON entries being tied to one map instance.
     */
    private Map<String, String> generateHeader() {
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", "application/json");
        requestProperties.put("Accept", "application/json");
        return requestProperties;
    }

    /**
     * Returns null only for a null body; otherwise the bytes are decoded with the platform default
     * charset, logged and parsed, and a non-JSON body throws JSONException to the caller.
     */
    private JSONObject generateJSObjWithResponse(byte[] response) throws JSONException {
        JSONObject responseJson= null;
        if (response != null) {
            String responseStr =  new String(response);
            OTVLog.d(TAG, "response = " + responseStr);
            responseJson= createJSONObjectFromString(responseStr);
        }
        return responseJson;
    }

    protected JSONObject createJSONObjectFromString(String content) throws JSONException {
        return content.isEmpty() ? new JSONObject() : new JSONObject(content);
    }


    /**
     * hasErrorCode checks if JSON object contains an error with a specific code
     *
     * @param json JSON object that could potentially contain an error
     * @return true if JSON response contains an error code
     * @throws JSONException if we cannot find errorCode in JSON object
     */
    private boolean hasErrorCode(JSONObject json) throws JSONException {
        OTVLog.i(TAG, json.toString());
        // For example {"errorCode":0} gives false, {"errorCode":3} gives true, and {} or an empty
        // body throws JSONException because getInt requires the key.
        return json.getInt("errorCode") != 0 ;
    }

    /**
     * Same order as provisioning, but the URL comes from the key request when it has one, and the
     * headers are the shared key request properties plus the JSON headers; the failure exceptions
     * carry the server body or JSON text as their message instead of a descriptive text.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter - UUID: " + uuid + ", Request Data: " + Util.fromUtf8Bytes(request.getData()));

        String licenseUrl;
        // For example a key request with an empty server URL and a callback built with a default
        // URL posts to that default URL; a non-empty request URL always wins.
        if (!request.getLicenseServerUrl().isEmpty()) {
            licenseUrl = request.getLicenseServerUrl();
        } else {
            licenseUrl = mDefaultLicenseUrl;
        }

        // This writes into the shared property map. Content-Type and Accept overwrite any values
        // set through setKeyRequestProperty, and they stay in the map after this call. The request
        // gets a copy taken under the map's lock.
        Map<String, String> requestProperties;
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.putAll(generateHeader());
            requestProperties = new HashMap<>(mKeyRequestProperties);
        }

        SimpleHttpRequest simpleHttpRequest = createHttpPostObject(licenseUrl, requestProperties,
                                                request.getData());
        OTVLog.i(TAG, "license server url: " + licenseUrl );

        //Check response from server to make sure that everything is fine
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start", OTVEvent.buildEventExtraJson(licenseUrl, null));
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
        int responseCode = simpleHttpRequest.getResponseCode();
        byte[] responseData = simpleHttpRequest.getResponseData();
        if (responseCode != RESPONSE_OK) {
            String serverErrorResponseMsg = "Server response code: " + responseCode + ", Response Data: " +
                    Util.fromUtf8Bytes(responseData);
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(licenseUrl, serverErrorResponseMsg));
            OTVLog.e(TAG, serverErrorResponseMsg);
            // The exception message is the raw reply body, while the longer text with the status
            // code goes only to the log and the timeline.
            throw generateDrmCBException(new ConnectCBException(Util.fromUtf8Bytes(responseData), responseCode));
        }
        try {
            JSONObject responseJson = generateJSObjWithResponse(responseData);
            if (responseJson == null) {
                String emptyResponseMsg = "Empty key response";
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(licenseUrl, emptyResponseMsg));
                OTVLog.e(TAG, emptyResponseMsg);
                // Unlike the provisioning path, the exception message here is an empty string; the
                // readable text is only logged.
                throw generateDrmCBException(new ConnectCBException("", responseCode));
            }
            //Parse response to make sure we do not have any error code
            if (hasErrorCode(responseJson)) {
                String errorResponseMsg = "Key error: " + responseJson.toString();
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(licenseUrl, errorResponseMsg));
                OTVLog.e(TAG, errorResponseMsg);
                // Because this point is reached only after a 200 status, the response code carried
                // here is always 200; the server's own errorCode is only inside the JSON message
                // text.
                throw generateDrmCBException(new ConnectCBException(responseJson.toString(), responseCode));
            }
        } catch (JSONException e) {
            //We are not able to parse response into JSON object
            OTVLog.w(TAG, "Could not parse response: " + e.getMessage());
        }
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success", OTVEvent.buildEventExtraJson(licenseUrl, null));
        OTVLog.i(TAG, "Leave - Response Data: " + Util.fromUtf8Bytes(responseData));
        return responseData;
    }

    @Override
    public String getDrmType() {
        // Returns this fixed string regardless of any value passed to the inherited setDrmType,
        // which only changes mDrmType.
        return "Connect";
    }

    /**
     * IOException subclass so it can be passed to generateDrmCBException, which makes it the cause
     * of the MediaDrmCallbackException given to the player.
     */
    public static class ConnectCBException extends IOException {
        /**
         * The HTTP status that came with the failure, for example 500 for a server error, or 200
         * when the body carried a non-zero errorCode.
         */
        public final int mResponseCode;

        public ConnectCBException(String message, int responseCode) {
            super(message);
            mResponseCode = responseCode;
        }
    }
}
