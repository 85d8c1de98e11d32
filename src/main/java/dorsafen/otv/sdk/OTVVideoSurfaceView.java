/*
 * A SurfaceView that sizes itself to the video's aspect ratio inside the space its parent offers.
 * setVideoSize stores the video dimensions, may fix the surface buffer to that size, and requests
 * layout. onMeasure then passes the offered size to calculateDimension, which shrinks one side in
 * fit mode or grows one side in crop mode. Until both video dimensions are nonzero, default
 * SurfaceView measuring is used.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * OTV Playout video surface view class
 */
public class OTVVideoSurfaceView extends SurfaceView {
    private static final String TAG = "OTVVideoSurfaceView";

    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    /**
     * Last size computed by calculateDimension and reported by onMeasure; protected so subclasses
     * can read it.
     */
    protected int mDisplayWidth = 0;
    protected int mDisplayHeight = 0;
    private int mVideoWidth;
    private int mVideoHeight;
    private final static String FIRETV_STICK_GEN2_DEVICE_MODEL = "AFTT";

    public OTVVideoSurfaceView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public OTVVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OTVLog.i(TAG, "Enter&Leave");
    }

    /**
     * Set video scaling mode
     *
     * @param mode
     */
    public void setVideoScalingMode(int mode) {
        // Only a real change triggers a relayout, so repeated calls with the same mode cost
        // nothing.
        if (mode != mScalingMode) {
            mScalingMode = mode;
            requestLayout();
        }
    }

    /**
     * Get video scaling mode
     *
     * @return scaling mode
     */
    public int getScalingMode() {
        return mScalingMode;
    }

    /**
     * Set view dimension
     *
     * @param videoWidth
     * @param videoHeight
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        OTVLog.i(TAG, "setVideoSize - w:" + videoWidth + " h:" + videoHeight + ", current w: " + mVideoWidth + ", h: " + mVideoHeight);
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        // On the device model named by the constant and on API 21 and 22, the holder keeps its
        // default buffer size and only the view layout changes.
        if (needUpdateHolderSize()) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
        requestLayout();
    }

    /**
     * Measure view
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero means no video size has been set yet; this branch also keeps calculateDimension
        // from dividing by zero.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The spec sizes are used whatever the spec mode, so the result rests on the size the
            // parent passes even under UNSPECIFIED.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            calculateDimension(width, height);
            setMeasuredDimension(mDisplayWidth, mDisplayHeight);
        }
    }

    /**
     * Calculate scaled dimension
     *
     * @param deviceWidth
     * @param deviceHeight
     */
    private void calculateDimension(int deviceWidth, int deviceHeight) {
        mDisplayWidth = deviceWidth;
        mDisplayHeight = deviceHeight;
        if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
            // Aspect ratios are compared by cross-multiplying instead of dividing. Example fit:
            // offered 1920x1200, video 1920x1080; 2,304,000 > 2,073,600, so height becomes
            // 1080*1920/1920 = 1080, giving 1920x1080.
            if (mVideoWidth * deviceHeight < deviceWidth * mVideoHeight) {
                mDisplayWidth = mVideoWidth * deviceHeight / mVideoHeight;
            } else if (mVideoWidth * deviceHeight > deviceWidth * mVideoHeight) {
                mDisplayHeight = mVideoHeight * deviceWidth / mVideoWidth;
            }
        } else if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            // Crop grows the short side so the view covers the offered space and spills past the
            // other side. With 1920x1200 offered and 1920x1080 video, width becomes 1920*1200/1080
            // = 2133, giving 2133x1200. Other modes keep the full offered size.
            if (mVideoWidth * deviceHeight > deviceWidth * mVideoHeight) {
                mDisplayWidth = mVideoWidth * deviceHeight / mVideoHeight;
            } else {
                mDisplayHeight = mVideoHeight * deviceWidth / mVideoWidth;
            }
        }
    }

    /**
     * Identify if need to update holder size
     *
     * @return false on Fire TV Stick gen 2 or API level 21/22, true otherwise
     */
    private boolean needUpdateHolderSize() {
        boolean needUpdate = true;
        if (Build.MODEL.equalsIgnoreCase(FIRETV_STICK_GEN2_DEVICE_MODEL) || Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            needUpdate = false;
        }
        return needUpdate;
    }
}
