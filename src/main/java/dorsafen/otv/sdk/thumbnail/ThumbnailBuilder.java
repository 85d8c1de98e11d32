package dorsafen.otv.sdk.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * Class to transform a single sprite image into tiles
 */
class ThumbnailBuilder {
    private static final long MICROS_PER_MILLISECOND = 1000L;
    private static final String TAG = "ThumbnailBuilder";
    private long mSpriteStartTimeUs;
    private long mSpriteDurationUs;
    private int mColumnCount;
    private int mRowCount;
    private byte[] mSpriteData;
    private int mSpriteWidth;
    private int mSpriteHeight;

    /**
     *
     * @param xSpriteStartTimeUs The time associated with the sprite in microseconds
     * @param xSpriteDurationUs The duration associated with the sprite in microseconds
     * @param xColumnCount Number of columns in the grid.
     * @param xRowCount Number of rows in the grid.
     * @param xSpriteWidth Width of the sprite
     * @param xSpriteHeight Height of the sprite
     * @param xSpriteData The grid of tiles in a single encoded image
     */
    static ThumbnailBuilder createBuilder(long xSpriteStartTimeUs, long xSpriteDurationUs, int xColumnCount, int xRowCount, int xSpriteWidth, int xSpriteHeight, byte[] xSpriteData) {
        return new ThumbnailBuilder(xSpriteStartTimeUs, xSpriteDurationUs, xColumnCount, xRowCount, xSpriteWidth, xSpriteHeight, xSpriteData);
    }

    private ThumbnailBuilder(long xSpriteStartTimeUs, long xSpriteDurationUs, int xColumnCount, int xRowCount, int xSpriteWidth, int xSpriteHeight, byte[] xSpriteData) {
        mSpriteStartTimeUs = xSpriteStartTimeUs;
        mSpriteDurationUs = xSpriteDurationUs;
        mColumnCount = xColumnCount;
        mRowCount = xRowCount;
        mSpriteData = xSpriteData;
        mSpriteWidth = xSpriteWidth;
        mSpriteHeight = xSpriteHeight;
    }
    /**
     * Build a list of thumbnails from the sprite. Order of thumbnails in the list coincides with the order of occurrence in the sprite.
     * @return A list of thumbnails
     */
    List<OTVThumbnail> build() {
        // Dividing the whole sprite size by the grid gives one tile. For example, 1600 px over 5
        // columns is 320 px.
        double tileWidth = (double) mSpriteWidth / mColumnCount;
        double tileHeight = (double) mSpriteHeight / mRowCount;
        // Per-tile duration in ms, truncated at each division. For example, 60,000,000 us over a 5
        // x 4 grid gives 60,000 / 20 = 3000 ms. A zero row or column count throws
        // ArithmeticException here.
        long thumbnailDurationMilliSecond = mSpriteDurationUs / MICROS_PER_MILLISECOND / (mColumnCount * mRowCount);
        long startTime = mSpriteStartTimeUs / MICROS_PER_MILLISECOND;
        List<OTVThumbnail> thumbnailList = new ArrayList<>();
        Bitmap sprite = BitmapFactory.decodeByteArray(mSpriteData, 0, mSpriteData.length);
        if(sprite == null) {
            OTVLog.w(TAG,"Decode sprite into BMP failed");
            throw new IllegalArgumentException("Can not decode sprite into BMP");
        }

        // Walks row by row, so start times grow left to right, then top to bottom. This gives the
        // ascending order that OTVThumbnailView searches on.
        for(int i = 0; i < mRowCount; i++) {
            for(int j = 0; j < mColumnCount; j++) {
                // Origins stay in double until the cast, so fractional tile sizes do not add up
                // errors. For example, 1000 px over 3 columns puts column 2 at 666.
                double originX = j * tileWidth;
                double originY = i * tileHeight;
                // Throws IllegalArgumentException if a truncated tile size is 0, for example when
                // there are more columns than pixels.
                ThumbnailData thumbnailData = new ThumbnailData(startTime, (int) originX, (int) originY, (int) tileWidth, (int) tileHeight);
                OTVThumbnail thumbnail = createThumbnail(sprite, thumbnailData);
                if(thumbnail != null) {
                    thumbnailList.add(thumbnail);
                }else{
                    OTVLog.w(TAG, "Generate thumbnail failed :" + thumbnailData.toString());
                    throw new IllegalArgumentException(thumbnailData.toString());
                }
                startTime += thumbnailDurationMilliSecond;
            }
        }
        // Each tile is kept only as JPEG bytes, so the decoded sprite is no longer needed.
        sprite.recycle();
        return thumbnailList;
    }
    /**
     * Create a single thumbnail from a sprite.
     * @param xSprite Full sprite image as a bitmap.
     * @param xThumbnailData Information about the thumbnail to create.
     * @return A thumbnail, null on errors.
     */
    private OTVThumbnail createThumbnail(Bitmap xSprite, ThumbnailData xThumbnailData) {
        try {
            // createBitmap throws IllegalArgumentException when the crop falls outside the sprite;
            // it is caught below and null is returned.
            Bitmap uncompressedThumb = Bitmap.createBitmap(xSprite, xThumbnailData.originX, xThumbnailData.originY, xThumbnailData.width, xThumbnailData.height);
            ByteArrayOutputStream compressedBitMap = new ByteArrayOutputStream();
            // A failed compress is only logged, and the thumbnail is still built from whatever
            // bytes were written.
            boolean compressed = uncompressedThumb.compress(Bitmap.CompressFormat.JPEG, 100, compressedBitMap);
            if(!compressed) {
                OTVLog.w(TAG,"Compress thumbnail to jpeg failed.");
            }
            uncompressedThumb.recycle();
            byte[] compressedByteArray = compressedBitMap.toByteArray();

            return new OTVThumbnail(xThumbnailData.startTime, compressedByteArray);
        }catch (IllegalArgumentException e) {
            OTVLog.w(TAG, e.getMessage());
        }
        return null;
    }
}
