package dorsafen.otv.sdk.statistics;

/**
 * Told of changes to the network statistics.
 */
public interface OTVNetworkStatisticsListener {
    void availableBitratesChanged(int[] newAvailableBitrates);

    void selectedBitrateChanged(int newSelectedBitrate);

    void urlChanged(String newUrl, String newFinalUrl);

    void errorChanged(int errorCode, String errorMessage);

    void httpProcessingEnded(HTTPProcessing httpProcessing);
}
