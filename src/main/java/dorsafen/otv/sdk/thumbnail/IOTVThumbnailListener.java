package dorsafen.otv.sdk.thumbnail;

/**
 * Receives the progress of thumbnail preparation for a DASH stream.
 */
public interface IOTVThumbnailListener {
    /**
     * The manifest has no thumbnail representation.
     */
    void noThumbnails();

    /**
     * Thumbnails were found and are being downloaded.
     */
    void preparing();

    /**
     * The thumbnails are ready in xView.
     */
    void prepared(OTVThumbnailView xView);

    /**
     * Preparation failed; xReason is one of the OTVThumbnailError codes.
     */
    void error(int xReason);
}
