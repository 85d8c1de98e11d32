/*
 * Checks the statistics objects of OTVVideoView against streams from a local MediaServer. These
 * cover playback (bitrate, resolution, speed, buffered duration), network (HTTP error, transfers,
 * bitrates, server, usage), rendering (frame rate and drops), time to video start and manifest
 * metadata. VideoOutput registers an AVC decoder, builds a view that records info codes into
 * infos, and has its static state reset in tearDown. play sets the URL and then hands the view to
 * VideoOutput.show. untilFirstFrame waits for MEDIA_INFO_VIDEO_RENDERING_START in infos.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Pair;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import dorsafen.otv.sdk.statistics.HTTPProcessing;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVNetworkStatisticsListener;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatisticsListener;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;
import testutil.Loop;
import testutil.MediaServer;
import testutil.VideoOutput;

@RunWith(RobolectricTestRunner.class)
public class OTVVideoViewStatisticsTest {
    private MediaServer server;
    private OTVVideoView view;
    private final List<String> events = new ArrayList<>();
    private final List<Integer> infos = new ArrayList<>();

    @Before
    public void setUp() {
        VideoOutput.registerAvcDecoder();
        server = new MediaServer();
        view = VideoOutput.newView(infos);
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop();
        VideoOutput.reset();
    }

    private void play(String path) {
        view.setVideoPath(server.url(path));
        VideoOutput.show(view);
    }

    private void untilFirstFrame() {
        Loop.until(() -> infos.contains(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START), 20000);
    }

    @Test
    public void playbackStatisticsFollowTheStream() {
        OTVPlaybackStatistics statistics = view.getPlaybackStatistics();
        statistics.setPlaybackListener(new OTVPlaybackStatisticsListener() {
            @Override
            public void streamBitrateChanged(int newBitrate) {
                events.add("bitrate " + newBitrate);
            }

            @Override
            public void resolutionChanged(int newWidth, int newHeight) {
                events.add("resolution " + newWidth + "x" + newHeight);
            }

            @Override
            public void playbackSpeedChanged(float newPlaybackSpeed) {
                events.add("speed " + newPlaybackSpeed);
            }
        });
        view.setVideoPath(server.url("dash/manifest.mpd"));
        // A one-element array lets the anonymous listener hand the ExoPlayer back to the test. It
        // is overwritten on each event.
        Player[] player = new Player[1];
        view.addExoEventListener(new Player.Listener() {
            @Override
            public void onEvents(Player p, Player.Events e) {
                player[0] = p;
            }
        });
        VideoOutput.show(view);
        untilFirstFrame();
        // The speed is changed on the ExoPlayer directly, yet the statistics listener must report
        // it as "speed 2.0".
        player[0].setPlaybackSpeed(2f);
        Loop.until(() -> events.contains("speed 2.0"), 5000);
        // The stream must settle on 24000 bit/s at 128x72, both as listener events and in the
        // getters.
        assertTrue(events.toString(), events.contains("bitrate 24000") && events.contains("resolution 128x72"));
        assertEquals(24000, statistics.getStreamBitrate());
        assertEquals(Pair.create(128, 72), statistics.getResolution());
        Loop.until(() -> statistics.getBufferedDuration() > 0, 10000);
    }

    /** A live HLS stream whose window of five 2 s segments follows the wall clock. */
    private void serveLiveHls() {
        // Start is set 30 s in the past, so the first request already finds a window of about 15
        // elapsed segments.
        long start = System.currentTimeMillis() - 30000;
        server.handle("/hls/live.m3u8", ex -> {
            // Index of the oldest of five 2 s segments in the window. Example: 30000 ms elapsed
            // gives 15 - 5 = 10, so the window holds segments 10 to 14.
            long first = (System.currentTimeMillis() - start) / 2000 - 5;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first
                    + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + first / 3 + "\n");
            // For first = 10 the names are hi_1, hi_2, hi_0, hi_1, hi_2, and segment 12 gets the
            // discontinuity tag. Each date time is start + i * 2000.
            for (long i = first; i < first + 5; i++) {
                // The three segments of the test media repeat, each round from time 0 again.
                list.append(i % 3 == 0 && i != first ? "#EXT-X-DISCONTINUITY\n" : "")
                        .append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochMilli(start + i * 2000))
                        .append("\n#EXTINF:2.0,\nhi_").append(i % 3).append(".ts\n");
            }
            byte[] body = list.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @Test
    public void liveSpeedChangesReachThePlaybackStatisticsOnTheMainThread() {
        serveLiveHls();
        List<String> speeds = new CopyOnWriteArrayList<>();
        view.getPlaybackStatistics().setPlaybackListener(new OTVPlaybackStatisticsListener() {
            @Override
            public void streamBitrateChanged(int newBitrate) {
            }

            @Override
            public void resolutionChanged(int newWidth, int newHeight) {
            }

            @Override
            public void playbackSpeedChanged(float newPlaybackSpeed) {
                speeds.add(newPlaybackSpeed + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other"));
            }
        });
        // Target a 3 s live offset with the speed kept between 0.9 and 1.5, so catching up has to
        // raise the speed above 1.
        view.setPlayerConfiguration(new OTVPlayerConfiguration.Builder().setLiveTargetOffsetMs(3000)
                .setLiveMinPlaybackSpeed(0.9f).setLiveMaxPlaybackSpeed(1.5f).build());
        play("hls/live.m3u8");
        // Live offsets come from the wall clock, so the looper's clock runs in step with it.
        Loop.until(() -> {
            // Parks 20 ms per poll so that real time passes while the looper runs.
            LockSupport.parkNanos(20_000_000);
            return speeds.stream().anyMatch(s -> Float.parseFloat(s.split(" ")[0]) > 1f);
        }, 20000);
        // Every reported speed change must have been delivered on the main looper.
        assertTrue(speeds.toString(), speeds.stream().allMatch(s -> s.endsWith(" main")));
    }

    @Test
    public void networkStatisticsFollowTheDownloads() throws IOException {
        OTVNetworkStatistics statistics = view.getNetworkStatistics();
        List<HTTPProcessing> transfers = new ArrayList<>();
        statistics.setNetworkStatisticsListener(new OTVNetworkStatisticsListener() {
            @Override
            public void availableBitratesChanged(int[] newAvailableBitrates) {
                events.add("available");
            }

            @Override
            public void selectedBitrateChanged(int newSelectedBitrate) {
                events.add("selected " + newSelectedBitrate);
            }

            @Override
            public void urlChanged(String newUrl, String newFinalUrl) {
                events.add("url " + newFinalUrl);
            }

            @Override
            public void errorChanged(int errorCode, String errorMessage) {
                events.add("error " + errorCode);
            }

            @Override
            public void httpProcessingEnded(HTTPProcessing httpProcessing) {
                transfers.add(httpProcessing);
            }
        });
        play("dash/none.mpd");
        // The missing manifest must reach errorChanged as 404, the getter and the first recorded
        // transfer.
        Loop.until(() -> events.contains("error 404"), 20000);
        assertEquals(404, statistics.getHttpError());
        assertEquals(404, (int) transfers.get(0).getStatus());

        // Cleared so that the lookups below only see transfers of the second play.
        transfers.clear();
        play("dash/manifest.mpd");
        untilFirstFrame();
        String manifest = server.url("dash/manifest.mpd");
        assertTrue(events.toString(), events.contains("url " + manifest) && events.contains("selected 24000")
                && events.contains("available"));
        assertEquals(0, statistics.getHttpError());
        // Available bitrates are listed highest first, and 24000 is the selected one.
        assertArrayEquals(new int[] {24000, 12000}, statistics.getAdaptiveStreaming().getAvailableBitrates());
        assertEquals(24000, statistics.getAdaptiveStreaming().getSelectedBitrate());
        assertTrue(statistics.getContentServer().getUrl().startsWith(server.url("dash/")));
        // Both the byte count and the download bitrate must have grown during playback.
        assertTrue(statistics.getUsage().getBytesDownloaded() > 0 && statistics.getUsage().getDownloadBitrate() > 0);
        HTTPProcessing first = transfers.stream().filter(t -> t.getUrl().equals(manifest)).findFirst().get();
        assertEquals(manifest, first.getUrl());
        assertEquals(200, (int) first.getStatus());
        assertEquals(3203, first.getResponse());
        assertEquals("application/dash+xml", first.getMimeType());
        // A transfer's duration is exactly its end time minus its start time.
        assertEquals(first.getEndTime() - first.getStartTime(), first.getDuration());

        // A byte range of a segment: the server answers 206, and that is the status recorded.
        int size = getClass().getResourceAsStream("/media/hls/hi_0.ts").readAllBytes().length;
        server.handle("/hls/ranged.m3u8", ex -> {
            // The byte range covers the whole file from offset 0, which still makes the request
            // ranged.
            byte[] list = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n#EXT-X-BYTERANGE:" + size
                    + "@0\nhi_0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, list.length);
            ex.getResponseBody().write(list);
            ex.close();
        });
        play("hls/ranged.m3u8");
        String segment = server.url("hls/hi_0.ts");
        Loop.until(() -> transfers.stream().anyMatch(t -> t.getUrl().equals(segment)), 20000);
        assertEquals(206, (int) transfers.stream().filter(t -> t.getUrl().equals(segment)).findFirst().get().getStatus());
    }

    @Test
    public void bytesDownloadedAddUpPastTwoGigabytes() {
        OTVNetworkStatistics.NetworkUsage usage = view.getNetworkStatistics().getUsage();
        // Each call adds to the running total. Two calls of 1.5 billion give 3 billion, beyond the
        // int maximum of 2147483647, so the total is kept as a long.
        usage.setBytesDownloaded(1_500_000_000);
        usage.setBytesDownloaded(1_500_000_000);
        assertEquals(3_000_000_000L, usage.getBytesDownloaded());
    }

    @Test
    public void renderingStatisticsSampleFramesAndDrops() {
        OTVRenderingStatistics statistics = view.getRenderingStatistics();
        play("dash/manifest.mpd");
        Loop.until(() -> view.getCurrentPosition() > 500, 20000);
        // Robolectric's clock jumps ahead of the decoder, so the late frames (about 15 at 10 fps)
        // are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The timer samples each real second, so the clock now runs at about real speed.
        Loop.until(() -> {
            LockSupport.parkNanos(20_000_000);
            return statistics.getFramesPerSecond() > 0 && statistics.getFrameDrops() >= 10;
        }, 10000);
        // The test stream's nominal rate is 10 frames per second.
        assertEquals(10, statistics.getFramesPerSecondNominal());
    }

    @Test
    public void timeToVideoStartIsMeasuredFromSetUrlToTheFirstFrame() {
        long before = System.currentTimeMillis();
        play("dash/manifest.mpd");
        untilFirstFrame();
        long time = view.getTimeToVideoStart();
        // The measured time must be positive and no longer than the wall time since just before
        // play.
        assertTrue(time + " ms", time > 0 && time <= System.currentTimeMillis() - before);
    }

    @Test
    public void metadataListenerGetsTheMpdText() throws IOException {
        List<String> metadata = new ArrayList<>();
        // The listener receives the manifest text, which must equal the resource file decoded as
        // UTF-8.
        view.addOTVMetadataListener(metadata::add);
        play("dash/manifest.mpd");
        Loop.until(() -> !metadata.isEmpty(), 20000);
        byte[] mpd = getClass().getResourceAsStream("/media/dash/manifest.mpd").readAllBytes();
        assertEquals(new String(mpd, StandardCharsets.UTF_8), metadata.get(0));
    }
}
