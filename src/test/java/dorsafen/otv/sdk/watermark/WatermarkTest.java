/*
 * Exercises Watermark in pull mode, where it polls a /qm endpoint with a token and API key, and in
 * push mode, where the app hands it blobs. blob builds a Quickmark protobuf timeline of PNG
 * entries and signs its bytes with an HMAC, so tests can vary key, algorithm and expiry. The image
 * on screen is identified by its width, read from the QuickMarkView child that bind adds to the
 * video view. The watermark timers run in real time, so await sleeps briefly and idles the
 * Robolectric main looper rather than advancing a fake clock.
 */
package dorsafen.otv.sdk.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dorsafen.nxg.quickmarkview.QuickMarkView;
import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;
import pbf2.Quickmark;
import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    private static final String KEY = "secret";
    private static final String SHA1 = "HmacSHA1";
    private MediaServer server;
    private Activity activity;
    private OTVVideoView view;
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<WatermarkErrorId> errors = new CopyOnWriteArrayList<>();
    /**
     * What the /qm handler serves; volatile because tests change these while the server thread
     * reads them. body must be set before any request reaches /qm.
     */
    private volatile int status = 200;
    private volatile byte[] body;

    @Before
    public void setUp() {
        server = new MediaServer();
        server.handle("/qm", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        OTVSDK.load(activity.getApplication());
        view = new OTVVideoView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop();
    }

    /**
     * A 1-pixel-high PNG of the given width; widths 1 and 2 let shown tell entries apart.
     */
    private static byte[] image(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A blob expiring expirySeconds from now, issued two hours before, signed as Blob checks it. */
    static byte[] blob(String key, String algorithm, long expirySeconds, byte[]... images) throws Exception {
        // Issued-at lies two hours before expiry, so a negative expirySeconds puts both in the
        // past. The HMAC covers the serialized timeline, the same message that goes into tlData.
        long exp = System.currentTimeMillis() / 1000 + expirySeconds;
        Quickmark.Timeline.Builder timeline = Quickmark.Timeline.newBuilder().setTimelineHash("h1")
                .setIssuedAt((int) (exp - 7200)).setExpirationDate((int) exp).setTimelineFetchInterval(5000);
        for (byte[] image : images) {
            timeline.addEntryList(Quickmark.TimelineEntry.newBuilder()
                    .setSurfaceData(ByteString.copyFrom(image)).setDisplayDuration(1000));
        }
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(), algorithm));
        return Quickmark.Blob.newBuilder().setVersion("2").setTlData(timeline)
                .setTlSignature(ByteString.copyFrom(mac.doFinal(timeline.build().toByteArray())))
                .build().toByteArray();
    }

    /** Waits in real time (the watermark timers are not on Robolectric's clock), which holds the video. */
    private static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling the main looper on each pass runs posted work, such as overlay updates, while
            // the real-time timers tick.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private QuickMarkView overlay() {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof QuickMarkView) return (QuickMarkView) view.getChildAt(i);
        }
        return null;
    }

    /** Width of the image on the overlay, which tells the images of a timeline apart. */
    private int shown() {
        // 0 means the overlay shows no drawable.
        return overlay().getDrawable() == null ? 0 : overlay().getDrawable().getIntrinsicWidth();
    }

    private void play() {
        view.setVideoPath(server.url("dash/manifest.mpd"));
        view.start();
        Loop.until(view::isPlaying, 20000);
    }

    @Test
    public void pullModeShowsTheFetchedTimelineOverThePlayingVideo() throws Exception {
        body = blob(KEY, SHA1, 3600, image(1), image(2));
        Watermark wm = Watermark.createInPullMode(activity, server.url("qm"), "tok", "api", KEY);
        wm.bind(view);
        play();
        await(() -> shown() == 1, 5000);
        // The first poll carries only token and apiKey; once timeline h1 is held, a later poll
        // also sends surfaceId=h1.
        assertEquals("token=tok&apiKey=api", queries.get(0));
        assertEquals("h1", wm.getSurfaceId());
        // Each entry displays for 1000, so after width 1 the overlay moves on to width 2.
        await(() -> shown() == 2, 3000);
        view.pause();
        Loop.until(() -> !view.isPlaying(), 5000);
        long pausedAt = System.currentTimeMillis();
        // Held for over 1.5 s, longer than one entry's display, the overlay must still show entry
        // 2 while the video is paused; after resuming it returns to entry 1.
        await(() -> System.currentTimeMillis() > pausedAt + 1500, 3000);
        assertEquals(2, shown());
        view.start();
        Loop.until(view::isPlaying, 5000);
        await(() -> shown() == 1, 3000);
        // The blob sets a fetch interval of 5000, so the next poll is awaited for up to 8 s.
        await(() -> queries.contains("token=tok&apiKey=api&surfaceId=h1"), 8000);
        wm.unbind(view);
        // After unbind the video view no longer has a QuickMarkView child.
        assertNull(overlay());
    }

    @Test
    public void pushModeShowsAValidBlobAndRefusesForgedExpiredAndForeignBytes() throws Exception {
        Watermark wm = Watermark.createInPushMode(activity, KEY);
        wm.addErrorListener((id, msg) -> errors.add(id));
        wm.bind(view);
        assertTrue(wm.setBlob(blob(KEY, SHA1, 3600, image(2)), false));
        await(() -> shown() == 2, 3000);
        byte[] expired = blob(KEY, SHA1, -3600, image(1));
        // A foreign key, an expired blob and bytes that are no blob each return false and add one
        // PUSH_MODE_INVALID_BLOB; the earlier valid blob added none.
        assertFalse(wm.setBlob(blob("other", SHA1, 3600, image(1)), false));
        assertFalse(wm.setBlob(expired, false));
        assertFalse(wm.setBlob("no blob".getBytes(), false));
        assertEquals(Collections.nCopies(3, WatermarkErrorId.PUSH_MODE_INVALID_BLOB), errors);
        // With true as the second argument the same expired blob is accepted and its entry is
        // shown.
        assertTrue(wm.setBlob(expired, true));
        await(() -> shown() == 1, 3000);
    }

    @Test
    public void serverErrorsReachTheErrorListenerAndANewTokenPollsAgain() {
        body = "no blob".getBytes();
        status = 401;
        // Playback starts before binding here, the reverse of the pull-mode test.
        play();
        Watermark wm = Watermark.createInPullMode(activity, server.url("qm"), "t0", "api", KEY);
        wm.addErrorListener((id, msg) -> errors.add(id));
        wm.bind(view);
        // Each setToken triggers a new poll, so each status yields one error: 401, 403, 503, then
        // 200 with bytes that are no blob. After server.stop the last poll cannot connect. The
        // expected mapping is the list asserted at the end.
        await(() -> errors.size() == 1, 5000);
        status = 403;
        wm.setToken("t1");
        await(() -> errors.size() == 2, 5000);
        status = 503;
        wm.setToken("t2");
        await(() -> errors.size() == 3, 5000);
        status = 200;
        wm.setToken("t3");
        await(() -> errors.size() == 4, 5000);
        assertEquals("token=t3&apiKey=api", queries.get(queries.size() - 1));
        server.stop();
        wm.setToken("t4");
        await(() -> errors.size() == 5, 5000);
        assertEquals(List.of(WatermarkErrorId.HTTP_CLT_UNAUTHORIZED, WatermarkErrorId.HTTP_CLT_FORBIDDEN,
                WatermarkErrorId.HTTP_OTHER_ERRORS, WatermarkErrorId.PULL_MODE_INVALID_BLOB,
                WatermarkErrorId.CANNOT_CONNECT), errors);
    }

    @Test
    public void secretKeyAndAlgorithmCheckTheSignatureAndMessagesReachTheListener() throws Exception {
        Watermark wm = Watermark.createInPushMode(activity, KEY);
        List<String> messages = new CopyOnWriteArrayList<>();
        wm.addMessageListener(messages::add);
        // The new key and algorithm replace those given at creation: a blob signed with the old
        // key and SHA-1 fails, one signed with k2 and HmacSHA256 passes. An unknown algorithm name
        // refuses the blob without throwing and logs that the computed signature is null or empty.
        wm.setSecretKey("k2");
        wm.setSecretAlgorithm("HmacSHA256");
        assertFalse(wm.setBlob(blob(KEY, SHA1, 3600, image(1)), false));
        assertTrue(wm.setBlob(blob("k2", "HmacSHA256", 3600, image(1)), false));
        wm.setSecretAlgorithm("NoSuchMac");
        assertFalse(wm.setBlob(blob("k2", "HmacSHA256", 3600, image(1)), false));
        assertTrue(messages.contains("core.updateBlob - error: blob has bad signature"));
        assertTrue(messages.contains("core.updateBlob - error: computed signature is null or empty"));
        // The QuickMark core's version string is expected to begin with 2.
        assertTrue(wm.quickmarkVersion().startsWith("2."));
    }

    @Test
    public void anEmptyOrMissingSecretKeyRefusesThePushedBlob() throws Exception {
        // An empty key at creation and a null key set later each refuse a correctly signed blob
        // and add one PUSH_MODE_INVALID_BLOB.
        Watermark wm = Watermark.createInPushMode(activity, "");
        wm.addErrorListener((id, msg) -> errors.add(id));
        assertFalse(wm.setBlob(blob(KEY, SHA1, 3600, image(1)), false));
        wm.setSecretKey(null);
        assertFalse(wm.setBlob(blob(KEY, SHA1, 3600, image(1)), false));
        assertEquals(Collections.nCopies(2, WatermarkErrorId.PUSH_MODE_INVALID_BLOB), errors);
    }
}
