package dorsafen.otv.sdk.connect;

/**
 * Tells the app how a pre-delivery license fetch of OTVConnectLicensePreDelivery ended. Called on
 * the pre-delivery handler thread.
 */
public interface OTVConnectLicensePreDeliveryListener {

    /**
     * The licenses were fetched and accepted by the DRM.
     * @param numLicense the number of licenses in the response
     */
    void onSuccess(int numLicense);

    /**
     * The fetch failed.
     * @param errorType -3000 for a DRM or generic failure, -3100 for an SSP error
     * @param errorCode the detail code, e.g. -3004 not provisioned, or the SSP error code
     */
    void onFailure(int errorType, int errorCode);
}
