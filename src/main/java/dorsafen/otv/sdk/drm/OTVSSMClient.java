package dorsafen.otv.sdk.drm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSM Client class.
 *
 * Setup: Perform a setup call to the SSM server
 *
 * Renew: Perform a renew call to the SSM server
 *
 * Teardown: Perform a teardown call to the SSM server
 *
 */
class OTVSSMClient {

    private final static String TAG = "OTVSSMClient";

    private static final int PROCESS_SETUP_MESSAGE = 0;
    private static final int PROCESS_TEARDOWN_MESSAGE = 1;

    private static final String SSM_SESSION_TOKEN = "sessionToken";
    private static final String SSM_CHALLENGE = "challenge";
    private static final String SSM_LICENSE = "license";
    private static final String SSM_ERROR_CODE = "errorCode";
    private static final String SSM_ERROR_MESSAGE = "errorMessage";
    private static final String SSM_MESSAGE = "message";


    private static final int SSM_RENEW_CONNECT_TIMEOUT_MS = 30000;
    private static final int SSM_RENEW_READ_TIMEOUT_MS = 30000;

    private final String mSSMSetupUrl;
    private final String mSSMTearDownUrl;
    private final String mSSMRenewUrl;

    /**
     * Start as "" so the isEmpty() checks and the authorization header never see null.
     */
    private String mContentToken = "";
    private volatile String mSessionToken = "";

    protected MessageHandler mMessageHandler;

    private SsmRequestListener mListener;

    private IOException mHttpException = null;

