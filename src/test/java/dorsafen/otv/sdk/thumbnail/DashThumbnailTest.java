/*
 * Tests DASH thumbnails from two ends: through OTVVideoView, which reports the image adaptation
 * set to an IOTVThumbnailListener, and through DashThumbnailParser fed edited copies of the
 * manifest_thumbs.mpd resource. Every run records listener callbacks into events. waitForEnd
 * blocks until a terminal callback (prepared, noThumbnails or an error), returns the joined
 * sequence and clears the list, so successive calls in one test see only their own events. The
 * prepared view is kept in a field and checked through its cells' start times and the pixel
 * colours it shows.
 */
package dorsafen.otv.sdk.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;
import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class DashThumbnailTest {
    /**
     * Eight cell starts 750 ms apart: two 3 s sprites, each split into four cells of 3000 / 4 =
     * 750 ms.
     */
    private static final String FOUR_START_TIMES = "0 750 1500 2250 3000 3750 4500 5250";

    private MediaServer server;
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because prepared may be called on a thread other than the test thread that reads
     * this field.
     */
    private volatile OTVThumbnailView prepared;

    private final IOTVThumbnailListener listener = new IOTVThumbnailListener() {
        public void noThumbnails() { events.add("noThumbnails"); }
        public void preparing() { events.add("preparing"); }
        public void prepared(OTVThumbnailView xView) { prepared = xView; events.add("prepared"); }
        public void error(int xReason) { events.add("error " + xReason); }
    };

    @Before
    public void setUp() {
        server = new MediaServer();
        app = RuntimeEnvironment.getApplication();
        OTVSDK.load(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to 20 s for a terminal callback; clearing afterwards lets a later call in the same
     * test start from an empty list.
     */
    private String waitForEnd() {
        Loop.until(() -> events.contains("prepared") || events.contains("noThumbnails")
                || events.stream().anyMatch(e -> e.startsWith("error")), 20000);
        String lEvents = String.join(",", events);
        events.clear();
        return lEvents;
    }

    /**
     * stopPlayback runs only after waitForEnd returns, so the view's thumbnail work is not stopped
     * before it reports.
     */
    private String play(String path) {
        OTVVideoView lView = new OTVVideoView(app);
        lView.setThumbnailListener(listener);
        lView.setVideoPath(server.url(path));
        String lEvents = waitForEnd();
        lView.stopPlayback();
        return lEvents;
    }

    /** manifest_thumbs.mpd with {@code from} replaced by {@code to}. */
    private static String manifest(String from, String to) throws IOException {
        try (InputStream lIn = DashThumbnailTest.class.getClassLoader().getResourceAsStream("media/dash/manifest_thumbs.mpd")) {
            // manifest("", "") returns the resource unedited, since replacing the empty string
            // with the empty string changes nothing.
            return new String(lIn.readAllBytes(), StandardCharsets.UTF_8).replace(from, to);
        }
    }

    private String parse(String xManifest, Integer xBandwidth) {
        DashThumbnailParser lParser = new DashThumbnailParser(app);
        // With null the parser keeps its own bandwidth setting.
        if (xBandwidth != null) {
            lParser.setBandwidth(xBandwidth);
        }
        lParser.parse(server.url("dash/manifest_thumbs.mpd"), xManifest, listener);
        return waitForEnd();
    }

    private static String starts(OTVThumbnailView xView) {
        StringBuilder lOut = new StringBuilder();
        for (OTVThumbnail lThumbnail : xView.getThumbnails()) {
            lOut.append(lThumbnail.startTime).append(' ');
        }
        return lOut.toString().trim();
    }

    private static int shownColour(OTVThumbnailView xView) {
        // Samples pixel (16, 9), the same point colour reads from a thumbnail's decoded image
        // data, to tell which cell the view shows.
        return ((BitmapDrawable) xView.getDrawable()).getBitmap().getPixel(16, 9);
    }

    private static int colour(OTVThumbnail xThumbnail) {
        Bitmap lBitmap = BitmapFactory.decodeByteArray(xThumbnail.imageData, 0, xThumbnail.imageData.length);
        return lBitmap.getPixel(16, 9);
    }

    @Test
    public void videoViewReportsThumbnailsOfTheImageAdaptationSet() {
        assertEquals("preparing,prepared", play("dash/manifest_thumbs.mpd"));
        assertEquals(FOUR_START_TIMES, starts(prepared));
        assertEquals("noThumbnails", play("dash/manifest.mpd"));
        // A 404 with no body for the second sprite is expected to turn the whole preparation into
        // an I/O error rather than a partial list.
        server.handle("/dash/thumb_2.jpg", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        assertEquals("preparing,error " + OTVThumbnailError.ERROR_IO, play("dash/manifest_thumbs.mpd"));
    }

    @Test
    public void parserTakesTheRepresentationClosestToTheBandwidthAndCancels() throws Exception {
        // Inserts a 64x36 single-tile representation at 9000 ahead of the original. With no
        // bandwidth set, the expected cells are one per 3 s sprite (0 and 3000). With 2500 set,
        // the original representation's eight cells are expected again.
        String lTwoRepresentations = manifest("<Representation id=\"thumbs\"",
                "<Representation id=\"big\" bandwidth=\"9000\" width=\"64\" height=\"36\">"
                + "<EssentialProperty schemeIdUri=\"http://dashif.org/thumbnail_tile\" value=\"1x1\"/></Representation>"
                + "<Representation id=\"thumbs\"");
        assertEquals("preparing,prepared", parse(lTwoRepresentations, null));
        assertEquals("0 3000", starts(prepared));
        assertEquals("preparing,prepared", parse(lTwoRepresentations, 2500));
        assertEquals(FOUR_START_TIMES, starts(prepared));

        // The handler signals once the first sprite is requested, then holds the answer for 300
        // ms, so cancelParse lands during the download; after that only preparing may have been
        // reported.
        CountDownLatch lRequested = new CountDownLatch(1);
        server.handle("/dash/thumb_1.jpg", ex -> {
            lRequested.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] lSprite = getClass().getClassLoader().getResourceAsStream("media/dash/thumb_1.jpg").readAllBytes();
            ex.sendResponseHeaders(200, lSprite.length);
            ex.getResponseBody().write(lSprite);
            ex.close();
        });
        DashThumbnailParser lParser = new DashThumbnailParser(app);
        lParser.parse(server.url("dash/manifest_thumbs.mpd"), manifest("", ""), listener);
        lRequested.await();
        lParser.cancelParse();
        Loop.run(200);
        assertEquals("[preparing]", events.toString());
    }

    @Test
    public void cellStartTimesAreRelativeToThePeriodWithAPresentationTimeOffset() throws Exception {
        // An offset of 10 at timescale 1 must not shift the cells, because start times count from
        // the period start.
        assertEquals("preparing,prepared", parse(manifest("timescale=\"1\"", "timescale=\"1\" presentationTimeOffset=\"10\""), null));
        assertEquals(FOUR_START_TIMES, starts(prepared));
    }

    @Test
    public void theLastSpriteOfATemplateWithAnEndNumberOrOfASegmentListEndsWithThePeriod() throws Exception {
        // endNumber 2 and an explicit two-entry SegmentList describe the same two sprites; the
        // last sprite is still expected to yield all four cells.
        assertEquals("preparing,prepared", parse(manifest("duration=\"3\" timescale=\"1\"", "duration=\"3\" timescale=\"1\" endNumber=\"2\""), null));
        assertEquals(FOUR_START_TIMES, starts(prepared));
        assertEquals("preparing,prepared", parse(manifest("<SegmentTemplate media=\"thumb_$Number$.jpg\" duration=\"3\" timescale=\"1\" startNumber=\"1\"/>",
                "<SegmentList duration=\"3\" timescale=\"1\"><SegmentURL media=\"thumb_1.jpg\"/><SegmentURL media=\"thumb_2.jpg\"/></SegmentList>"), null));
        assertEquals(FOUR_START_TIMES, starts(prepared));
    }

    @Test
    public void aPlainTemplateKeepsOneTileDurationInTheSpriteThatThePresentationEndsIn() throws Exception {
        // The presentation is cut to 4.5 s, which ends inside the second sprite (3000 to 6000),
        // yet all eight cells through 5250 are still expected.
        assertEquals("preparing,prepared", parse(manifest("mediaPresentationDuration=\"PT6.0S\"", "mediaPresentationDuration=\"PT4.5S\""), null));
        assertEquals(FOUR_START_TIMES, starts(prepared));
    }

    @Test
    public void updateDropsTheRemovedThumbnailsFromTheList() {
        // The list is a mutable ArrayList because the view is expected to work on the very list it
        // was given. update with 2 drops the first two entries (0 and 1000) and appends 3000, and
        // the caller's list shrinks to two as well.
        List<OTVThumbnail> lList = new ArrayList<>(List.of(new OTVThumbnail(0, new byte[0]), new OTVThumbnail(1000, new byte[0]), new OTVThumbnail(2000, new byte[0])));
        OTVThumbnailView lView = new OTVThumbnailView(app);
        lView.setThumbnails(lList);
        lView.update(List.of(new OTVThumbnail(3000, new byte[0])), 2);
        assertEquals("2000 3000", starts(lView));
        assertEquals(2, lList.size());
    }

    @Test
    public void seekTimeShowsTheThumbnailOfThatTime() {
        play("dash/manifest_thumbs.mpd");
        List<OTVThumbnail> lThumbnails = prepared.getThumbnails();
        // 800 ms falls in the cell starting at 750 (index 1), not the one at 0; 3000 hits index 4
        // exactly; 60000 lies past the last cell and is expected to show index 7.
        prepared.seekTime(800);
        assertEquals(colour(lThumbnails.get(1)), shownColour(prepared));
        assertNotEquals(colour(lThumbnails.get(0)), shownColour(prepared));
        prepared.seekTime(3000);
        assertEquals(colour(lThumbnails.get(4)), shownColour(prepared));
        prepared.seekTime(60000);
        assertEquals(colour(lThumbnails.get(7)), shownColour(prepared));
    }
}
