package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * Thrown when the device provisioning request fails.
 */
public class ProvisionException extends IOException {

    public ProvisionException(String message) {
        super(message);
    }
}
