/*
 * Drives OTVVideoView through full playback of DASH, HLS and MP4 from a local MediaServer. It also
 * covers content-type detection, error reporting, transport controls and recovery after a network
 * loss. setUp wires the prepared, completion, error and seek-complete listeners into one events
 * list of strings, and the tests poll that list or the view's position with Loop.until. tearDown
 * stops playback before stopping the server.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class OTVVideoViewPlaybackTest {
    private MediaServer server;
    private OTVVideoView view;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = new MediaServer();
        Application app = RuntimeEnvironment.getApplication();
        OTVSDK.load(app);
        view = new OTVVideoView(app);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnCompletionListener(mp -> events.add("completed"));
        view.setOnErrorListener((mp, what, extra) -> {
            events.add("error " + what + " " + extra);
            // Returning true marks the error as handled.
            return true;
        });
        view.setOnSeekCompleteListener(mp -> events.add("seekComplete"));
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop();
    }

    /**
     * Waits for prepared, then for progress past 500 ms, then for completion. Prepared must have
     * fired exactly once across the whole run.
     */
    private void playToTheEnd(String url) {
        view.setVideoPath(url);
        view.start();
        Loop.until(() -> events.contains("prepared"), 20000);
        Loop.until(() -> view.getCurrentPosition() > 500, 20000);
        Loop.until(() -> events.contains("completed"), 30000);
        assertEquals(1, events.stream().filter("prepared"::equals).count());
    }

    @Test
    public void playsDash() {
        playToTheEnd(server.url("dash/manifest.mpd"));
    }

    @Test
    public void playsHls() {
        playToTheEnd(server.url("hls/master.m3u8"));
    }

    @Test
    public void playsMp4() {
        playToTheEnd(server.url("mp4/clip.mp4"));
    }

    @Test
    public void typeOfAUrlWithoutExtensionComesFromItsContentType() {
        // The URL has no extension, so only the application/dash+xml content type can show it is
        // DASH.
        server.alias("/dash/stream", "dash/manifest.mpd", "application/dash+xml");
        playToTheEnd(server.url("dash/stream"));
    }

    @Test
    public void unreachableUrlAndUnsupportedTypeReachOnError() {
        view.setVideoPath(server.url("dash/none.mpd"));
        view.start();
        Loop.until(() -> events.stream().anyMatch(e -> e.startsWith("error")), 30000);
        events.clear();
        // The second argument 7 is rejected without start being called. Within 5 s the first event
        // must be error MEDIA_ERROR_UNKNOWN with extra -1007.
        view.setVideoPath(server.url("dash/manifest.mpd"), 7);
        Loop.until(() -> !events.isEmpty(), 5000);
        assertEquals("error " + MediaPlayer.MEDIA_ERROR_UNKNOWN + " -1007", events.get(0));
    }

    @Test
    public void transport() {
        List<Integer> playbackEvents = new ArrayList<>();
        view.addEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, new OTVVideoView.OnPlaybackListener() {
            @Override
            public boolean onPlayback(int what, int extra) {
                playbackEvents.add(what);
                return true;
            }

            @Override
            public void onPlaybackSpeedChanged(float playbackSpeed) {
            }
        });
        view.setVideoPath(server.url("dash/manifest.mpd"));
        view.start();
        Loop.until(view::isPlaying, 20000);
        // The 6000 ms stream must report its duration within 200 ms.
        assertEquals(6000, view.getDuration(), 200);
        view.pause();
        Loop.until(() -> !view.isPlaying(), 5000);
        view.seekTo(3000);
        Loop.until(() -> events.contains("seekComplete"), 10000);
        // The paused seek must land within 300 ms of 3000 and raise a seeking playback event.
        assertEquals(3000, view.getCurrentPosition(), 300);
        assertTrue(playbackEvents.contains(OTVVideoView.PLAYBACK_EVENT_SEEKING));
        view.resume();
        Loop.until(() -> view.getCurrentPosition() > 3500, 10000);
        // After resuming, more than half of the stream has to be buffered.
        Loop.until(() -> view.getBufferPercentage() > 50, 10000);
        view.setVolume(0.5f, 0.5f);
        view.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        assertEquals(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, view.getVideoScalingMode());
        view.stopPlayback();
        // stopPlayback raises an abort playback event and leaves the view not playing.
        assertTrue(playbackEvents.contains(OTVVideoView.PLAYBACK_EVENT_ABORT));
        assertFalse(view.isPlaying());
    }

    @Test
    public void recoversPlaybackWhenTheNetworkComesBack() {
        AtomicBoolean down = new AtomicBoolean(true);
        // While down is set, the manifest answers 503 with no body (length -1). Otherwise it
        // answers 200 with the real manifest.
        server.handle("/dash/manifest.mpd", exchange -> {
            byte[] mpd = getClass().getResourceAsStream("/media/dash/manifest.mpd").readAllBytes();
            exchange.sendResponseHeaders(down.get() ? 503 : 200, down.get() ? -1 : mpd.length);
            exchange.getResponseBody().write(down.get() ? new byte[0] : mpd);
            exchange.close();
        });
        view.setVideoPath(server.url("dash/manifest.mpd"));
        view.start();
        Loop.until(() -> events.stream().anyMatch(e -> e.startsWith("error")), 30000);
        down.set(false);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        // Each registered network callback gets a loss followed by availability of the active
        // network. The view must then prepare again without a new setVideoPath.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
            callback.onAvailable(network);
        }
        Loop.until(() -> events.contains("prepared"), 30000);
    }
}
