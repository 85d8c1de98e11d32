package dorsafen.otv.sdk.offline;

/**
 * This enum is used to indicate state of an offline download of type {@link OTVDownloadItem}
 */
public enum OTVDownloadState {

    /**
     * @hide
     */
    STATE_PREPARING(0),

    /**
     * @hide
     */
    STATE_PREPARED(1),

    /**
     * Downloading in progress
     */
    STATE_RUNNING(2),

    /**
     * Download Paused
     */
    STATE_PAUSED(3),

    /**
     * Download Successful
     */
    STATE_SUCCESSFUL(100),

    /**
     * Download failed
     */
    STATE_FAILED(200);

    /**
     * This number, not the ordinal, is what OTVDownloadItem writes to a Parcel. Renumbering a
     * constant changes how stored values map back.
     */
    private final int mValue;

    OTVDownloadState(int xValue) {
        this.mValue = xValue;
    }

    public int getValue() { return  this.mValue; }

    /**
     * Linear search over all constants; returns null when no constant has the given value.
     */
    public static OTVDownloadState fromValue(int xValue) {
        for (OTVDownloadState item : values()) {
            if (item.getValue() == xValue) {
                return item;
            }
        }

        return null;
    }
}
