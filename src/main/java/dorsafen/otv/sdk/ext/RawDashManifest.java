package dorsafen.otv.sdk.ext;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed DASH manifest that keeps the MPD text it was parsed from.
 */
public class RawDashManifest extends DashManifest {
    private final String mRawManifest;

    public RawDashManifest(DashManifest xManifest, String xRawManifest) {
        super(xManifest.availabilityStartTimeMs, xManifest.durationMs, xManifest.minBufferTimeMs,
                xManifest.dynamic, xManifest.minUpdatePeriodMs, xManifest.timeShiftBufferDepthMs,
                xManifest.suggestedPresentationDelayMs, xManifest.publishTimeMs,
                xManifest.programInformation, xManifest.utcTiming, xManifest.serviceDescription,
                xManifest.location, periodsOf(xManifest));
        mRawManifest = xRawManifest;
    }

    private static List<Period> periodsOf(DashManifest xManifest) {
        List<Period> periods = new ArrayList<>();
        for (int i = 0; i < xManifest.getPeriodCount(); i++) {
            periods.add(xManifest.getPeriod(i));
        }
        return periods;
    }

    /**
     * @return the MPD text as it was downloaded
     */
    public String getRawManifest() {
        return mRawManifest;
    }
}
