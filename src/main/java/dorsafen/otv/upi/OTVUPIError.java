/*
 * Carries one player error as a UPI code plus a native what/extra/message triple. The values are
 * set once through the constructor and read back through getters or toString. The code and the
 * native values are stored unchanged, so nothing here maps native values onto codes; the caller
 * picks the code. OTVUPIEventListener.onError logs the text produced by toString.
 */
package dorsafen.otv.upi;

/**
 * Pairs a UPI error code from the constants below with the native values in Details. Codes are
 * grouped by thousands, so code / 1000 gives the category: 5004 / 1000 = 5 is DRM. ERROR_UNKNOWN
 * (1000) is the exception and shares leading digit 1 with the source group. The constants are
 * package-private, so callers outside dorsafen.otv.upi can only compare getCode() against literal
 * values.
 */
public class OTVUPIError
{
    private static final String TAG = "OTVUPIError";
    /**
     * Stored exactly as passed. The constructor does not check it against the constants below, so
     * any int is accepted.
     */
    private final int mCode;
    /**
     * Created in the constructor and never reassigned, so it is never null.
     */
    private final Details mDetails;

    //"Unknown"
    static final int ERROR_UNKNOWN                                                                           = 1000;

    //"source"
    static final int ERROR_SOURCE_NOT_SUPPORTED                                                              = 1001;
    static final int ERROR_SOURCE_NOT_FOUND                                                                  = 1002;
    static final int ERROR_SOURCE_MANIFEST_ERROR                                                             = 1003;

    //"media"
    static final int ERROR_MEDIA_DEMUX_DECODE_ERROR                                                          = 2001;
    static final int ERROR_MEDIA_SUBTITLES_PARSING                                                           = 2002;
    static final int ERROR_MEDIA_INVALID_VOLUME_LEVEL                                                        = 2003;
    static final int ERROR_MEDIA_NO_TEXT_TRACK_AVAILABLE                                                     = 2004;
    static final int ERROR_MEDIA_INVALID_STREAM_FORMAT                                                       = 2005;

    /**
     * Catch-all for media. Placing it at 2100 keeps it in category 2 under code / 1000, while 2001
     * to 2099 stay free for specific media codes.
     */
    static final int ERROR_MEDIA_UNKNOWN                                                                     = 2100;
    
    //"network"
    static final int ERROR_NETWORK_NO_CONNECTION                                                             = 3001;
    static final int ERROR_NETWORK_RESPONSE_TIMEOUT                                                          = 3002;
    static final int ERROR_NETWORK_HTTP_ERROR                                                                = 3003;

    //"OfflineContent"
    static final int ERROR_OFFLINECONTENT_NOT_FOUND                                                          = 4001;
    static final int ERROR_OFFLINECONTENT_INVALID_LICENSE                                                    = 4002;

    //"drm"
    static final int ERROR_DRM_PROVISIONING                                                                  = 5001;
    static final int ERROR_DRM_TYPE_NOT_SUPPORTED                                                            = 5002;
    static final int ERROR_DRM_INSTANCE_CREATION_FAILURE                                                     = 5003;
    static final int ERROR_DRM_LICENSE_EXPIRED                                                               = 5004;
    static final int ERROR_DRM_LICENSE_DATA_ERROR                                                            = 5005;
    static final int ERROR_DRM_LICENSE_REQUEST_TIMEOUT                                                       = 5006;
    static final int ERROR_DRM_LICENSE_RESPONSE                                                              = 5007;
    static final int ERROR_DRM_CONTENT_DECRYPTION                                                           = 5008;
    static final int ERROR_DRM_MANAGEMENT_NON_SPECIFIED                                                      = 5009;
    /**
     * The DRM management codes jump to 5020; 5020 / 1000 is still 5, so they stay in the DRM
     * category.
     */
    static final int ERROR_DRM_MANAGEMENT_SSP                                                                = 5020;
    static final int ERROR_DRM_MANAGEMENT_CONNECT                                                            = 5021;

    //"Sync session manager"
    static final int ERROR_SSM_SETUP                                                                         = 6001;
    static final int ERROR_SSM_TEARDOWN                                                                      = 6002;
    static final int ERROR_SSM_HEARTBEAT                                                                     = 6003;

    // "Player"
    static final int ERROR_PLAYER_NON_SPECIFIC                                                               = 7001;
    static final int ERROR_PLAYER_INVALID_PROGRESS_UPDATE_INTERVAL                                           = 7002;
    static final int ERROR_PLAYER_INVALID_TEXT_TRACK_INDEX                                                   = 7003;
    static final int ERROR_PLAYER_SEEK_OUT_OF_BOUND                                                          = 7004;
    
