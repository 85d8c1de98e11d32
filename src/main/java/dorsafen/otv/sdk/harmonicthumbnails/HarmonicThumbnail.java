package dorsafen.otv.sdk.harmonicthumbnails;

/**
 * One thumbnail of a Harmonic playlist. Times are in milliseconds; for live they are epoch times.
 */
public class HarmonicThumbnail {
    final long startTime;
    private final long endTime;
    private final String thumbnailUrl;
    /**
     * The "x,y,w,h" crop rectangle within a sprite sheet, or null for a plain image.
     */
    private final String location;

    HarmonicThumbnail(long startTime, long endTime, String thumbnailUrl, String location) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.thumbnailUrl = thumbnailUrl;
        this.location = location;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getLocation() {
        return location;
    }
}
