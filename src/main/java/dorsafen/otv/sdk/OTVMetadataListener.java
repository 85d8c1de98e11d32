package dorsafen.otv.sdk;

/**
 * Told of the manifest of the stream being played, e.g. the MPD text of a DASH stream.
 */
public interface OTVMetadataListener {
    void onMetadataChanged(String rawManifest);
}
