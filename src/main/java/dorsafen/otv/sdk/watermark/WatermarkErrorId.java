package dorsafen.otv.sdk.watermark;

/** Watermark error enumeration values. */
public enum WatermarkErrorId {
    /** No error is reported. */
    NO_ERROR(0),

    /** The token cannot be found in the server. This token is invalid.
     * @deprecated Errors from QuickMarksView common to pull and push mode are now defined in the structure QMErrorId.
     * 			   Use fromValue(int) to have values of new common errors.
     * 			   Use BASE_INDEX_VERSION_2 constant as start index to get their respective values. */
    @Deprecated INVALID_TOKEN(1),
    /**
     * The URL is invalid. Unable to set the given URL. It may not be well entered.
     * @deprecated Errors from QuickMarksView common to pull and push mode are now defined in the structure QMErrorId.
     * 			   Use fromValue(int) to have values of new common errors.
     * 			   Use BASE_INDEX_VERSION_2 constant as start index to get their respective values. */
    @Deprecated
    INVALID_URL(2),
    /**
     * This URL cannot be found in the server. The server is unable to be contacted.
     * @deprecated Errors from QuickMarksView common to pull and push mode are now defined in the structure QMErrorId.
     * 			   Use fromValue(int) to have values of new common errors.
     * 			   Use BASE_INDEX_VERSION_2 constant as start index to get their respective values. */
    @Deprecated
    CANNOT_CONTACT_SERVER(3),
    /**
     * The server is reachable, but does not respond properly.
     * @deprecated Errors from QuickMarksView common to pull and push mode are now defined in the structure QMErrorId.
     * 			   Use fromValue(int) to have values of new common errors.
     * 			   Use BASE_INDEX_VERSION_2 constant as start index to get their respective values. */
    @Deprecated
    INVALID_SERVER_ANSWER(4),

    /** A connection to the server cannot be established because:
     * <ul>
     * <li>The connection is disrupted and TCP socket is closed for remote server</li>
     * <li>There is no route to an Internet access</li>
     * <li>Connection was established but server did not send an http response</li>
     * <li>Authentication process has failed (username and/or password were invalid)</li>
     * </ul>
     * Exception message should contain the exact error detected from HttpClient.
     * */
    CANNOT_CONNECT(5),

    /** An connection to the server cannot be established because of a DNS failure. This means HttpClient has not been able to retrieve an IP address from the URL passed to WM constructor with no DNS servers available set and no provided resolver */
    CANNOT_FIND_HOST(6),

    /** An connection to the server cannot be established because the server trust is not accepted. This is usually the case for dev, when used server certificate is self-signed */
    CERTIFICATE_ERROR(7),

    /** HttpClient is in error state.
     * <ul>
     * <li>No NetworkFactory was instanciated</li>
     * <li>We can't create a SSL context used by HttpClient NetworkChannelFactory</li>
     * <li>NetworkFactory can't create a valid HttpRequest because the specified URI has a wrong syntax</li>
     * </ul>
     * Thus, an exception message contains the error detected from HttpClient / NetworkFactory. */
    NETWORK_ERROR(8),

    /** At least a HTTP 400 response code has been returned from the server */
    HTTP_CLT_BAD_REQUEST(9),
    /** At least a HTTP 401 response code has been returned from the server */
    HTTP_CLT_UNAUTHORIZED(10),
    /** At least a HTTP 403 response code has been returned from the server */
    HTTP_CLT_FORBIDDEN(11),
    /** At least one other HTTP error occurred. @see #HTTP_CLT_BAD_REQUEST, #HTTP_CLT_UNAUTHORIZED and #HTTP_CLT_FORBIDDEN for other code responses*/
    HTTP_OTHER_ERRORS(12),
    /** A request to the server has timed out. The request may also have failed for some other reason */
    SERVER_TIMEOUT(13),
    /** The server is reachable, but serves an invalid response. We cannot validate the format of the blob string */
    INVALID_SERVER_RESPONSE(14),

    /** A pull mode QuickMark is not created with an incorrect blob. This error is the same as INVALID_SERVER_RESPONSE. It is raised when QuickMark SDK is unable to find a mandatory field in the JSON object returned by the server. In this case, we can't initialize the SDK*/
    PULL_MODE_INVALID_BLOB(15),
    /**
     * These values are set directly by Watermark.setBlob, not derived from a QMErrorId ordinal.
     * Values 16 to 19 have no constant.
     */
    UPDATE_BLOB_NOT_IN_PUSH_MODE(20),
    PUSH_MODE_INVALID_BLOB(21);

    private final int mValue;

    WatermarkErrorId(int value) {
        mValue = value;
    }

    /**
     * The value is a fixed code independent of declaration order. For example,
     * UPDATE_BLOB_NOT_IN_PUSH_MODE has ordinal 16 but value 20.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * This is a linear scan over all constants. Values with no constant, such as 16 to 19,
     * negatives or anything above 21, return null rather than throwing. The ordinal offset used
     * for QuickMark errors can therefore yield null.
     */
    public static WatermarkErrorId fromValue(int value) {
        for(WatermarkErrorId enumValue : WatermarkErrorId.values()) {
            if(enumValue.getValue() == value) {
                return enumValue;
            }
        }
        // Callers receive null when nothing matches and must handle it.
        return null;
    }

    /* Start integer value to get values of errors common to pull & push mode.
     * 0 to 4 values are taken by older errors and are considered as deprecated.
     * 5 to 14 values are taken by errors common to pull & push mode.
     * Higher values are taken by errors specific to push mode */
    static final int BASE_INDEX_VERSION_2 = 5;
};
