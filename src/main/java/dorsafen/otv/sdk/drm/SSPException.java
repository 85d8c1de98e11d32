package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * Thrown when the SSP license server answers with an error; carries the server's error code.
 */
public class SSPException extends IOException {

    private final int mErrorCode;

    public SSPException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
