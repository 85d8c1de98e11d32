/*
 * Checks the device-info classes under Robolectric: the screen JSON for a configured display, the
 * CPU core count against the host's /proc/cpuinfo, and the permission checks before and after
 * permissions are granted through the application shadow.
 */
package dorsafen.otv.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import dorsafen.otv.sdk.utility.DevicePermissions;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void describesScreenCpuAndPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The qualifiers give 360x640 dp at xhdpi, which is density 320 (a factor of 2), so the
        // screen is 360 × 2 = 720 pixels wide and 640 × 2 = 1280 high.
        assertEquals("{\"width\":720,\"height\":1280,\"density\":320}", new DeviceScreen(app).toJSONString());

        DeviceCPU cpu = new DeviceCPU();
        cpu.populateInfo();
        long processors = Files.readAllLines(new File("/proc/cpuinfo").toPath()).stream()
                .filter(l -> l.startsWith("processor")).count();
        // The host's count is the number of lines that start with "processor"; Math.max keeps the
        // upper bound at 1 when that file lists none.
        assertTrue(cpu.toString(), cpu.cores >= 1 && cpu.cores <= Math.max(1, processors));
        assertEquals("{\"cores\":" + cpu.cores + ",\"frequency\":" + cpu.frequency + ",\"neon\":" + cpu.neon + "}",
                cpu.toJSONString());

        String own = app.getExternalFilesDir(null).getAbsolutePath() + "/a.mp4";
        // A file in the app's own external files dir is readable with no permission granted, while
        // the /sdcard path is refused until READ_EXTERNAL_STORAGE is granted below.
        assertTrue(DevicePermissions.isReadPermissionGranted(app, own));
        assertFalse(DevicePermissions.isReadPermissionGranted(app, "/sdcard/a.mp4"));
        assertFalse(DevicePermissions.isReadPhoneStatePermissionGranted(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        assertTrue(DevicePermissions.isReadPermissionGranted(app, "/sdcard/a.mp4"));
        // Only read and phone-state permissions were granted, so a write check on the same path is
        // still refused.
        assertFalse(DevicePermissions.isWritePermissionGranted(app, "/sdcard/a.mp4"));
        assertTrue(DevicePermissions.isReadPhoneStatePermissionGranted(app));
    }
}
