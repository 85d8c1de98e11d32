/*
 * Immutable record of one tile cut from a sprite: its start time in milliseconds and its crop
 * rectangle. ThumbnailBuilder creates one per grid cell and passes it to createThumbnail. The
 * constructor rejects bad sizes. Equality and hashing cover all five fields, and toString feeds
 * log and exception messages.
 */
package dorsafen.otv.sdk.thumbnail;

import dorsafen.otv.sdk.OTVLog;

/**
 * Information about Thumbnail
 */
class ThumbnailData {
    private static final String TAG = "ThumbnailData";
    /**
     * The time associated with the thumbnail in milliseconds
     */
    public final long startTime;
    /**
     * x origin for crop operation
     */
    public final int originX;
    /**
     * y origin for crop operation
     */
    public final int originY;
    /**
     * width of the thumbnail
     */
    public final int width;
    /**
     * height of the thumbnail
     */
    public final int height;

    ThumbnailData(long xStartTime, int xOriginX, int xOriginY, int xWidth, int xHeight) {
        startTime = xStartTime;
        originX = xOriginX;
        originY = xOriginY;

        width = xWidth;
        height = xHeight;

        // A zero or negative size throws. The builder truncates tile sizes to int, so a 4 px wide
        // sprite split into 5 columns gives 0.8, which becomes 0 and fails here. Origins are not
        // checked.
        if(width <= 0 || height <= 0) {
            OTVLog.w(TAG, "The dimension is invalid for thumbnail");
            throw new IllegalArgumentException("Invalid argument to build ThumbnailData");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // The instanceof test also returns false for null.
        if (!(o instanceof ThumbnailData)) {
            return false;
        }

        ThumbnailData thumb = (ThumbnailData)o;
        return thumb.startTime == startTime &&
                thumb.originX == originX &&
                thumb.originY == originY &&
                thumb.width == width &&
                thumb.height == height;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with a factor of 31, so objects that are equal under equals get
        // equal hashes. Long.hashCode mixes the high and low 32 bits of startTime.
        int result = 31;
        result = 31 * result + Long.valueOf(startTime).hashCode();
        result = 31 * result + Integer.valueOf(originX).hashCode();
        result = 31 * result + Integer.valueOf(originY).hashCode();
        result = 31 * result + Integer.valueOf(width).hashCode();
        result = 31 * result + Integer.valueOf(height).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "StartTime: " + startTime +
                ", OriginX: " + originX +
                ", OriginY: " + originY +
                ", Width: " + width +
                ", Height: " + height;
    }
}
