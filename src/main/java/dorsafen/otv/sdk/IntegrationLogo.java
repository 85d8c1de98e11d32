package dorsafen.otv.sdk;

import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Marks the video of an integration build with a plain "INTEGRATION" label; a production build
 * shows nothing.
 */
class IntegrationLogo {
    void display(OTVVideoView xVideoView) {
        if (!"integration".equals(BuildConfig.FLAVOR_stage)) {
            return;
        }
        TextView label = new TextView(xVideoView.getContext());
        label.setText("INTEGRATION");
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.argb(128, 0, 0, 0));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        xVideoView.addView(label, params);
    }
}
