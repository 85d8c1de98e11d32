/*
 * Tests the thumbnail controller and view against a local server. The controller fetches a JSON
 * index and reports progress to a listener, and for a live index it fetches again until stopped.
 * The view picks the thumbnail that covers a seek time, downloads its image and, when a location
 * is given, crops that cell out of a sprite sheet. The listener records each callback as a string
 * in events and keeps the latest view and list in volatile fields, because callbacks arrive off
 * the test thread. Tests wait with Loop.until on events or on getFinalBm, the bitmap the view
 * produced for its last seek.
 */
package dorsafen.otv.sdk.harmonicthumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class HarmonicThumbnailTest {
    /**
     * Epoch milliseconds that the live index's times are based on; live thumbnails report times as
     * LIVE_START plus an offset.
     */
    private static final long LIVE_START = 1704067200000L; // 2024-01-01T00:00:00Z

    private MediaServer server;
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile OTVHarmonicThumbnailView view;
    private volatile List<HarmonicThumbnail> thumbnails;

    private final OTVHarmonicThumbnailListener listener = new OTVHarmonicThumbnailListener() {
        public void preparing() { events.add("preparing"); }
        public void prepared(OTVHarmonicThumbnailView xView) { view = xView; events.add("prepared"); }
        public void thumbnailUpdate(List<HarmonicThumbnail> xThumbnails) {
            thumbnails = xThumbnails;
            // A null list is recorded as "update null", which the tests see after stop().
            events.add("update " + (xThumbnails == null ? "null" : xThumbnails.size()));
        }
        public void error(int xError) { events.add("error " + xError); }
        public void noThumbnails() { events.add("noThumbnails"); }
    };

    @Before
    public void setUp() {
        // The index files refer to sprite.jpg; the alias serves the dash thumbnail image under
        // that path as JPEG.
        server = new MediaServer().alias("/harmonic/sprite.jpg", "dash/thumb_1.jpg", "image/jpeg");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clears events, starts a new controller on the path and waits up to ten seconds for
     * xLastEvent. A controller from an earlier call is not stopped here.
     */
    private OTVHarmonicThumbnailController start(String xPath, String xLastEvent) {
        events.clear();
        OTVHarmonicThumbnailController lController = new OTVHarmonicThumbnailController(app);
        lController.setThumbnailListener(listener);
        lController.start(server.url(xPath));
        Loop.until(() -> events.contains(xLastEvent), 10000);
        return lController;
    }

    private String describe(int xIndex) {
        HarmonicThumbnail lThumbnail = thumbnails.get(xIndex);
        return lThumbnail.startTime() + " " + lThumbnail.endTime() + " " + lThumbnail.getThumbnailUrl() + " " + lThumbnail.getLocation();
    }

    /**
     * Samples pixel (16, 9), the middle of a 32x18 cell, so bitmaps can be compared by one pixel;
     * a null bitmap gives 0.
     */
    private static int centre(Bitmap xBitmap) {
        return xBitmap == null ? 0 : xBitmap.getPixel(16, 9);
    }

    private Bitmap image(String xResource) throws Exception {
        try (InputStream lIn = getClass().getClassLoader().getResourceAsStream("media/" + xResource)) {
            return BitmapFactory.decodeStream(lIn);
        }
    }

    /**
     * Returns the bitmap the view is displaying, or null with no drawable; getFinalBm can already
     * hold a newer one.
     */
    private static Bitmap shown(OTVHarmonicThumbnailView xView) {
        return xView.getDrawable() == null ? null : ((BitmapDrawable) xView.getDrawable()).getBitmap();
    }

    /**
     * Serves dash/thumb_1.jpg at xPath after xDelayMs, or 503 to the first request if xFailFirst;
     * counts the requests answered.
     */
    private AtomicInteger serveImage(String xPath, long xDelayMs, boolean xFailFirst) {
        AtomicInteger lRequests = new AtomicInteger();
        server.handle(xPath, ex -> {
            byte[] lImage = getClass().getClassLoader().getResourceAsStream("media/dash/thumb_1.jpg").readAllBytes();
            boolean lFail = lRequests.get() == 0 && xFailFirst;
            try {
                Thread.sleep(xDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(lFail ? 503 : 200, lFail ? -1 : lImage.length);
            ex.getResponseBody().write(lFail ? new byte[0] : lImage);
            ex.close();
            // The count rises only after the response is closed, so a test that sees it knows the
            // client has the full answer.
            lRequests.incrementAndGet();
        });
        return lRequests;
    }

    @Test
    public void controllerReportsTheIndexAndRefetchesALiveOneUntilStopped() {
        OTVHarmonicThumbnailController lVod = start("harmonic/vod.json", "update 4");
        String lSprite = server.url("harmonic/sprite.jpg");
        // Cell 1 of the VOD index spans 1000 to 2000 ms and sits at x 32 of the sprite.
        assertEquals("1000 2000 " + lSprite + " 32,0,32,18", describe(1));
        lVod.stop();
        // stop() ends the run with a null update after the four thumbnails.
        assertEquals("preparing,prepared,update 4,update null", String.join(",", events));

        OTVHarmonicThumbnailController lLive = start("harmonic/live.json", "update 2");
        // Live times are absolute epoch milliseconds, and the live thumbnails have no sprite
        // location.
        assertEquals((LIVE_START + 2000) + " " + (LIVE_START + 3000) + " " + lSprite + " null", describe(1));
        // After 900 ms no second fetch has been reported. The wait then sees a second "update 2"
        // from a refetch, and after stop and two more seconds only the null update follows, so
        // refetching has ended.
        Loop.run(900);
        assertEquals("preparing,prepared,update 2", String.join(",", events));
        Loop.until(() -> events.size() == 4, 10000);
        lLive.stop();
        Loop.run(2000);
        assertEquals("preparing,prepared,update 2,update 2,update null", String.join(",", events));
    }

    @Test
    public void anIndexThatIsMissingOrNotJsonEndsWithoutThumbnails() {
        // A missing index gives noThumbnails with no error; a VTT file fails JSON parsing and
        // gives HARMONIC_ERROR_JSON_EXCEPTION before noThumbnails.
        start("harmonic/missing.json", "noThumbnails");
        assertEquals("preparing,prepared,noThumbnails", String.join(",", events));
        start("harmonic/vod.vtt", "noThumbnails");
        assertEquals("preparing,prepared,error " + OTVHarmonicThumbnailController.HARMONIC_ERROR_JSON_EXCEPTION + ",noThumbnails",
                String.join(",", events));
    }

    @Test
    public void viewCropsTheSpriteCellOfTheSeekTime() throws Exception {
        Bitmap lSprite;
        try (InputStream lIn = getClass().getClassLoader().getResourceAsStream("media/dash/thumb_1.jpg")) {
            lSprite = BitmapFactory.decodeStream(lIn);
        }
        start("harmonic/vod.json", "update 4");
        // 1500 ms falls in cell 1 at x 32, so the cropped bitmap is 32 wide and its centre matches
        // sprite pixel (48, 9).
        view.update(thumbnails);
        view.seekTimewithPosition(1500);
        Loop.until(() -> view.getFinalBm() != null, 10000);
        assertEquals(32, view.getFinalBm().getWidth());
        assertEquals(lSprite.getPixel(48, 9), centre(view.getFinalBm()));
        // 3500 ms selects a cell whose centre matches sprite pixel (48, 27).
        view.seekTimewithPosition(3500);
        Loop.until(() -> centre(view.getFinalBm()) == lSprite.getPixel(48, 27), 10000);

        start("harmonic/live.json", "update 2");
        view.update(thumbnails);
        // The live thumbnails have no location, so seeking by epoch shows the whole image, 64
        // pixels wide.
        view.seekTimewithEpoch(LIVE_START + 2500);
        Loop.until(() -> view.getFinalBm() != null, 10000);
        assertEquals(64, view.getFinalBm().getWidth());
    }

    @Test
    public void viewShowsACachedPlainImageAgainWhenSeekingBack() {
        OTVHarmonicThumbnailView lView = new OTVHarmonicThumbnailView(app);
        // Two plain images with no location, shown whole, one for each four-second span.
        lView.update(List.of(new HarmonicThumbnail(0, 4000, server.url("dash/thumb_1.jpg"), null),
                new HarmonicThumbnail(4000, 8000, server.url("dash/thumb_2.jpg"), null)));
        lView.seekTimewithPosition(1000);
        Loop.until(() -> lView.getFinalBm() != null, 10000);
        Bitmap lFirst = lView.getFinalBm();
        lView.seekTimewithPosition(5000);
        Loop.until(() -> lView.getFinalBm() != lFirst, 10000);
        // Seeking back must yield the very same Bitmap instance, which shows the first download
        // was cached rather than fetched again.
        lView.seekTimewithPosition(2000);
        Loop.until(() -> lView.getFinalBm() == lFirst, 10000);
    }

    @Test
    public void eachEpochSeekShowsItsOwnCellAlsoFromACachedSheet() throws Exception {
        Bitmap lSprite = image("dash/thumb_1.jpg");
        String lUrl = server.url("harmonic/sprite.jpg");
        OTVHarmonicThumbnailView lView = new OTVHarmonicThumbnailView(app);
        // Both thumbnails share one sprite URL with different cells, so the second seek reuses the
        // cached sheet yet must crop its own cell.
        lView.update(List.of(new HarmonicThumbnail(LIVE_START, LIVE_START + 1000, lUrl, "0,0,32,18"),
                new HarmonicThumbnail(LIVE_START + 1000, LIVE_START + 2000, lUrl, "32,18,32,18")));
        lView.seekTimewithEpoch(LIVE_START + 500);
        Loop.until(() -> centre(shown(lView)) == lSprite.getPixel(16, 9), 10000);
        lView.seekTimewithEpoch(LIVE_START + 1500);
        Loop.until(() -> centre(lView.getFinalBm()) == lSprite.getPixel(48, 27), 10000);
        // Also waits until the displayed drawable has caught up with the final bitmap.
        Loop.until(() -> shown(lView) == lView.getFinalBm(), 10000);
    }

    @Test
    public void aSlowOrFailedDownloadIsKeptForItsOwnThumbnailAndFetchedAgainAfterAFailure() throws Exception {
        int lFirst = centre(image("dash/thumb_1.jpg"));
        int lSecond = centre(image("dash/thumb_2.jpg"));
        // The first image is served after 300 ms, so the seek to 5000 overtakes it and the second
        // image is shown first.
        AtomicInteger lSlow = serveImage("/harmonic/slow.jpg", 300, false);
        OTVHarmonicThumbnailView lView = new OTVHarmonicThumbnailView(app);
        lView.update(List.of(new HarmonicThumbnail(0, 4000, server.url("harmonic/slow.jpg"), null),
                new HarmonicThumbnail(4000, 8000, server.url("dash/thumb_2.jpg"), null)));
        lView.seekTimewithPosition(1000);
        lView.seekTimewithPosition(5000);
        // The wait ends once the slow request has been answered, and the extra 300 ms pause
        // follows. Seeking back must then show the first image, so the late download was kept for
        // its own thumbnail.
        Loop.until(() -> centre(lView.getFinalBm()) == lSecond && lSlow.get() == 1, 10000);
        Thread.sleep(300);
        lView.seekTimewithPosition(2000);
        Loop.until(() -> centre(lView.getFinalBm()) == lFirst, 10000);

        // The first request to late.jpg gets a 503. A second seek to the same time must fetch
        // again and show the image, so the failure is not kept.
        AtomicInteger lRequests = serveImage("/harmonic/late.jpg", 0, true);
        OTVHarmonicThumbnailView lLate = new OTVHarmonicThumbnailView(app);
        lLate.update(List.of(new HarmonicThumbnail(0, 4000, server.url("harmonic/late.jpg"), null)));
        lLate.seekTimewithPosition(1000);
        Loop.until(() -> lRequests.get() == 1, 10000);
        lLate.seekTimewithPosition(1000);
        Loop.until(() -> lLate.getFinalBm() != null, 10000);
    }

    @Test
    public void seeksDoNotLeaveAThreadEach() {
        OTVHarmonicThumbnailView lView = new OTVHarmonicThumbnailView(app);
        lView.update(List.of(new HarmonicThumbnail(0, 4000, server.url("dash/thumb_1.jpg"), null)));
        // Twenty seeks to the same time must leave fewer than five threads more than before they
        // started.
        int lThreads = Thread.activeCount();
        for (int i = 0; i < 20; i++) {
            lView.seekTimewithPosition(1000);
        }
        Loop.until(() -> lView.getFinalBm() != null, 10000);
        assertTrue(Thread.activeCount() < lThreads + 5);
    }
}