    /**
     * 7010 / 1000 = 7 keeps it in the player category despite the gap after 7004.
     */
    static final int ERROR_PLAYER_RN_INTERNAL_ERROR                                                          = 7010;

    //"BroadcastChannel"
    static final int ERROR_BROADCAST_CHANNEL_NOT_SUPPORTED                                                   = 8001;
    static final int ERROR_BROADCAST_CHANNEL_NO_SIGNAL                                                       = 8002;
    static final int ERROR_BROADCAST_CHANNEL_TUNER_LOCKED_ELSEWHERE                                          = 8003;
    static final int ERROR_BROADCAST_CHANNEL_PARENTAL_LOCK                                                   = 8004;
    static final int ERROR_BROADCAST_CHANNEL_KEY_MODULE_MISSING                                              = 8005;
    static final int ERROR_BROADCAST_CHANNEL_UNKNOWN_TRIPLET                                                 = 8006;
    static final int ERROR_BROADCAST_CHANNEL_SWITCH_INTERRUPTED                                              = 8007;
    static final int ERROR_BROADCAST_CHANNEL_RECORDING_BLOCKED_SWITCH                                        = 8008;
    static final int ERROR_BROADCAST_CHANNEL_UNRESOLVED_URI                                                  = 8009;
    static final int ERROR_BROADCAST_CHANNEL_INSUFFICIENT_BANDWIDTH                                          = 8010;
    static final int ERROR_BROADCAST_CHANNEL_NO_LIST_FOR_NEXT_PREVIOUS                                       = 8011;
    static final int ERROR_BROADCAST_CHANNEL_INSUFFICIENT_RESOURCES                                          = 8012;
    static final int ERROR_BROADCAST_CHANNEL_NOT_FOUND_IN_TRANSPORT_STREAM                                   = 8013;
    static final int ERROR_BROADCAST_CHANNEL_LIST_IS_NULL                                                    = 8014;
    static final int ERROR_BROADCAST_CHANNEL_OBJECT_IS_NULL                                                  = 8015;
    static final int ERROR_BROADCAST_CHANNEL_INVALID_BCAST_URL                                               = 8016;
    static final int ERROR_BROADCAST_CHANNEL_OIPF_NOT_SUPPORTED                                              = 8017;
    static final int ERROR_BROADCAST_CHANNEL_VIDEO_OBJECT_CREATION_FAILED                                    = 8018;
    static final int ERROR_BROADCAST_CHANNEL_CONFIGURATION_OBJECT_CREATION_FAILED                            = 8019;


    /**
     * Catch-all for broadcast channel errors; 8100 / 1000 = 8.
     */
    static final int ERROR_BROADCAST_CHANNEL_UNIDENTIFIED                                                    = 8100;

    /**
     * Builds the Details from what, extra and msg in the same step, so an error and its native
     * values are always created together. msg may be null and then prints as null in toString.
     */
    public OTVUPIError(int code, int what, int extra, String msg)
    {
        this.mCode = code;
        this.mDetails = new Details(what, extra, msg);
    }

    public int getCode()
    {
        return this.mCode;
    }

    /**
     * Returns the same Details instance on every call. It cannot be altered through that
     * reference, since its fields are final and it has no setters.
     */
    public Details getDetails()
    {
        return this.mDetails;
    }

    /**
     * Concatenates the code with a JSON-shaped block of the native values. Platform is fixed text,
     * and Message is inserted as is, without quotes. Example: code 5004, what 1, extra -2, msg
     * timeout gives UPI Error Code :5004 NativeError :{ "Platform":"Android", "details": { "What":
     * 1, "Extra": -2, "Message": timeout}}.
     */
    public String toString()
    {
        return "UPI Error Code :" + this.mCode + " NativeError :{ \"Platform\":\"Android\", \"details\": { \"What\": " + this.mDetails.getWhat() + ", \"Extra\": " + this.mDetails.getExtra() + ", \"Message\": " + this.mDetails.getMessage() + "}}";
    }

    /**
     * Immutable. The constructor is package-private, so only code in dorsafen.otv.upi creates
     * Details.
     */
    public static class Details
    {
        /**
         * what and extra are two native ints carried as given; their meaning comes from the code
         * that creates the error, not from this class.
         */
        private final int mWhat;
        private final int mExtra;
        private final String mMessage;

        Details(int what, int extra, String msg)
        {
            this.mWhat = what;
            this.mExtra = extra;
            this.mMessage = msg;
        }

        public int getWhat()
        {
            return this.mWhat;
        }

        public int getExtra()
        {
            return this.mExtra;
        }

        public String getMessage()
        {
            return this.mMessage;
        }
    }
}
