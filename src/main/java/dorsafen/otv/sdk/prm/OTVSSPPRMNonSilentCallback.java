/*
 * Implements the non-silent PRM callback as JSON over HTTP POST against two endpoints derived from
 * one base URI. Every request wraps the server payload in a JSON challenge object, sends headers
 * merged from JSON defaults and caller-set properties, and parses the reply into a JSONObject.
 * Initialization returns the provisioning secrets plus any pre-delivered entitlements, a key
 * request returns the dcm and dmm of the first entitlement, and pre-delivery returns every
 * entitlement. Progress and failures are recorded on the event timeline, and the two private data
 * fields are plain stored values for the interface's getters.
 */
package dorsafen.otv.sdk.prm;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTVSSPPRMNonSilentCallback implements OTVPRMNonSilentCallback
{
    private static final String TAG = "OTVSSPPRMNonSilentCB";

    private static final String CONTENT_TYPE = "application/json";
    private static final int RESPONSE_OK = 200;
    private static final String CHALLENGE_TYPE = "wbc";
    private static final String EXPECTED_LICENSE_STATUS = "OK";
    private static final String LICENSE_STATUS = "status";
    private static final String LICENSE_ENTITLEMENT = "entitlements";
    private static final String LICENSE_DCM = "dcm";
    private static final String LICENSE_DMM = "dmm";
    private static final String LICENSE_SIGNALING = "signaling";
    private static final String LICENSE_SECRETS = "secrets";
    private static final String ERROR_CODE = "errorCode";

    /**
     * Extra headers added to every request. All access locks on the map itself, so properties can
     * be changed from another thread while a request is being built.
     */
    protected Map<String, String> mKeyRequestProperties;

    private String mPrmInitializationServerUrl;
    private String mPrmKeyRequestServerUrl;
    private String mInitializationClientProtectedPrivateData;
    private String mLicenseRequestClientProtectedPrivateData;

    public OTVSSPPRMNonSilentCallback(String prmServerUri)
    {
        OTVLog.i(TAG, "Enter with server uri: " + prmServerUri);
        // The base is concatenated as is: a base "X" gives "X/initializeDevice?version=1", and a
        // base ending in a slash gives a double slash.
        mPrmInitializationServerUrl = prmServerUri + "/initializeDevice" + "?version=1";
        mPrmKeyRequestServerUrl = prmServerUri + "/createEntitlement" + "?version=1";
        mKeyRequestProperties = new HashMap<>();
        OTVLog.i(TAG, "Leave");
    }

    public void setKeyRequestProperty(String name, String value)
    {
        OTVLog.d(TAG, "Enter");
        synchronized (mKeyRequestProperties)
        {
            // A name already present is overwritten. Because generateHeader copies these after its
            // defaults, setting "Content-Type" or "Accept" here replaces the JSON default.
            mKeyRequestProperties.put(name, value);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearKeyRequestProperty(String name)
    {
        OTVLog.d(TAG, "Enter");
        synchronized (mKeyRequestProperties)
        {
            mKeyRequestProperties.remove(name);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearAllKeyRequestProperties()
    {
        OTVLog.d(TAG, "Enter");
        synchronized (mKeyRequestProperties)
        {
            mKeyRequestProperties.clear();
        }
        OTVLog.d(TAG, "Leave");
    }

    @Override
    public void setInitializationClientProtectedPrivateData(String xInitializationClientProtectedPrivateData)
    {
        OTVLog.i(TAG, "Enter with private data:" + xInitializationClientProtectedPrivateData);
        mInitializationClientProtectedPrivateData = xInitializationClientProtectedPrivateData;
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public String getInitializationClientProtectedPrivateData()
    {
        return mInitializationClientProtectedPrivateData;
    }

    @Override
    public Pair<String, List<Map<String, String>>> executeInitializeRequest ( String deviceID,
                                                  String initializationPayloadForServer ) throws Exception
    {
        OTVLog.i(TAG, "Enter with deviceID = " + deviceID + " payload = " + initializationPayloadForServer);
        String initializationPayload = "";
        List<Map<String, String>> licensesList = null;
        // The payload becomes {"challenge": payload, "challengeType": "wbc"}; if building fails
        // the body is an empty string.
        String payload = buildJsonRequestString(initializationPayloadForServer);

        // Send request to license server
        SimpleHttpRequest simpleHttpRequest = createHttpPostObject(mPrmInitializationServerUrl, generateHeader(), payload.getBytes());
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start",
                                       OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl, null));
        // Blocks until the response arrives, so this must not run on a thread that cannot wait on
        // the network.
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

        // Check status
        if(simpleHttpRequest.getResponseCode() != RESPONSE_OK)
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure",
                                           OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl,
                "Response code: " + simpleHttpRequest.getResponseCode()));
            OTVLog.e(TAG, "Get Http error code: " + simpleHttpRequest.getResponseCode());
            throw new IOException();
        }

        // A null body gives a null object and the method returns ("", null). An empty body gives
        // an empty object, so no secrets are found and the list comes back empty.
        JSONObject responseJson = generateJSObjWithResponse(simpleHttpRequest.getResponseData());
        if (responseJson != null)
        {
            // Response carries secrets, so only its size is logged
            OTVLog.d(TAG, "responseJson fields = " + responseJson.length());

            // Parse response and extract initialisation data
            Map<String, String> responseMap = parseInitializeResponse(responseJson);
            // parseInitializeResponse leaves the map empty when "secrets" is missing, so the
            // payload stays "" and a failure event is logged.
            if(responseMap.containsKey(LICENSE_SECRETS))
            {
                initializationPayload = responseMap.get(LICENSE_SECRETS);
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success",
                                               OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl, null));
            }
            else
            {
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure",
                                               OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl,
                                                                                responseJson.toString()));
                OTVLog.w(TAG, "Get initializationPayload failed");
            }

            // Retrieve pre-delivered license info if present
            licensesList = generateLicensesForPreDelivery(responseJson);

            OTVLog.d(TAG, " Get initializationPayload, length:" + initializationPayload.length());
        }
        else
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure",
                                           OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl,
                                                  "Empty provisioning response"));
        }

        OTVLog.i(TAG, "Leave");
        // The first element is never null, at worst ""; the second is null only when the response
        // body was null.
        return new Pair<>(initializationPayload, licensesList);
    }

    @Override
    public void setLicenseRequestClientProtectedPrivateData( String xLicenseRequestClientProtectedPrivateData )
    {
        OTVLog.i(TAG, "Enter with private data: " + xLicenseRequestClientProtectedPrivateData);
        mLicenseRequestClientProtectedPrivateData = xLicenseRequestClientProtectedPrivateData;
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public String getLicenseRequestClientProtectedPrivateData()
    {
        return mLicenseRequestClientProtectedPrivateData;
    }

    @Override
    public Pair<String, String> executeKeyRequest ( String deviceID, String contentID, String entitlementPayloadForServer )
        throws IOException, JSONException
    {
        OTVLog.i(TAG, "Enter with DeviceID = " + deviceID + " contentID = " + contentID + " Payload = " + entitlementPayloadForServer);
        Pair<String, String> prmLicense = null;
        String payload = buildJsonRequestString(entitlementPayloadForServer);

        // Send request to work-flow server
        SimpleHttpRequest simpleHttpRequest = createHttpPostObject(mPrmKeyRequestServerUrl, generateHeader(), payload.getBytes());
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start",
                                       OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, null));
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

        //check http status
        if(simpleHttpRequest.getResponseCode() != RESPONSE_OK)
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                                           OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl,
                                                  "Response code:" + simpleHttpRequest.getResponseCode()));
            OTVLog.e(TAG, "Get Http error code:"+simpleHttpRequest.getResponseCode());
            throw new IOException();
        }

        JSONObject responseJson = generateJSObjWithResponse(simpleHttpRequest.getResponseData());
        if (responseJson != null)
        {
            //parse response and extract license info
            prmLicense = parseLicenseResponse(responseJson);
            if (prmLicense != null)
            {
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success",
                                               OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, null));
            }
        }
        else
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                                           OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl,
                                                   "Empty key request response"));
        }

        OTVLog.i(TAG, "Leave");
        // Null when the body was null, the status was not "OK" or the JSON could not be parsed.
        return prmLicense;
    }

    @Override
    public List<Map<String, String>> executePredeliveryKeyRequest(String deviceID, String contentID,
                                                                  String predeliveryPayloadForServer)
        throws IOException, JSONException
    {
        OTVLog.i(TAG, "Enter with DeviceID= " + deviceID +  " contentID = " + contentID  +" Payload = " + predeliveryPayloadForServer);
        List<Map<String, String>> prmLicensesList = null;
        String payload = buildJsonRequestString(predeliveryPayloadForServer);

        // Send request to work-flow server
        SimpleHttpRequest simpleHttpRequest = createHttpPostObject(mPrmInitializationServerUrl, generateHeader(), payload.getBytes());
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

        //check http status
        if(simpleHttpRequest.getResponseCode() != RESPONSE_OK)
        {
            OTVLog.e(TAG, "Get Http response error code:"+simpleHttpRequest.getResponseCode());
            throw new IOException("Response code: " + simpleHttpRequest.getResponseCode());
        }

        JSONObject responseJson = generateJSObjWithResponse(simpleHttpRequest.getResponseData());

        // A null body skips this block and returns null without throwing; an object with no
        // entitlements throws, with the whole response text as the message.
        if (responseJson != null)
        {
            //parse response and extract license info
            prmLicensesList = generateLicensesForPreDelivery( responseJson );

            // Throw exception if not licenses given
            if (prmLicensesList.isEmpty())
            {
                OTVLog.w(TAG, "Didn't get predelivery licences: " + responseJson.toString());
                throw new IOException("Didn't get predelivery licences: " + responseJson.toString());
            }
        }

        OTVLog.i(TAG, "Leave with " + prmLicensesList + " predelivery licences");
        return prmLicensesList;
    }

    private Map<String, String> parseInitializeResponse(JSONObject responseJson)
    {
        Map<String,String> initInfo = new HashMap<>();
        String secrets;
        try
        {
            // getString throws when the key is missing, which leaves the map empty; callers test
            // containsKey rather than null.
            secrets = responseJson.getString(LICENSE_SECRETS);
            initInfo.put(LICENSE_SECRETS, secrets);
        }
        catch (JSONException e)
        {
            OTVLog.e(TAG, "Error: " + e.getMessage());
        }
        return initInfo;
    }

    private Pair<String, String> parseLicenseResponse(JSONObject responseJson)
    {
        Pair<String, String> prmLicense = null;
        try
        {
            // Retrieve and test status
            String statusTag = responseJson.getString(LICENSE_STATUS);

            OTVLog.d(TAG, LICENSE_STATUS + " " + statusTag);

            // The match is exact and case-sensitive, so "ok" is treated as a failure.
            if (statusTag.equals(EXPECTED_LICENSE_STATUS))
            {
                // Read entitlement list and limit to first record
                String entitlements = responseJson.getString(LICENSE_ENTITLEMENT);
                JSONArray entitlementsJsonArray = new JSONArray(entitlements);
                // Only the first entitlement is used. An empty array makes getJSONObject(0) throw,
                // which the catch below turns into a null result.
                JSONObject entitlementJsonObject = entitlementsJsonArray.getJSONObject(0);

                if (entitlementJsonObject != null)
                {
                    String dcm = entitlementJsonObject.getString(LICENSE_DCM);
                    String dmm = entitlementJsonObject.getString(LICENSE_DMM);

                    OTVLog.d(TAG, LICENSE_DCM + " = " + dcm + " " + LICENSE_DMM + " = " + dmm);

                    prmLicense = new Pair<>(dcm, dmm);
                }
                else
                {
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                                                   OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl,
                                                           "No entitlement object"));
                }
            }
            else
            {
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                                               OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl,
                                                       responseJson.toString()));
            }
        }
        catch (JSONException e)
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                                           OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl,
                                                   "License parsing error: " + e.getMessage()));
            OTVLog.e(TAG, "Error parsing license info from Json response: " + e.getMessage());
        }
        return prmLicense;
    }

    private Map<String, String> generateHeader()
    {
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", CONTENT_TYPE);
        requestProperties.put("Accept", CONTENT_TYPE);
        // Copied under the lock so the map sent with the request cannot change while it is being
        // sent.
        synchronized (mKeyRequestProperties)
        {
            requestProperties.putAll(mKeyRequestProperties);
        }
        return requestProperties;
    }

    private JSONObject generateJSObjWithResponse(byte[] response) throws JSONException
    {
        JSONObject responseJson = null;

        if (response != null)
        {
            // Decoded with the platform default charset.
            String responseStr = new String(response);
            OTVLog.d(TAG, "response length = " + response.length);
            responseJson = createJSONObject(responseStr);
        }

        return responseJson;
    }

    /**
     * Protected so a subclass can substitute the HTTP request, for example to return canned
     * responses.
     */
    protected SimpleHttpRequest createHttpPostObject( String requestUrl, Map<String,String> headers, byte[] requestData )
    {
        return new SimpleHttpRequest(requestUrl, headers, requestData);
    }

    protected JSONObject createJSONObject( String content ) throws JSONException
    {
        // An empty string yields an empty object instead of the JSONException the constructor
        // would throw.
        return content.isEmpty() ? new JSONObject() : new JSONObject(content);
    }

    private String buildJsonRequestString(String payload)
    {
        String requestStr = "";

        try
        {
            JSONObject jsonRequest = createJSONObject("");
            jsonRequest.put("challenge", payload);
            jsonRequest.put("challengeType", CHALLENGE_TYPE);
            requestStr = jsonRequest.toString();

            OTVLog.d(TAG, "request content: " + requestStr);

        }
        catch (JSONException e)
        {
            OTVLog.e(TAG, "Error whilst building json request: " + e.getMessage());
        }

        return requestStr;
    }

    /**
     * Never returns null: a missing "entitlements" key or a parse failure gives an empty or
     * partial list. Each entry must have dcm, dmm and signaling. With three entries where the
     * second lacks signaling, the exception stops the loop and only the first entry is returned.
     */
    private List<Map<String, String>> generateLicensesForPreDelivery(JSONObject responseJson)
    {
        OTVLog.d(TAG,"Import license for pre delivery");
        OTVLog.d(TAG, "Import JSON fields: " + responseJson.length());
        OTVLog.d(TAG, "Client private data: " + getLicenseRequestClientProtectedPrivateData());

        List<Map<String, String>> licensesList  = new ArrayList<>();

        // Extract DCM, DMM, signaling
        try
        {
            if (responseJson.has(LICENSE_ENTITLEMENT))
            {
                String entitlements = responseJson.getString(LICENSE_ENTITLEMENT);
                JSONArray entitlementsJsonArray = new JSONArray(entitlements);

                for (int i = 0; i < entitlementsJsonArray.length(); i++)
                {
                    JSONObject entitlementsJson = entitlementsJsonArray.getJSONObject(i);
                    Map<String, String> licenseInfo = new HashMap<>();
                    licenseInfo.put(LICENSE_DCM, entitlementsJson.getString(LICENSE_DCM));
                    licenseInfo.put(LICENSE_DMM, entitlementsJson.getString(LICENSE_DMM));
                    licenseInfo.put(LICENSE_SIGNALING, entitlementsJson.getString(LICENSE_SIGNALING));
                    licensesList.add(licenseInfo);
                }
            }
            else
            {
                // No license: check request status
                if(responseJson.has(LICENSE_STATUS))
                {
                    OTVLog.w(TAG, "status:" + responseJson.getString(LICENSE_STATUS));
                }

                if(responseJson.has(ERROR_CODE))
                {
                    OTVLog.w(TAG,"error code:"+ responseJson.getString(ERROR_CODE));
                }
            }
        }
        catch (JSONException e)
        {
            OTVLog.e(TAG, "Got Exception when parsing response: " + e.getMessage());
        }

        OTVLog.d(TAG, "import license" + licensesList.toString());

        return licensesList;
    }
}
