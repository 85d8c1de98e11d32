package dorsafen.otv.sdk.thumbnail;

/**
 * A single thumbnail: the time it stands for and its encoded (JPEG) image.
 */
public class OTVThumbnail {
    /**
     * The time associated with the thumbnail in milliseconds
     */
    public final long startTime;
    /**
     * The encoded image of the thumbnail
     */
    public final byte[] imageData;

    OTVThumbnail(long xStartTime, byte[] xImageData) {
        startTime = xStartTime;
        imageData = xImageData;
    }
}
