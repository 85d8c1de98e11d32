/*
 * Tests OTVSSMHttpMediaDrmCallback, which puts licence requests inside a session run by an SSM
 * server. The first key request sets up the session and gets a token, later key requests go to the
 * renewal endpoint, and teardown ends the session. Each step carries a token in the
 * nv-authorizations header, and the tests follow the chain through it: the app's value to setup,
 * that value plus the session token to the licence server, the current token to renewal, and the
 * renewed token to teardown. Setup and renewal failures surface as an SSMException inside the
 * MediaDrmCallbackException.
 */
package dorsafen.otv.sdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;
import testutil.Loop;
import testutil.MediaServer;
import testutil.Replier;
import testutil.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OTVSSMHttpMediaDrmCallbackTest {
    private final MediaServer server = new MediaServer();
    private final Replier setup = new Replier(200, "{\"sessionToken\":\"s1\"}");
    private final Replier licence = new Replier(200, "L1");
    private final OTVSSMHttpMediaDrmCallback callback =
            new OTVSSMHttpMediaDrmCallback(server.url("licence"), server.url("ssm"));

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends challenge as a key request with an empty URL, so the callback's own licence URL is
     * used.
     */
    private byte[] keyRequest(String challenge) throws Exception {
        return callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(challenge.getBytes(), ""));
    }

    @Test
    public void sessionSetupLicenceRenewalAndTeardownOnStopPlayback() throws Exception {
        // The renewal answer carries the next licence Base64-encoded and the new session token s2.
        String l2 = Base64.encodeToString("L2".getBytes(), Base64.NO_WRAP);
        Replier renewal = new Replier(200, "{\"license\":\"" + l2 + "\",\"sessionToken\":\"s2\"}");
        // Teardown answers 500 with errorCode 42, which the view is expected to pass to its error
        // listener.
        Replier teardown = new Replier(500, "{\"errorCode\":42}");
        server.handle("/ssm/v1/sessions/setup", setup).handle("/licence", licence)
                .handle("/ssm/v1/renewal-license-wv", renewal).handle("/ssm/v1/sessions/teardown", teardown);
        OTVSDK.load(RuntimeEnvironment.getApplication());
        OTVVideoView view = new OTVVideoView(RuntimeEnvironment.getApplication());
        List<String> errors = new CopyOnWriteArrayList<>();
        view.setOnErrorListener((mp, what, extra) -> errors.add(what + " " + extra));
        view.setMediaDrmCallback(callback);
        view.setVideoPath(server.url("dash/manifest.mpd"));

        // Only the first comma-separated entry, content, goes to setup. The licence request gets
        // the full value with the session token s1 appended.
        callback.setKeyRequestProperty("nv-authorizations", "content,other");
        assertEquals("L1", new String(keyRequest("c1")));
        assertEquals("content", setup.headers.get(0).getFirst("nv-authorizations"));
        assertEquals("POST /licence c1", licence.requests.get(0));
        assertEquals("content,other,s1", licence.headers.get(0).getFirst("nv-authorizations"));

        // The second key request goes to renewal with the challenge Base64-encoded in JSON and is
        // authorised by s1; the decoded licence L2 is returned.
        assertEquals("L2", new String(keyRequest("c2")));
        assertEquals("POST /ssm/v1/renewal-license-wv {\"challenge\":\"YzI=\"}", renewal.requests.get(0));
        assertEquals("s1", renewal.headers.get(0).getFirst("nv-authorizations"));

        // stopPlayback tears the session down with s2, the token from renewal. The teardown
        // failure arrives later on the error listener as what -1354 with extra 42.
        view.stopPlayback();
        assertEquals("s2", teardown.headers.get(0).getFirst("nv-authorizations"));
        Loop.until(() -> !errors.isEmpty(), 5000);
        assertEquals("-1354 42", errors.get(0));
    }

    @Test
    public void teardownEndsTheSsmThreadAndTheNextSetupStartsAnother() throws Exception {
        server.handle("/ssm/v1/sessions/setup", setup).handle("/licence", licence)
                .handle("/ssm/v1/sessions/teardown", new Replier(200, ""));
        OTVSSMClient client = new OTVSSMClient(server.url("ssm"));
        OTVSSMHttpMediaDrmCallback ssm = new OTVSSMHttpMediaDrmCallback(server.url("licence"), client, true);
        // The thread behind the client's message handler is captured first; after tearDown returns
        // true it must end within five seconds.
        Thread thread = client.mMessageHandler.getLooper().getThread();
        ssm.setKeyRequestProperty("nv-authorizations", "content");
        ssm.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("c1".getBytes(), ""));
        assertTrue(ssm.tearDown());
        thread.join(5000);
        assertFalse(thread.isAlive());

        // The property is set again before the second session. A fresh setup and licence request
        // then succeed even though the earlier thread has ended.
        ssm.setKeyRequestProperty("nv-authorizations", "content");
        assertEquals("L1", new String(ssm.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("c2".getBytes(), ""))));
        assertTrue(ssm.tearDown());
    }

    @Test
    public void setupAndRenewalFailuresFailTheKeyRequestWithTheirSsmCodes() throws Exception {
        // A 401 from setup fails the key request with error type -1352 and the server's errorCode
        // 7.
        server.handle("/ssm/v1/sessions/setup", setup.reply(401, "{\"errorCode\":7,\"message\":\"bad token\"}"));
        callback.setKeyRequestProperty("nv-authorizations", "content");
        MediaDrmCallbackException e = assertThrows(MediaDrmCallbackException.class, () -> keyRequest("c1"));
        assertEquals(-1352, ((SSMException) e.getCause()).mErrorType);
        assertEquals(7, ((SSMException) e.getCause()).mErrorCode);

        // Once setup answers again, the first key request succeeds; the second one, a renewal,
        // gets a 403 that is reported as type -1353 with code 9.
        setup.reply(200, "{\"sessionToken\":\"s1\"}");
        server.handle("/licence", licence).handle("/ssm/v1/renewal-license-wv", new Replier(403, "{\"errorCode\":9}"));
        callback.setKeyRequestProperty("nv-authorizations", "content");
        keyRequest("c1");
        e = assertThrows(MediaDrmCallbackException.class, () -> keyRequest("c2"));
        assertEquals(-1353, ((SSMException) e.getCause()).mErrorType);
        assertEquals(9, ((SSMException) e.getCause()).mErrorCode);
    }
}
