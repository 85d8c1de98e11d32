/*
 * Integer error codes that the thumbnail parser passes to the listener's error callback, with a
 * helper giving each a short readable label.
 */
package dorsafen.otv.sdk.thumbnail;

public final class OTVThumbnailError {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_IO = 1;
    public static final int ERROR_DATA_PARSING = 2;
    public static final int ERROR_MEMORY = 3;

    private OTVThumbnailError() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * ERROR_UNKNOWN and any unlisted value fall through to "unknown".
     */
    public static String getErrorString(int xError) {
        switch (xError) {
            case ERROR_IO:
                return "IO error";
            case ERROR_DATA_PARSING:
                return "Data parsing";
            case ERROR_MEMORY:
                return "Out of memory";
            default:
                break;
        }
        return "unknown";
    }
}
