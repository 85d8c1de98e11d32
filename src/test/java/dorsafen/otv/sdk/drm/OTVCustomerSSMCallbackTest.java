/*
 * Checks that an app subclass of OTVCustomerSSMCallback gets key requests through getLicense,
 * which here posts them to a local server and puts the content type in an X-Kind header. The
 * recorded headers show the content type getLicense received on each call: license-request for the
 * first, license-renewal for the second, and license-request again after reset().
 */
package dorsafen.otv.sdk.drm;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

import testutil.MediaServer;
import testutil.Replier;

@RunWith(RobolectricTestRunner.class)
public class OTVCustomerSSMCallbackTest {
    private final MediaServer server = new MediaServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appSubclassAnswersKeyRequestsThroughGetLicense() throws Exception {
        Replier licences = new Replier(200, "LICENCE");
        server.handle("/licence", licences);
        OTVCustomerSSMCallback callback = new OTVCustomerSSMCallback() {
            @Override
            public OTVSSMLicenseResponse getLicense(String uuid, byte[] keyRequestBytes, String contentType) {
                try {
                    // An IOException from executePost becomes a response with a null body.
                    return new OTVSSMLicenseResponse(executePost(server.url("licence"), keyRequestBytes,
                            Map.of("X-Kind", contentType)));
                } catch (IOException e) {
                    return new OTVSSMLicenseResponse(null);
                }
            }
        };
        // The same request is sent three times, and reset() between the second and third calls
        // switches the content type back to license-request.
        ExoMediaDrm.KeyRequest request = new ExoMediaDrm.KeyRequest("challenge".getBytes(), "");
        assertEquals("LICENCE", new String(callback.executeKeyRequest(C.WIDEVINE_UUID, request)));
        callback.executeKeyRequest(C.WIDEVINE_UUID, request);
        callback.reset();
        callback.executeKeyRequest(C.WIDEVINE_UUID, request);
        assertEquals("POST /licence challenge", licences.requests.get(0));
        assertEquals("license-request license-renewal license-request", licences.headers.get(0).getFirst("X-Kind")
                + " " + licences.headers.get(1).getFirst("X-Kind") + " " + licences.headers.get(2).getFirst("X-Kind"));
    }
}
