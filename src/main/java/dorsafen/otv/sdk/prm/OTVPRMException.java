package dorsafen.otv.sdk.prm;

/**
 * PRM failure given to OTVPRMSessionEventListener.onPrmKeysLoadedFail. Error codes: 1 the key
 * request failed or returned nothing, 2 invalid entitlement, 3 expired license.
 */
public class OTVPRMException extends Exception {

    private final int mErrorCode;

    public OTVPRMException(int errorCode) {
        super("PRM error code: " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
