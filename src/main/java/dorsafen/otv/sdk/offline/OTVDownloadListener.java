package dorsafen.otv.sdk.offline;

/**
 * Listener for the events of offline downloads of type {@link OTVDownloadItem}
 */
public interface OTVDownloadListener {

    /**
     * Called when a download has been added
     *
     * @param xDownloadItem the added download
     */
    void onDownloadAdded(OTVDownloadItem xDownloadItem);

    /**
     * Called when the state of a download changes
     *
     * @param xDownloadItem the download
     * @param state the new state of the download
     */
    void onDownloadStateChange(OTVDownloadItem xDownloadItem, OTVDownloadState state);

    /**
     * Called when the progress of a download is updated
     *
     * @param xDownloadItem the download
     * @param progress the current download progress
     */
    void onDownloadProgress(OTVDownloadItem xDownloadItem, float progress);

    /**
     * Called when a download has been removed
     *
     * @param xDownloadUUID the uuid of the removed download
     */
    void onDownloadRemoved(String xDownloadUUID);
}
