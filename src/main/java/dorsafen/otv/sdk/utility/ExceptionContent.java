package dorsafen.otv.sdk.utility;

/**
 * What Utils.parseException found in an exception: its type (see Utils), a code (the HTTP status
 * for type 1) and a message.
 */
public class ExceptionContent {
    private final int mType;
    private final int mCode;
    private final String mMessage;

    public ExceptionContent(int type, int code, String message) {
        mType = type;
        mCode = code;
        mMessage = message;
    }

    public int getType() {
        return mType;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
