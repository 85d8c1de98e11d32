package dorsafen.otv.sdk.harmonicthumbnails;

import java.util.List;

/**
 * The result of one parse of a Harmonic thumbnail index.
 */
public class HarmonicThumbnailPlaylist {
    private final long targetDurationInMs;
    private final boolean isEnded;
    private final List<HarmonicThumbnail> thumbnails;

    HarmonicThumbnailPlaylist(long targetDurationInMs, boolean isEnded, List<HarmonicThumbnail> thumbnails) {
        this.targetDurationInMs = targetDurationInMs;
        this.isEnded = isEnded;
        this.thumbnails = thumbnails;
    }

    public long getTargetDurationInMs() {
        return targetDurationInMs;
    }

    /**
     * false for a live playlist, which the controller refetches.
     */
    public boolean getIsEnded() {
        return isEnded;
    }

    public List<HarmonicThumbnail> getThumbnails() {
        return thumbnails;
    }
}
