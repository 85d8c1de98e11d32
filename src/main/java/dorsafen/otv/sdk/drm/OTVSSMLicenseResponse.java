package dorsafen.otv.sdk.drm;

/**
 * The license an OTVCustomerSSMCallback gets for a key request.
 */
public class OTVSSMLicenseResponse {

    private final byte[] mLicense;

    /**
     * @param license the license bytes to hand to the DRM, or null when there is none
     */
    public OTVSSMLicenseResponse(byte[] license) {
        mLicense = license;
    }

    public byte[] getLicense() {
        return mLicense;
    }
}
