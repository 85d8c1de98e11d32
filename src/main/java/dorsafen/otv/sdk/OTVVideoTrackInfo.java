package dorsafen.otv.sdk;

/**
 * One supported format of a video track.
 */
public class OTVVideoTrackInfo {
    private final int mBitrate;
    private final int mWidth;
    private final int mHeight;
    private final float mFrameRate;
    private final String mCodecs;
    private final float mPixelWidthHeightRatio;

    public OTVVideoTrackInfo(int xBitrate, int xWidth, int xHeight, float xFrameRate,
                             String xCodecs, float xPixelWidthHeightRatio) {
        mBitrate = xBitrate;
        mWidth = xWidth;
        mHeight = xHeight;
        mFrameRate = xFrameRate;
        mCodecs = xCodecs;
        mPixelWidthHeightRatio = xPixelWidthHeightRatio;
    }

    @Override
    public String toString() {
        return "{" + mBitrate + " bps, " + mWidth + "x" + mHeight + ", " + mFrameRate + " fps, "
                + mCodecs + ", par " + mPixelWidthHeightRatio + "}";
    }
}
