/*
 * Draws subtitle cues in a SubtitleView laid over a parent ViewGroup and keeps its style and text
 * size in step with the system captioning settings. The view is either passed in or created on the
 * first renderCaption call. start and stop add and remove a CaptioningManager listener that
 * reapplies user defaults when those settings change. Video size and scaling mode feed
 * setVideoDisplayArea, which computes the rectangle the video occupies in the parent and hands it
 * to the SubtitleView.
 */
package dorsafen.otv.sdk.caption;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.ext.SubtitleView;

public class CaptionRenderer {
    private static final String TAG = "CaptionRenderer";


    private ViewGroup mParent;
    private Context mContext;
    private SubtitleView mSubtitleView = null;
    /**
     * Source video size, zero until updateVideoDisplayArea(int, int) is called; in fit mode zero
     * yields an empty display area.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;


    public CaptionRenderer(Context context, ViewGroup parent) {
        OTVLog.i(TAG, "Enter");
        mContext = context;
        mParent = parent;
        OTVLog.i(TAG, "Leave");
    }

    public CaptionRenderer(Context context, ViewGroup parent, SubtitleView subtitleView) {
        mContext = context;
        mParent = parent;
        mSubtitleView = subtitleView;
    }

    /**
     * Callbacks arrive only between start and stop. Each reapplies just the user defaults touched
     * by the change and does nothing while no view exists yet.
     */
    private CaptioningManager.CaptioningChangeListener mCaptionListener = new CaptioningManager.CaptioningChangeListener() {
        @Override
        public void onEnabledChanged(final boolean enabled) {
            super.onEnabledChanged(enabled);
            if (null != mSubtitleView) {
                mSubtitleView.setUserDefaultStyle();
                mSubtitleView.setUserDefaultTextSize();
            }
            if (enabled) {
                OTVLog.i(TAG, "The system Caption setting is enabled");
            } else {
                OTVLog.i(TAG, "The system Caption setting is disabled");
            }
        }

        @Override
        public void onUserStyleChanged(final CaptioningManager.CaptionStyle userStyle) {
            super.onUserStyleChanged(userStyle);
            if (null != mSubtitleView) {
                mSubtitleView.setUserDefaultStyle();
                OTVLog.i(TAG, "The Caption Style changed");
            }
        }

        @Override
        public void onFontScaleChanged(final float fontScale) {
            super.onFontScaleChanged(fontScale);
            if (null != mSubtitleView) {
                mSubtitleView.setUserDefaultTextSize();
                OTVLog.i(TAG, "The Caption Font Scale changed");
            }
        }
    };

    private void addCaptionListener() {
        // The same listener instance is passed to add and remove, so removal matches the earlier
        // registration.
        final CaptioningManager manager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        manager.addCaptioningChangeListener(mCaptionListener);
        OTVLog.i(TAG, "Add Caption Listener");
    }

    private void removeCaptionListener() {
        final CaptioningManager manager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        manager.removeCaptioningChangeListener(mCaptionListener);
        OTVLog.i(TAG, "Remove Caption Listener");
    }


    /**
     * The first call creates the view, adds it to the parent and positions it; later calls only
     * replace the cues.
     */
    public void renderCaption(List<Cue> cues) {

        if (null == mSubtitleView) {
            createSubtitleView();
            // Added after the parent's existing children, so by default it is drawn on top of
            // them.
            mParent.addView(mSubtitleView);
            // Needed here because the size and mode setters skip positioning while the view is
            // null; values stored earlier are applied now.
            updateVideoDisplayArea();
        }

        mSubtitleView.setCues(cues);
    }

    /**
     * Styles an injected view at once; a view made by createSubtitleView already gets these
     * defaults there.
     */
    public void start() {
        addCaptionListener();
        if (null != mSubtitleView) {
            mSubtitleView.setUserDefaultTextSize();
            mSubtitleView.setUserDefaultStyle();
        }
    }

    /**
     * Only unregisters the settings listener; the view and its current cues stay in place.
     */
    public void stop() {
        removeCaptionListener();
    }


    public void updateVideoDisplayArea(int videoWidth, int videoHeight) {
        OTVLog.i(TAG, "Enter With width = " + videoWidth + ",height = " + videoHeight);
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        updateVideoDisplayArea();
    }

    /**
     * Recomputes from the parent's current size; a parent not yet laid out reports zero width and
     * height.
     */
    public void updateVideoDisplayArea() {
        if (null != mSubtitleView) {
            setVideoDisplayArea();
        }
    }

    /**
     * Set video scaling mode
     *
     * @param mode video display mode
     */
    public void setVideoScalingMode(int mode) {
        if (mode != mScalingMode) {
            mScalingMode = mode;
            updateVideoDisplayArea();
        }
    }


    private void setVideoDisplayArea() {
        int surfaceWidth = mParent.getWidth();
        int surfaceHeight = mParent.getHeight();
        OTVLog.d(TAG, "surfaceWidth = " + surfaceWidth);
        OTVLog.d(TAG, "mVideoWidth = " + mVideoWidth);
        OTVLog.d(TAG, "surfaceHeight = " + surfaceHeight);
        OTVLog.d(TAG, "mVideoHeight = " + mVideoHeight);

        if (MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT == mScalingMode) {
            int displayHeight = 0;
            int displayWidth = 0;
            int displayX = 0;
            int displayY = 0;

            if (0 != mVideoWidth && 0 != mVideoHeight) {

                // Fit scales both video sides by the smaller ratio. Example: parent 1920x1200,
                // video 1280x720: heightRatio 1.667 and widthRatio 1.5, so the width ratio gives
                // 1920x1080, then displayX 0 and displayY (1200-1080)/2 = 60.
                float heightRatio = (float) surfaceHeight / mVideoHeight;
                float widthRatio = (float) surfaceWidth / mVideoWidth;
                OTVLog.d(TAG, " height ratio1=" + heightRatio + " width ratio2=" + widthRatio);

                if (heightRatio < widthRatio) // height is the first adjusted
                {
                    displayWidth = (int) (mVideoWidth * heightRatio);
                    displayHeight = (int) (mVideoHeight * heightRatio);
                } else    // use width scale ratio if the ratios are equal
                {
                    displayWidth = (int) (mVideoWidth * widthRatio);
                    displayHeight = (int) (mVideoHeight * widthRatio);
                }
            }

            // Centres the area in the parent; with a zero video size the area is 0x0 at the
            // parent's centre.
            displayX = (surfaceWidth - displayWidth) / 2;
            displayY = (surfaceHeight - displayHeight) / 2;

            OTVLog.d(TAG, " displayX=" + displayX + " displayY=" + displayY);
            mSubtitleView.setVideoDisplayArea(displayX, displayY, displayWidth, displayHeight);
        } else if (MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING == mScalingMode) {
            // Crop mode uses the whole parent; any other mode leaves the area unchanged.
            if (mSubtitleView != null) {
                mSubtitleView.setVideoDisplayArea(0, 0, surfaceWidth, surfaceHeight);
            }
        }
    }

    /**
     * Create SubtitleView
     */
    private void createSubtitleView() {
        OTVLog.i(TAG, "Enter");
        mSubtitleView = new SubtitleView(mContext);
        // MATCH_PARENT makes the view as large as the parent so the display area can be placed
        // anywhere within it.
        mSubtitleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mSubtitleView.setUserDefaultStyle();
        mSubtitleView.setUserDefaultTextSize();
        OTVLog.i(TAG, "Leave");
    }

}