    // HTTP response handler
    private SimpleHttpRequest.ResponseHandler mRenewResponseHandler = new SimpleHttpRequest.ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] successResponse) {
            OTVLog.i(TAG, "Http Request success");
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse, Throwable e) {
            OTVLog.w(TAG, "Http Request fail");
            // Only renew() uses this handler. The cast assumes the reported Throwable is an
            // IOException.
            mHttpException = (IOException) e;
        }
    };

    /**
     * OTVSSMClient class constructor
     *
     * @param ssmLicenseUrl SSM license URL
     */
    public OTVSSMClient(String ssmLicenseUrl) {
        OTVLog.i(TAG, "Enter with ssm server base url = " + ssmLicenseUrl);
        // The base URL is used as given. A trailing slash would give a doubled slash in each path.
        this.mSSMSetupUrl = ssmLicenseUrl + "/v1/sessions/setup";
        this.mSSMTearDownUrl = ssmLicenseUrl + "/v1/sessions/teardown";
        this.mSSMRenewUrl = ssmLicenseUrl + "/v1/renewal-license-wv";

        // Setup and teardown run one at a time on this thread, in the order they were queued. So a
        // teardown queued after a setup starts only after that setup has finished.
        HandlerThread handlerThread = new HandlerThread("SSMHandlerThread");
        handlerThread.start();
        mMessageHandler = new MessageHandler(handlerThread.getLooper());
        OTVLog.i(TAG, "Leave");
    }

    /**
     * OTVSSMClient setup method
     */
    void setup() {
        // Returns at once. The result reaches the listener from the handler thread. A teardown
        // ends that thread, so a setup after it starts a new one.
        if (!mMessageHandler.sendEmptyMessage(PROCESS_SETUP_MESSAGE)) {
            HandlerThread handlerThread = new HandlerThread("SSMHandlerThread");
            handlerThread.start();
            mMessageHandler = new MessageHandler(handlerThread.getLooper());
            mMessageHandler.sendEmptyMessage(PROCESS_SETUP_MESSAGE);
        }
    }

    /**
     * OTVSSMClient teardown method
     */
    void tearDown() {
        mMessageHandler.sendEmptyMessage(PROCESS_TEARDOWN_MESSAGE);
    }

    /**
     * Add Listener
     * @param ssmListener listener notified of SSM request results
     */
    void addListener(SsmRequestListener ssmListener) {
        // Only one listener is kept; a new one replaces the previous one.
        this.mListener = ssmListener;
    }

    /**
     * Remove Listener
     */
    void removeListener() {
        this.mListener = null;
    }

    /**
     * Check response code
     * @param simpleHttpRequest the completed request
     * @return true if http response code is successful
     */
    private boolean checkResponseCode(SimpleHttpRequest simpleHttpRequest) {
        int responseCode = simpleHttpRequest.getResponseCode();
        // Any 2xx counts as success, e.g. 204. A 3xx such as 304 goes through the error path.
        return (responseCode >= 200 && responseCode <= 299);
    }

    /**
     * Parsing ssm error and handle it
     * @param simpleHttpRequest the failed request
     * @param errorType SSM error type (-1352 setup, -1353 renew, -1354 teardown)
     * @throws JSONException
     */
    private void handleSSMError(SimpleHttpRequest simpleHttpRequest, int errorType) throws JSONException {
        OTVLog.i(TAG, "Enter");
        byte[] response = simpleHttpRequest.getResponseData();
        final int httpCode = simpleHttpRequest.getResponseCode();
        String responseStr = new String(response);
        OTVLog.w(TAG, "responseStr = " + responseStr);
        JSONObject responseJson = createJSONObject(responseStr);
        int errorCode = 0;
        // Error responses can be with/without "message" json body or "message" with error details
        String errorMessage = "";

        // check errorCode
        if (responseJson.has(SSM_ERROR_CODE)) {
            errorCode = responseJson.getInt(SSM_ERROR_CODE);
        }
        //check errorMessage (or message)
        if (responseJson.has(SSM_ERROR_MESSAGE)) {
            errorMessage = responseJson.getString(SSM_ERROR_MESSAGE);
        }
        // "errorMessage" wins. "message" is used only when "errorMessage" is absent or empty.
        if (errorMessage.isEmpty() && responseJson.has(SSM_MESSAGE)) {
            errorMessage = responseJson.getString(SSM_MESSAGE);
        }
        if (mListener != null) {
            if (errorType == OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE) {
                mListener.onTeardownFailure(new SSMException("SSM TEARDOWN FAILURE", errorType, errorCode));
            } else if (errorType == OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_SETUP_FAILURE) {
                mListener.onSetupFailure(new SSMException("SSM SETUP FAILURE", errorType, errorCode));
            } else {
                OTVLog.e(TAG, "Renewing SSM license failed.");
                mListener.onRenewFailure(new SSMException("SSM RENEW FAILURE", errorType, errorCode));
            }
        }
        OTVLog.e(TAG, "HTTP error code = " + httpCode + ", SSM error code = "
                + errorCode + ", message = " + errorMessage);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Generate Json object from response
     * @param simpleHttpRequest the completed request
     * @return the parsed response, or null if there is no response data
     * @throws JSONException
     */
    private JSONObject generateJSObjWithResponse(final SimpleHttpRequest simpleHttpRequest)
            throws JSONException {
        byte[] response = simpleHttpRequest.getResponseData();
        JSONObject responseJson = null;
        if (response != null) {
            String responseStr = new String(response);
            OTVLog.d(TAG, "setup responseStr = " + responseStr);
            responseJson = createJSONObject(responseStr);
        }
        return responseJson;
    }

    /**
     * Generate request properties with a JSON content type and the
     * nv-authorizations header
     * @param token value of the nv-authorizations header
     * @return properties
     */
    private Map<String, String> generateRequestProperties(String token) {
        Map<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("Content-Type", "application/json");
        requestProperties.put("nv-authorizations", token);
        return requestProperties;
    }

    /**
     * This function is to send the widevine request to ssm server to renew the license
     *
     * @returns byte array that contains the license
     * @throws IOException
     */
    public byte[] renew(ExoMediaDrm.KeyRequest request) throws IOException {
        // Runs on the caller's thread, not on the SSM handler thread. HTTP failures are thrown to
        // the caller. Non-2xx answers and JSON errors go to the listener instead, and the method
        // then returns an empty array.
        OTVLog.i(TAG, "Enter");
        byte[] license = new byte[0];
        try {
            addToOTVEventTimeline("ssm_renewal_start", mContentToken, mSessionToken, null);

            // NO_WRAP keeps line breaks out of the Base64 challenge placed in the JSON body.
            String challengeStr = Base64.encodeToString(request.getData(), Base64.NO_WRAP);
            // Default to an empty challenge if the encoding yields null
            String encodedChallengeStr = "";
            if (challengeStr != null) {
                encodedChallengeStr = challengeStr;
            }
            JSONObject jsonChallenge = createJSONObject("");
            jsonChallenge.put(SSM_CHALLENGE, encodedChallengeStr);
            SimpleHttpRequest simpleHttpRequest = createHttpPostObject(mSSMRenewUrl,
                    mSessionToken, jsonChallenge.toString().getBytes(), mRenewResponseHandler);
            // Only renew sets timeouts, 30 s each. Setup and teardown keep the request's defaults.
            simpleHttpRequest.setConnectTimeout(SSM_RENEW_CONNECT_TIMEOUT_MS);
            simpleHttpRequest.setReadTimeout(SSM_RENEW_READ_TIMEOUT_MS);
            simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
            // onFailure() stores the http exception of a failed request;
            // report it as an ssm exception
            if (mHttpException != null) {
                OTVLog.w(TAG, "Renewing license failed: " + mHttpException.getMessage());
                throw new SSMException(mHttpException.getMessage(), OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_RENEWAL_FAILURE, 0);
            }
            if (checkResponseCode(simpleHttpRequest)) {
                JSONObject responseJson = generateJSObjWithResponse(simpleHttpRequest);
                if (responseJson != null) {
                    // A response without "license" or "sessionToken" throws JSONException. The
                    // catch below then returns the empty license.
                    String licenseStrBase64Encoded = responseJson.getString(SSM_LICENSE);
                    // Renewal swaps in the session token from the response. Later renewals and
                    // teardown authorize with it.
                    mSessionToken = responseJson.getString(SSM_SESSION_TOKEN);
                    license = Base64.decode(licenseStrBase64Encoded.getBytes(), Base64.NO_WRAP);

                    OTVLog.i(TAG, "Renewal successful");
                    addToOTVEventTimeline("ssm_renewal_success", mContentToken, mSessionToken, null);
               } else {
                    // no response data
                    addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken,
                            "Response was not valid.");
                }

            } else {
                addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken,
                        simpleHttpRequest.getResponseCode());
                handleSSMError(simpleHttpRequest, OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_RENEWAL_FAILURE);
             }
        } catch (JSONException e) {
            OTVLog.e(TAG, "Renew Exception = " + e.getMessage());
            addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken, e.getMessage());
           if (mListener != null) {
                mListener.onRenewFailure(
            		new SSMException(e.getMessage(), OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_RENEWAL_FAILURE, 0));
            }
        }

        OTVLog.i(TAG, "Leave");

        return license;
    }

    void setContentToken(String token) {
        this.mContentToken = token;
    }

    protected SimpleHttpRequest createHttpPostObject(
        String url, String nvHeaderValue, byte[] data, SimpleHttpRequest.ResponseHandler handler
    ) {
        // Only renew() passes a handler, so only a renewal resets the failure its handler records; a
        // setup or teardown made meanwhile on the handler thread leaves it alone.
        if (handler != null) {
            mHttpException = null;
        }
        return new SimpleHttpRequest(
                url, generateRequestProperties(nvHeaderValue), data, handler
        );
    }

    protected JSONObject createJSONObject(String data) throws JSONException {
        // An empty string gives an empty object instead of the parse error that new JSONObject("")
        // throws.
        return (data.isEmpty() ? new JSONObject() : new JSONObject(data));
    }

    private void addToOTVEventTimeline(String eventName, String contentToken, String sessionToken,
                                       String errorDescription) {
        JSONObject extrasJson = new JSONObject();
        try {
            extrasJson.put("contentToken", contentToken);
            if (sessionToken != null) {
                extrasJson.put("sessionToken", sessionToken);
            }
            if (errorDescription != null) {
                extrasJson.put("error", errorDescription);
            }
        } catch (JSONException e) {
            OTVLog.e(TAG, "Failed to build \"extras\" for the OTVEvent: " + e.getMessage());
        }
        OTVEventTimeline.addToTimeline("SESSION_MANAGEMENT",
                eventName, extrasJson.length() == 0 ? null : extrasJson.toString());
    }

    /**
     * Add SSM Events to OTVEventTimeLine
     * @param eventName name of the event
     * @param contentToken content token
     * @param sessionToken session token
     * @param responseCode HTTP response code reported as the error
     */
    private void addToOTVEventTimeline(String eventName,
                                       String contentToken, String sessionToken, int responseCode) {
        // A code of 404, for example, is recorded as "Response Code 404".
        addToOTVEventTimeline(eventName, contentToken, sessionToken,
                "Response Code " + Integer.toString(responseCode));
    }

    public interface SsmRequestListener {
        void onSetupSuccess(String sessionToken);
        void onSetupFailure(SSMException error);
        void onTeardownSuccess();
        void onTeardownFailure(SSMException error);
        void onRenewFailure(SSMException error);
    }

    /**
     * MessageHandler class to handle message from OTVSSMClient message handler thread
     * for setup and teardown
     */
    protected class MessageHandler extends Handler {

        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OTVLog.d(TAG, "Enter with msg.what: " + msg.what);
            switch (msg.what) {
                case PROCESS_SETUP_MESSAGE:
                    doSetup();
                    break;
                case PROCESS_TEARDOWN_MESSAGE:
                    doTearDown();
                    break;
                default:
                    break;
            }
        }

        private void doSetup() {
            OTVLog.i(TAG, "Enter with token: " + mContentToken);
            SimpleHttpRequest simpleHttpRequest;
            addToOTVEventTimeline("ssm_setup_start", mContentToken, null, null);
            // Default to the content token when no ssm token is used
            try {
                long curTime = System.currentTimeMillis();
                simpleHttpRequest = createHttpPostObject(
                        mSSMSetupUrl, mContentToken, new byte[0], null
                );
                simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
                // Elapsed wall-clock time of the blocking request, logged for diagnostics.
                long deltaTime = System.currentTimeMillis() - curTime;
                OTVLog.d(TAG, "SSM client setup time: " + deltaTime + "ms");

                if (checkResponseCode(simpleHttpRequest)) {
                    JSONObject responseJson = generateJSObjWithResponse(simpleHttpRequest);
                    if (responseJson != null) {
                        mSessionToken = responseJson.getString(SSM_SESSION_TOKEN);
                        if (mListener != null) {
                            mListener.onSetupSuccess(mSessionToken);
                        }
                        addToOTVEventTimeline("ssm_setup_success", mContentToken, mSessionToken, null);
                        OTVLog.i(TAG, "SSM Setup is successful.");
                    }
                } else {
                    addToOTVEventTimeline("ssm_setup_failure", mContentToken, null,
                            simpleHttpRequest.getResponseCode());
                    handleSSMError(simpleHttpRequest, OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_SETUP_FAILURE);
                }
            } catch (Exception e) {
                OTVLog.e(TAG, "Setup Exception = " + e.getMessage());
                addToOTVEventTimeline("ssm_setup_failure", mContentToken, null, e.getMessage());
                if (mListener != null) {
                    mListener.onSetupFailure(
                            new SSMException(e.getMessage(), OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_SETUP_FAILURE, 0));
                }
            }
            // With no session, no teardown will come to end the thread, so it ends here; a new
            // setup starts another.
            if (mSessionToken.isEmpty()) {
                getLooper().quitSafely();
            }
            OTVLog.i(TAG, "Leave");
        }

        private void doTearDown() {
            OTVLog.i(TAG, "Enter with token: " + mContentToken);
            SimpleHttpRequest simpleHttpRequest;
            // An empty session token means no setup has succeeded since the last successful
            // teardown, so no request is sent.
            if (!mSessionToken.isEmpty()) {
                addToOTVEventTimeline("ssm_teardown_start", mContentToken, mSessionToken, null);
                try {
                    long curTime = System.currentTimeMillis();
                    // Teardown authorizes with the session token. Setup authorizes with the
                    // content token.
                    simpleHttpRequest = createHttpPostObject(
                            mSSMTearDownUrl, mSessionToken, new byte[0], null
                    );
                    simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
                    long deltaTime = System.currentTimeMillis() - curTime;
                    OTVLog.d(TAG, "SSM client teardown time: " + deltaTime + "ms");

                    if (checkResponseCode(simpleHttpRequest)) {
                        // The success event is logged before the token is cleared, so the event
                        // still carries the session that was torn down.
                        addToOTVEventTimeline("ssm_teardown_success", mContentToken, mSessionToken, null);
                        // Cleared only on a 2xx answer. After a failed teardown the token stays
                        // set until the next setup replaces it.
                        mSessionToken = "";
                        if (mListener != null) {
                            mListener.onTeardownSuccess();
                        }
                        OTVLog.d(TAG, "SSM teardown is successful.");
                    } else {
                        addToOTVEventTimeline("ssm_teardown_failure", mContentToken, mSessionToken,
                                simpleHttpRequest.getResponseCode());
                        handleSSMError(simpleHttpRequest, OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE);
                    }
                } catch (Exception e) {
                    OTVLog.e(TAG, "Teardown Exception = " + e.getMessage());
                    addToOTVEventTimeline("ssm_teardown_failure", mContentToken, mSessionToken,
                            e.getMessage());
                    if (mListener != null) {
                        mListener.onTeardownFailure(
                                new SSMException(e.getMessage(), OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE, 0));
                    }
                }
            } else {
                OTVLog.w(TAG, "Leave with no need to teardown as no setup before ....");
            }
            // The thread ends once the messages already queued, such as a setup sent just after
            // this teardown, have run.
            getLooper().quitSafely();
            OTVLog.i(TAG, "Leave");
        }
    }
}
