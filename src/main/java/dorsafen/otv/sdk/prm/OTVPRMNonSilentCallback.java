package dorsafen.otv.sdk.prm;

import android.util.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Non silent callbacks of the PRM: OTVPRMManager calls them on its handler thread to reach the
 * servers for device initialization and for licenses.
 */
public interface OTVPRMNonSilentCallback {

    /**
     * Set the client protected private data sent with the initialization request.
     * @param xInitializationClientProtectedPrivateData the private data
     */
    void setInitializationClientProtectedPrivateData(String xInitializationClientProtectedPrivateData);

    /**
     * @return the client protected private data for the initialization request
     */
    String getInitializationClientProtectedPrivateData();

    /**
     * Execute the device initialization request.
     * @param deviceID the device ID
     * @param initializationPayloadForServer the payload PAK made for the server
     * @return the initialization payload for PAK ("" when there is none) and the licenses
     *     delivered with it, one map of "dcm", "dmm" and "signaling" per license
     * @throws Exception if the request fails
     */
    Pair<String, List<Map<String, String>>> executeInitializeRequest(String deviceID,
                                                                     String initializationPayloadForServer) throws Exception;

    /**
     * Set the client protected private data sent with license requests.
     * @param xLicenseRequestClientProtectedPrivateData the private data
     */
    void setLicenseRequestClientProtectedPrivateData(String xLicenseRequestClientProtectedPrivateData);

    /**
     * @return the client protected private data for license requests
     */
    String getLicenseRequestClientProtectedPrivateData();

    /**
     * Execute a license request for a content.
     * @param deviceID the device ID
     * @param contentID the content ID
     * @param entitlementPayloadForServer the payload PAK made for the server
     * @return the DCM and DMM of the entitlement, or null when there is none
     * @throws IOException if the request fails
     * @throws JSONException if the request cannot be built
     */
    Pair<String, String> executeKeyRequest(String deviceID, String contentID, String entitlementPayloadForServer)
        throws IOException, JSONException;

    /**
     * Execute a pre-delivery license request for a content.
     * @param deviceID the device ID
     * @param contentID the content ID
     * @param predeliveryPayloadForServer the payload PAK made for the server
     * @return the licenses, one map of "dcm", "dmm" and "signaling" per license
     * @throws IOException if the request fails or gives no license
     * @throws JSONException if the response cannot be parsed
     */
    List<Map<String, String>> executePredeliveryKeyRequest(String deviceID, String contentID,
                                                           String predeliveryPayloadForServer)
        throws IOException, JSONException;
}
