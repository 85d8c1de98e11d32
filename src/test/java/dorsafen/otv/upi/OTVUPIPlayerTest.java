/*
 * Drives the unified player end to end under Robolectric against a local HTTP server that serves a
 * DASH manifest. Each test registers pass-through decoders, sets a source, fakes a shown surface
 * so loading can go on, then steps the main looper until the listener has recorded the expected
 * events. The listener flattens each callback into a short string in events, so assertions compare
 * plain text such as "load 6 64x36 landscape". setUp builds a fresh server, player and container
 * for each test, and tearDown stops them and clears the decoder cache.
 */
package dorsafen.otv.upi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import dorsafen.otv.sdk.OTVSDK;
import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class OTVUPIPlayerTest {
    private static final String DASH = "application/dash+xml";
    /**
     * Callbacks in arrival order; tests check the first and last entries as well as membership.
     */
    private final List<String> events = new ArrayList<>();
    private MediaServer server;
    private IOTVUPIPlayer player;
    private FrameLayout container;
    /**
     * Kept out of events so the failure test can wait for it to become non-null and then read its
     * code and details.
     */
    private OTVUPIError error;
    /**
     * Kept only so tearDown can release the surface that load hands out.
     */
    private Surface surface;

    private final IOTVUPIEventListener listener = new OTVUPIEventListener() {
        @Override public void onLoadStart(String src, String type) { events.add("loadStart " + type); }
        @Override public void onLoad(int duration, int flags, NaturalSize size) {
            // Duration is rounded to whole seconds, so 5800 ms and 6400 ms both record as "load
            // 6"; size follows as widthxheight and then orientation.
            events.add("load " + Math.round(duration / 1000.0) + " " + size.mWidth + "x" + size.mHeight + " " + size.mOrientation);
        }
        @Override public void onTracksChanged(List<TrackInfo> text, List<TrackInfo> audio, List<TrackInfo> video) {
            events.add("tracks " + encodings(text) + " " + encodings(audio) + " " + encodings(video));
        }
        @Override public void onPlay() { events.add("play"); }
        @Override public void onPlaying() { events.add("playing"); }
        @Override public void onPaused() { events.add("paused"); }
        @Override public void onProgress(int time, int position, int buffered, int duration) {
            // Records only the duration, so "progress 6" appears with the first progress event
            // whose duration rounds to 6 seconds.
            events.add("progress " + Math.round(duration / 1000.0));
        }
        @Override public void onSeek(int position, int seekPosition) { events.add("seek"); }
        @Override public void onEnd() { events.add("end"); }
        @Override public void onError(OTVUPIError xError) { error = xError; }
        @Override public void onAudioTrackSelected(int index) { events.add("audio " + index); }
        @Override public void onTextTrackSelected(int index) { events.add("text " + index); }
        @Override public void onVideoTrackSelected(int index) { events.add("video " + index); }
    };

    private static String encodings(List<IOTVUPIEventListener.TrackInfo> tracks) {
        // Joins each track's encode type in list order, e.g. two audio tracks of type 0 give
        // "[0,0]" and an empty list gives "[]".
        return tracks.stream().map(t -> String.valueOf(t.mEncodeType)).collect(Collectors.joining(",", "[", "]"));
    }

    @Before
    public void setUp() {
        server = new MediaServer();
        Application app = RuntimeEnvironment.getApplication();
        OTVSDK.load(app);
        player = OTVUPIPlayerFactory.createPlayer(app, new OTVUPISource());
        container = new FrameLayout(app);
        player.setView(container);
        player.setEventListener(listener);
    }

    @After
    public void tearDown() {
        // The player stops before the server so it is no longer fetching from it.
        player.stop();
        server.stop();
        // Codecs registered through ShadowMediaCodecList are cached by MediaCodecUtil; clearing
        // here keeps one test's decoders out of the next test's lookups.
        MediaCodecUtil.clearDecoderInfoCache();
        if (surface != null) {
            surface.release();
        }
    }

    /**
     * Registers a decoder named "dec.<mime>" with 65536-byte buffers that copies input straight to
     * output; video types also advertise the flexible YUV420 colour format, audio types none.
     */
    private static void addDecoder(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("dec." + mime)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(mime.startsWith("video") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .build()).build());
        ShadowMediaCodec.addDecoder("dec." + mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // Clears the cache so the player queries the codec list again and sees the decoder just
        // added.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Sets the source and hands the player a surface, as a window does when the view is shown. */
    private void load(String url) {
        player.setSource(new OTVUPISource(url, DASH, "", "", null, null));
        surface = new Surface(new SurfaceTexture(false));
        // Proxy holder whose getSurface returns the test surface; every other method returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        // Relies on the layout setView builds: the container's first child is a group whose first
        // child is the SurfaceView.
        SurfaceView view = (SurfaceView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Fails after 20 s of wall time if no onLoad event has been recorded.
        Loop.until(() -> events.stream().anyMatch(e -> e.startsWith("load ")), 20000);
    }

    /** Serves an edited copy of the DASH manifest. */
    private String edited(UnaryOperator<String> edit) {
        // MediaServer.handle drops any earlier context at this path, so each call serves its own
        // edit; the manifest is read again on every request.
        server.handle("/dash/edited.mpd", exchange -> {
            byte[] body = edit.apply(new String(getClass().getResourceAsStream("/media/dash/manifest.mpd").readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The edited manifest sits in the same folder as the original, so its relative segment
        // URLs resolve to the original media.
        return server.url("dash/edited.mpd");
    }

    private float volume() {
        // Reads through two private fields down to the ExoPlayer so the test checks the volume
        // actually applied, not the value the player remembers.
        Object mediaPlayer = ReflectionHelpers.getField(container.getChildAt(0), "mPlayer");
        return ((ExoPlayer) ReflectionHelpers.getField(mediaPlayer, "mExoPlayer")).getVolume();
    }

    /**
     * Live threads named like java.util.Timer's default threads, "Timer-<n>".
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void playsThroughTheUnifiedInterface() {
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Snapshot taken before the player does any work, to compare against after stop.
        Set<Thread> timers = timerThreads();
        // With autoplay off, loading must not emit "play" until play() is called.
        player.setAutoplay(false);
        load(server.url("dash/manifest.mpd"));
        assertEquals("loadStart DASH", events.get(0));
        assertTrue(events.toString(), events.containsAll(List.of("tracks [6] [0,0] [0]", "load 6 64x36 landscape")));
        assertFalse(events.contains("play"));
        player.play();
        Loop.until(() -> events.contains("progress 6"), 20000);
        assertTrue(events.toString(), events.containsAll(List.of("play", "playing")));
        player.setVolume(0.4f);
        player.setMuted(true);
        // Muting sets the applied volume to 0 while the chosen 0.4 is kept, and unmuting restores
        // it.
        assertEquals(0f, volume(), 0f);
        player.setMuted(false);
        assertEquals(0.4f, volume(), 0f);
        player.pause();
        assertTrue(events.contains("paused"));
        player.seek(3000);
        Loop.until(() -> events.contains("seek"), 10000);
        player.stop();
        assertEquals("end", events.get(events.size() - 1));
        // Passes once every Timer thread alive is one that existed before the test, so any timers
        // the player started have ended.
        Loop.until(() -> timers.containsAll(timerThreads()), 5000);
    }

    @Test
    public void selectsTracks() {
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC);
        // Closes the adaptation set before Representation id="1" and opens a new video set there,
        // so that representation becomes a second video track; playback starts with video index 1.
        load(edited(mpd -> mpd.replace("<Representation id=\"1\"",
                "</AdaptationSet><AdaptationSet id=\"5\" contentType=\"video\"><Representation id=\"1\"")));
        Loop.until(() -> events.containsAll(List.of("audio 0", "video 1")), 10000);
        player.setSelectedAudioTrack(1);
        Loop.until(() -> events.contains("audio 1"), 10000);
        player.setSelectedVideoTrack(0);
        Loop.until(() -> events.contains("video 0"), 10000);
        player.setSelectedTextTrack(0);
        Loop.until(() -> events.contains("text 0"), 10000);
        // Index -1 turns text off and is reported back as "text -1".
        player.setSelectedTextTrack(-1);
        Loop.until(() -> events.contains("text -1"), 10000);
        player.addTextTrack(server.url("subs/en.vtt"), "text/vtt", "fr");
        // After the added subtitle the tracks event lists two text entries, and the video list
        // still holds both tracks.
        Loop.until(() -> events.contains("tracks [6,6] [0,0] [0,0]"), 10000);
        player.setSelectedTextTrack(1);
        Loop.until(() -> events.contains("text 1"), 10000);
    }

    @Test
    public void failingSourcesReachOnErrorAsTheirMappedErrors() {
        // Serves the subtitle file under a manifest path with the DASH type, so the manifest
        // parser gets content that is not a manifest; none.mpd has no resource and gets 404.
        server.alias("/dash/bad.mpd", "subs/en.vtt", DASH);
        // Each case pairs a path with the expected "code what extra" string.
        String[][] cases = {{"dash/none.mpd", "1002 1 -1004"}, {"dash/bad.mpd", "1003 1 -1007"}};
        for (String[] c : cases) {
            // Cleared per case because the wait below only checks for a non-null error.
            error = null;
            player.setSource(new OTVUPISource(server.url(c[0]), DASH, "", "", null, null));
            Loop.until(() -> error != null, 30000);
            assertEquals(c[1], error.getCode() + " " + error.getDetails().getWhat() + " " + error.getDetails().getExtra());
        }
    }

    @Test
    public void encodingsMapToTheUnifiedNumbering() {
        // The first replaceFirst rewrites the first AAC codec string, the second then rewrites the
        // next one, which is by then the first left; the text type becomes TTML.
        load(edited(mpd -> mpd.replaceFirst("mp4a.40.2", "mp4a.6B").replaceFirst("mp4a.40.2", "dtsc")
                .replace("text/vtt", "application/ttml+xml")));
        assertTrue(events.toString(), events.contains("tracks [4] [3,2] [0]"));
    }
}
