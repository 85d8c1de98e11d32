package dorsafen.otv.sdk.prm;

/**
 * Listens to the PRM session events of OTVPRMManager. Called on its handler thread.
 */
public interface OTVPRMSessionEventListener {

    /**
     * Access to a session was granted.
     */
    void onPrmKeysLoadedSuccess();

    /**
     * A license request failed or a session was denied access.
     * @param exception carries the error code: 1 key request failure, 2 invalid entitlement,
     *     3 expired license
     */
    void onPrmKeysLoadedFail(OTVPRMException exception);
}
