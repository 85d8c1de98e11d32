/*
 * Checks OTVSDK's static state after load (initialisation time, default and overridden user agent,
 * version string) and OTVLog's level filter, reading the written entries from Robolectric's
 * ShadowLog. The log level is static and persists between calls, so each block sets it and clears
 * ShadowLog before logging.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OTVSDKTest {

    @Test
    public void loadRecordsInitialisationTimeAndUserAgentFallsBackToDefault() {
        OTVSDK.load(RuntimeEnvironment.getApplication());
        assertTrue(OTVSDK.getInitialisationTime() >= 0);
        assertEquals("Android-SDK-5.17.0", OTVSDK.getUserAgent());
        OTVSDK.setUserAgent("MyApp/1.0");
        assertEquals("MyApp/1.0", OTVSDK.getUserAgent());
        // An empty user agent falls back to the default, just as before any set.
        OTVSDK.setUserAgent("");
        assertEquals("Android-SDK-5.17.0", OTVSDK.getUserAgent());
        assertEquals("5.17.0.1641995703.noprmProduction", OTVSDK.getSdkVersion());
    }

    @Test
    public void logWritesOnlyTheLevelsThatAreLetThrough() {
        // At info level only info and warn are written, which are Android priorities 4 and 5.
        // Debug and verbose are dropped.
        OTVLog.setLogLevel(OTVLog.LOG_LEVEL_INFO);
        ShadowLog.clear();
        OTVLog.i("T", "info");
        OTVLog.d("T", "debug");
        OTVLog.v("T", "verbose");
        OTVLog.w("T", "warn");
        assertEquals("[4, 5]", levels());

        OTVLog.setLogLevel(OTVLog.LOG_LEVEL_VERBOSE);
        ShadowLog.clear();
        OTVLog.v("T", "verbose");
        OTVLog.d("T", "debug");
        assertEquals("[" + Log.VERBOSE + ", " + Log.DEBUG + "]", levels());

        // Level 0 still lets an error through but drops info.
        OTVLog.setLogLevel(0);
        ShadowLog.clear();
        OTVLog.i("T", "info");
        OTVLog.e("T", "error");
        assertEquals("[" + Log.ERROR + "]", levels());
    }

    /**
     * The priorities of tag T's entries in the order written, as a list string such as "[4, 5]".
     */
    private static String levels() {
        return ShadowLog.getLogsForTag("T").stream().map(l -> l.type).collect(Collectors.toList()).toString();
    }
}
