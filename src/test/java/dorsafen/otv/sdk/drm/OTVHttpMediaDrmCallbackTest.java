/*
 * Tests OTVHttpMediaDrmCallback against a local server. Key requests are posted with the
 * properties set as headers. Provisioning requests go to the URL inside the request, with the
 * signed data appended as a query parameter. Every failure here reaches the caller as a
 * MediaDrmCallbackException, and its cause tells the kind. A JSON body with errorCode becomes an
 * SSPException carrying the code and message. A status without one, or with a body that is not
 * JSON, becomes "Generic IO Error". A failed provisioning in these tests becomes a
 * ProvisionException.
 */
package dorsafen.otv.sdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.net.ConnectException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.MediaServer;
import testutil.Replier;

@RunWith(RobolectricTestRunner.class)
public class OTVHttpMediaDrmCallbackTest {
    private final MediaServer server = new MediaServer();
    private final Replier licences = new Replier(200, "LICENCE");
    private final OTVHttpMediaDrmCallback callback = new OTVHttpMediaDrmCallback(server.url("licence"));

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keyRequestIsPostedWithItsPropertiesAndProvisioningWithItsSignedRequest() throws Exception {
        server.handle("/licence", licences);
        // Properties set before a call go out as HTTP headers on the key request.
        callback.setKeyRequestProperty("X-Token", "t1");
        // The request carries an empty URL, so the callback posts to the licence URL it was built
        // with; the failure test shows that a non-empty request URL is used instead.
        byte[] licence = callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("challenge".getBytes(), ""));
        assertEquals("LICENCE", new String(licence));
        assertEquals("POST /licence challenge", licences.requests.get(0));
        assertEquals("t1", licences.headers.get(0).getFirst("X-Token"));

        Replier provisioning = new Replier(200, "CERT");
        server.handle("/provision", provisioning);
        byte[] cert = callback.executeProvisionRequest(C.WIDEVINE_UUID,
                new ExoMediaDrm.ProvisionRequest("signed".getBytes(), server.url("provision?a=1")));
        assertEquals("CERT", new String(cert));
        // The signed data is appended to the existing query as &signedRequest=, and the body is
        // empty, hence the trailing space.
        assertEquals("POST /provision?a=1&signedRequest=signed ", provisioning.requests.get(0));
    }

    @Test
    public void serverErrorsBecomeSspExceptionsOrIoErrors() {
        // Stopping the server at once leaves a URL nothing listens on, so the connection is
        // refused and the cause is a ConnectException.
        MediaServer closed = new MediaServer();
        closed.stop();
        MediaDrmCallbackException e = assertThrows(MediaDrmCallbackException.class, () -> callback.executeKeyRequest(
                C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("challenge".getBytes(), closed.url("licence"))));
        assertTrue(e.getCause() instanceof ConnectException);

        server.handle("/licence", licences.reply(500, "{\"errorCode\":1001,\"message\":\"no rights\"}"));
        ExoMediaDrm.KeyRequest request = new ExoMediaDrm.KeyRequest("challenge".getBytes(), "");
        e = assertThrows(MediaDrmCallbackException.class,
                () -> callback.executeKeyRequest(C.WIDEVINE_UUID, request));
        assertEquals(1001, ((SSPException) e.getCause()).getErrorCode());
        assertEquals("no rights", e.getCause().getMessage());

        // A 403 with an empty body carries no errorCode, so the cause is the generic IO message
        // rather than an SSPException.
        licences.reply(403, "");
        e = assertThrows(MediaDrmCallbackException.class, () -> callback.executeKeyRequest(C.WIDEVINE_UUID, request));
        assertEquals("Generic IO Error", e.getCause().getMessage());

        // The provisioning URL points at the /licence handler, which still answers 403, so
        // provisioning fails with a ProvisionException.
        e = assertThrows(MediaDrmCallbackException.class, () -> callback.executeProvisionRequest(C.WIDEVINE_UUID,
                new ExoMediaDrm.ProvisionRequest("signed".getBytes(), server.url("licence?a=1"))));
        assertTrue(e.getCause() instanceof ProvisionException);
    }

    @Test
    public void serverErrorPagesThatAreNotJsonFailTheRequest() {
        // An HTML error page cannot be parsed as JSON. Provisioning still fails with a
        // ProvisionException, and the key request gets the generic IO message instead of an
        // SSPException.
        server.handle("/licence", licences.reply(500, "<html><body>Internal error</body></html>"));
        MediaDrmCallbackException e = assertThrows(MediaDrmCallbackException.class, () -> callback.executeProvisionRequest(
                C.WIDEVINE_UUID, new ExoMediaDrm.ProvisionRequest("signed".getBytes(), server.url("licence?a=1"))));
        assertTrue(e.getCause() instanceof ProvisionException);
        e = assertThrows(MediaDrmCallbackException.class, () -> callback.executeKeyRequest(
                C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("challenge".getBytes(), "")));
        assertEquals("Generic IO Error", e.getCause().getMessage());
    }
}
