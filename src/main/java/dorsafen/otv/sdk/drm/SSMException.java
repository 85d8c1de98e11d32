package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * Thrown when an SSM request fails. The error type tells the request (-1352 setup, -1353 renew,
 * -1354 teardown), the error code is the one the SSM server sent, or 0 when there is none.
 */
public class SSMException extends IOException {

    public final int mErrorType;
    public final int mErrorCode;

    public SSMException(String message, int errorType, int errorCode) {
        super(message);
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    /**
     * @return the message, error type and error code as text for the log
     */
    public String printException() {
        return "SSMException: " + getMessage() + ", error type = " + mErrorType
                + ", error code = " + mErrorCode;
    }
}
