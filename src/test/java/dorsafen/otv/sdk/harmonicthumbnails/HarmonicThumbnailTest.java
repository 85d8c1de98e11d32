package dorsafen.otv.sdk.harmonicthumbnails;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class HarmonicThumbnailTest {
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
            events.add("update " + (xThumbnails == null ? "null" : xThumbnails.size()));
        }
        public void error(int xError) { events.add("error " + xError); }
        public void noThumbnails() { events.add("noThumbnails"); }
    };

    @Before
    public void setUp() {
        server = new MediaServer().alias("/harmonic/sprite.jpg", "dash/thumb_1.jpg", "image/jpeg");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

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

    private static int centre(Bitmap xBitmap) {
        return xBitmap == null ? 0 : xBitmap.getPixel(16, 9);
    }

    @Test
    public void controllerReportsTheIndexAndRefetchesALiveOneUntilStopped() {
        OTVHarmonicThumbnailController lVod = start("harmonic/vod.json", "update 4");
        String lSprite = server.url("harmonic/sprite.jpg");
        assertEquals("1000 2000 " + lSprite + " 32,0,32,18", describe(1));
        lVod.stop();
        assertEquals("preparing,prepared,update 4,update null", String.join(",", events));

        OTVHarmonicThumbnailController lLive = start("harmonic/live.json", "update 2");
        assertEquals((LIVE_START + 2000) + " " + (LIVE_START + 3000) + " " + lSprite + " null", describe(1));
        Loop.run(900);
        assertEquals("preparing,prepared,update 2", String.join(",", events));
        Loop.until(() -> events.size() == 4, 10000);
        lLive.stop();
        Loop.run(2000);
        assertEquals("preparing,prepared,update 2,update 2,update null", String.join(",", events));
    }

    @Test
    public void anIndexThatIsMissingOrNotJsonEndsWithoutThumbnails() {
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
        view.update(thumbnails);
        view.seekTimewithPosition(1500);
        Loop.until(() -> view.getFinalBm() != null, 10000);
        assertEquals(32, view.getFinalBm().getWidth());
        assertEquals(lSprite.getPixel(48, 9), centre(view.getFinalBm()));
        view.seekTimewithPosition(3500);
        Loop.until(() -> centre(view.getFinalBm()) == lSprite.getPixel(48, 27), 10000);

        start("harmonic/live.json", "update 2");
        view.update(thumbnails);
        view.seekTimewithEpoch(LIVE_START + 2500);
        Loop.until(() -> view.getFinalBm() != null, 10000);
        assertEquals(64, view.getFinalBm().getWidth());
    }

    @Test
    public void viewShowsACachedPlainImageAgainWhenSeekingBack() {
        OTVHarmonicThumbnailView lView = new OTVHarmonicThumbnailView(app);
        lView.update(List.of(new HarmonicThumbnail(0, 4000, server.url("dash/thumb_1.jpg"), null),
                new HarmonicThumbnail(4000, 8000, server.url("dash/thumb_2.jpg"), null)));
        lView.seekTimewithPosition(1000);
        Loop.until(() -> lView.getFinalBm() != null, 10000);
        Bitmap lFirst = lView.getFinalBm();
        lView.seekTimewithPosition(5000);
        Loop.until(() -> lView.getFinalBm() != lFirst, 10000);
        lView.seekTimewithPosition(2000);
        Loop.until(() -> lView.getFinalBm() == lFirst, 10000);
    }
}
