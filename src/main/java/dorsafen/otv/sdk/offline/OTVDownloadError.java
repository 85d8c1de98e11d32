package dorsafen.otv.sdk.offline;

/**
 * This class encapsulates the error type and error code for offline downloading
 */
public class OTVDownloadError {

    /**
     * Success Error Code
     */
    public static final int ERROR_NONE = 0;

    /**
     * Unknown Error Code
     */
    public static final int ERROR_UNKNOWN = -10000;

    /**
     * Network Error Code and sub code
     */
    public static final int ERROR_NETWORK = -1000;

    /**
     * Http 403 Forbidden Error Code
     */
    public static final int ERROR_NETWORK_HTTP_403 = -1001;

    /**
     * Http 404 Address Not Found Error Code
     */
    public static final int ERROR_NETWORK_HTTP_404 = -1002;

    /**
     * Network Unreachable Error Code
     */
    public static final int ERROR_NETWORK_HTTP_UNREACHABLE = -1003;

    /**
     * Setup Error Code and sub code
     */
    public static final int ERROR_SETUP = -2000;

    /**
     * Insufficient Disk Space Error Code
     */
    public static final int ERROR_INSUFFICIENT_DISK_SPACE = -2001;

    /**
     * Insufficient Permission Error Code
     */
    public static final int ERROR_MISSING_PERMISSION = -2002;

    /**
     * DRM License Error Code and sub code
     */
    public static final int ERROR_LICENSE = -3000;

    /**
     * Fetch License Failure Error Code
     */
    public static final int ERROR_FETCH_LICENSE_FAILURE = -3001;

    /**
     * Store License Failure Error Code
     */
    public static final int ERROR_STORE_LICENSE_FAILURE = -3002;

    /**
     * Content Error Code and sub code
     */
    public static final int ERROR_CONTENT = -4000;

    /**
     * Sub code of ERROR_CONTENT for a manifest that could not be parsed.
     */
    public static final int ERROR_MISFORMATTED_MANIFEST = -4001;

    /**
     * Sub code of ERROR_CONTENT for a manifest whose format is not supported.
     */
    public static final int ERROR_UNSUPPORTED_MANIFEST = -4002;


    /**
     * Storage Error Code and sub code
     */
    public static final int ERROR_STORAGE_ACCESS = -5000;

    /**
     * Path in use Error Code
     */
    public static final int ERROR_PATH_IN_USE = -5001;

    /**
     * @return high-level error type as defined by ERROR_*;
     * *0* (ERROR_NONE) if there is no error.
     */
    public int what() { return mWhat; }

    /**
     * @return a more specific code related to a specific ERROR_* ;
     * *0* if there is no error.
     */
    public int extra() { return mExtra; }

    /*
     * The error code
     */
    private int mWhat;

    /*
     * The error detail code
     */
    private int mExtra;


    /**
     * Package-private, so only this package creates errors. getError builds one from the item's
     * stored what/extra pair. Categories are multiples of -1000 and sub codes add -1, -2 and so on
     * to their category.
     */
    OTVDownloadError(int xWhat, int xExtra) {
        this.mWhat = xWhat;
        this.mExtra = xExtra;
    }

    /**
     * Copies both codes; the two objects share nothing afterwards.
     */
    OTVDownloadError(OTVDownloadError xError) {
        this.mWhat = xError.mWhat;
        this.mExtra = xError.mExtra;
    }
}
