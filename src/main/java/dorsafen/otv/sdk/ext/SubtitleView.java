package dorsafen.otv.sdk.ext;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * Shows caption cues within the video's display area: the player library's subtitle view, placed
 * at the area that setVideoDisplayArea gives.
 */
public class SubtitleView extends FrameLayout {
    private final com.google.android.exoplayer2.ui.SubtitleView mCueView;

    public SubtitleView(Context context) {
        super(context);
        mCueView = new com.google.android.exoplayer2.ui.SubtitleView(context);
        addView(mCueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCues(List<Cue> cues) {
        mCueView.setCues(cues);
    }

    public void setUserDefaultStyle() {
        mCueView.setUserDefaultStyle();
    }

    public void setUserDefaultTextSize() {
        mCueView.setUserDefaultTextSize();
    }

    public void setVideoDisplayArea(int x, int y, int width, int height) {
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        mCueView.setLayoutParams(params);
    }
}
