package dorsafen.otv.sdk;

/**
 * What an OTV player offers beyond MediaController.MediaPlayerControl.
 */
public interface OTVPlayerInterface {
    int getSourceTimeout();

    void setSourceTimeout(int timeOutMilliseconds);

    void setMaxBandwidth(int bitsPerSecond);
}
