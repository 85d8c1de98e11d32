/*
 * Checks that the detector reports an external display being attached and removed only while
 * detection is running, and only to listeners that are still registered. A listener added twice
 * still gets each event once. When detection starts, a display that is already attached is
 * reported straight away.
 */
package dorsafen.otv.sdk.oc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

import testutil.Loop;

@RunWith(RobolectricTestRunner.class)
public class OTVDeviceConnectDetectorTest {
    private static final int TYPE_EXTERNAL = 2;
    private final List<String> events = new ArrayList<>();

    @Test
    public void reportsOutputDevicesWhileDetecting() {
        OTVDeviceConnectDetector detector = new OTVDeviceConnectDetector(RuntimeEnvironment.getApplication());
        OTVDeviceConnectDetector.OTVDeviceConnectListener listener = new OTVDeviceConnectDetector.OTVDeviceConnectListener() {
            @Override public void onDeviceConnected(int category) { events.add("connected " + category); }
            @Override public void onDeviceDisconnected(int category) { events.add("disconnected " + category); }
        };
        detector.addDeviceConnectListener(listener);
        // The listener is added a second time, yet the assertion below expects exactly one
        // "connected 5", so a repeated add must not double its events.
        detector.addDeviceConnectListener(listener);
        detector.startDetection();
        // An HDMI display; Android 15 no longer names its type in the display description.
        int hdmi = ShadowDisplayManager.addDisplay("w640dp-h360dp", TYPE_EXTERNAL);
        Loop.run(100);
        ShadowDisplayManager.removeDisplay(hdmi);
        Loop.run(100);
        detector.stopDetection();
        // This display is added after stopDetection and yields no event, as the two-entry list
        // checked next shows.
        hdmi = ShadowDisplayManager.addDisplay("w640dp-h360dp", TYPE_EXTERNAL);
        Loop.run(100);
        assertEquals(List.of("connected 5", "disconnected 5"), events);
        detector.startDetection();
        // This is checked without running the loop, so startDetection itself reports the display
        // that is already present.
        assertEquals("connected 5", events.get(2));
        detector.removeDeviceConnectListener(listener);
        ShadowDisplayManager.removeDisplay(hdmi);
        Loop.run(100);
        // With the listener removed, the display's removal adds nothing, and the three earlier
        // entries are all that remain.
        assertEquals(3, events.size());
        detector.stopDetection();
    }
}
