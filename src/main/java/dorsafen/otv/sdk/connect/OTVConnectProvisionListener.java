package dorsafen.otv.sdk.connect;

/**
 * Tells the app how a provisioning request of OTVConnectManager ended. Called on the manager's
 * handler thread.
 */
public interface OTVConnectProvisionListener {

    /**
     * The DRM accepted the provision response.
     */
    void onProvisionCompleted();

    /**
     * The provisioning failed.
     * @param e the failure, e.g. a DeniedByServerException when the server denied the request
     */
    void onProvisionError(Exception e);
}
