package dorsafen.otv.sdk.prm;

/**
 * Tells the app when PAK is ready, or when it failed. Called on the OTVPRMManager handler thread.
 */
public interface OTVPAKReadyListener {

    /**
     * PAK reached the READY state.
     */
    void onReady();

    /**
     * PAK reached a fatal state, or an initialization or pre-delivery request failed.
     */
    void onError();
}
