package dorsafen.otv.sdk.statistics;

/**
 * The aggregated size in bytes of the HTTP payload received.
 */
public class HTTPTransfer {
    private int mPayloadSize;

    public int getPayloadSize() {
        return mPayloadSize;
    }

    public void setPayloadSize(int xPayloadSize) {
        mPayloadSize = xPayloadSize;
    }
}
