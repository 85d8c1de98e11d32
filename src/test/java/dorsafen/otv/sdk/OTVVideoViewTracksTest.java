/*
 * Robolectric tests that play local media in an OTVVideoView and check the track list it builds,
 * how track selection changes it, that side-loaded subtitles and HLS captions show up, and how the
 * bandwidth, resolution and player-configuration caps pick a video representation. setUp registers
 * decoders for the video/avc and audio/mp4a-latm sample types, loads the SDK and builds a fresh
 * view. tearDown stops playback, then the MediaServer, then clears VideoOutput. Every wait polls
 * the view through Loop.until, with no listeners. The cap tests rely on the DASH manifest having
 * two video representations, at 24000 and 12000 bps.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;
import android.view.ViewGroup;

import com.google.android.exoplayer2.text.Cue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import testutil.Loop;
import testutil.MediaServer;
import testutil.VideoOutput;

@RunWith(RobolectricTestRunner.class)
public class OTVVideoViewTracksTest {
    private MediaServer server;
    private OTVVideoView view;

    @Before
    public void setUp() {
        // Both sample types in the test media get a decoder registered with VideoOutput, and
        // tearDown's VideoOutput.reset drops them again so registrations do not carry over between
        // tests.
        VideoOutput.registerDecoder("video/avc");
        VideoOutput.registerDecoder("audio/mp4a-latm");
        server = new MediaServer();
        Application app = RuntimeEnvironment.getApplication();
        OTVSDK.load(app);
        view = new OTVVideoView(app);
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop();
        VideoOutput.reset();
    }

    /**
     * Polls for up to 20 seconds until the view lists exactly count tracks and returns the array
     * read after the wait. The list grows as sources are parsed, so a shorter list seen along the
     * way does not end the wait.
     */
    private OTVTrackInfo[] tracksOnceListed(int count) {
        Loop.until(() -> view.getOTVTrackInfo() != null && view.getOTVTrackInfo().length == count, 20000);
        return view.getOTVTrackInfo();
    }

    /**
     * Reads the track list again on each call, so it can sit inside Loop.until conditions that
     * wait for a selection to take effect.
     */
    private boolean active(int index) {
        return view.getOTVTrackInfo()[index].isActive();
    }

    /**
     * Loads path, starts playback and waits for a non-zero stream bitrate, then returns it. With
     * the DASH manifest the result is 24000 or 12000, which shows which representation the current
     * caps allowed.
     */
    private int playedBitrate(String path) {
        view.setVideoPath(server.url(path));
        view.start();
        Loop.until(() -> view.getPlaybackStatistics().getStreamBitrate() > 0, 20000);
        return view.getPlaybackStatistics().getStreamBitrate();
    }

    @Test
    public void listsAudioTextAndVideoTracks() {
        view.setVideoPath(server.url("dash/manifest.mpd"));
        // Four entries: one carrying both video representations in its description, two audio
        // languages and one text track.
        OTVTrackInfo[] tracks = tracksOnceListed(4);
        assertEquals(1, tracks[0].getTrackType());
        assertEquals(0, tracks[0].getEncodeType());
        assertTrue(tracks[0].toString().endsWith("videoTracks=[{24000 bps, 128x72, 10.0 fps, avc1.42c00a, par 1.0}, "
                + "{12000 bps, 64x36, 10.0 fps, avc1.42c00a, par 1.0}]}"));
        // describe gives type, encode type, language, name and active flag; of the two type-2
        // entries only the English one is active before any selection.
        assertEquals("2 0 en en true, 2 0 fr fr false, 3 4 en en false",
                describe(tracks[1]) + ", " + describe(tracks[2]) + ", " + describe(tracks[3]));
        assertTrue(tracks[0].isActive());
    }

    private static String describe(OTVTrackInfo t) {
        return t.getTrackType() + " " + t.getEncodeType() + " " + t.getLanguage() + " " + t.getName() + " " + t.isActive();
    }

    @Test
    public void selectAndDeselectChangeThePlayingTracks() {
        view.setVideoPath(server.url("dash/manifest.mpd"));
        tracksOnceListed(4);
        // Selecting index 2 must make index 1, the other type-2 entry, inactive. Selecting the
        // type-3 entry at index 3 leaves that audio choice in place.
        view.selectTrack(2);
        view.selectTrack(3);
        Loop.until(() -> active(2) && !active(1) && active(3), 10000);
        // Deselecting the text track leaves the chosen audio at index 2 active.
        view.deselectTrack(3);
        Loop.until(() -> !active(3) && active(2), 10000);
    }

    @Test
    public void sideLoadedSubtitleCuesReachTheSubtitleView() {
        view.setVideoPath(server.url("mp4/clip.mp4"));
        // The MP4 clip lists two tracks before the subtitle is added; addSubtitleSource returns
        // true and the VTT becomes a third entry at index 2, inactive until selected.
        tracksOnceListed(2);
        assertTrue(view.addSubtitleSource(server.url("subs/en.vtt"), "text/vtt", "en"));
        OTVTrackInfo[] tracks = tracksOnceListed(3);
        assertEquals("3 4 en en false", describe(tracks[2]));
        view.selectTrack(2);
        view.start();
        // Waits up to 20 seconds for the cue text Hello from the VTT file to appear in the
        // subtitle view.
        Loop.until(() -> shownCues().contains("Hello"), 20000);
    }

    /**
     * Finds the first SubtitleView child of the video view, reads the private cues field of that
     * child's first child through Robolectric reflection and joins the cue texts. With no
     * SubtitleView child it returns an empty string, so the caller keeps polling.
     */
    private String shownCues() {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof dorsafen.otv.sdk.ext.SubtitleView) {
                Object cueView = ((ViewGroup) view.getChildAt(i)).getChildAt(0);
                StringBuilder text = new StringBuilder();
                for (Cue cue : ReflectionHelpers.<List<Cue>>getField(cueView, "cues")) {
                    text.append(cue.text);
                }
                return text.toString();
            }
        }
        return "";
    }

    @Test
    public void hlsClosedCaptionsAreListedAndSelectable() {
        view.setVideoPath(server.url("hls/cc_master.m3u8"));
        // Waits for an entry with encode type 1 and track type 3, then scans for the first type-3
        // entry. The wait guarantees the scan stops inside the array, and the assert checks that
        // the entry found is the caption one.
        Loop.until(() -> view.getOTVTrackInfo() != null
                && Arrays.stream(view.getOTVTrackInfo()).anyMatch(t -> t.getEncodeType() == 1 && t.getTrackType() == 3), 20000);
        int cc = 0;
        while (view.getOTVTrackInfo()[cc].getTrackType() != 3) {
            cc++;
        }
        // Copied into a final local so the lambda below can capture it.
        final int index = cc;
        assertEquals("3 1 en en false", describe(view.getOTVTrackInfo()[index]));
        view.selectTrack(index);
        Loop.until(() -> active(index), 10000);
    }

    @Test
    public void maxBandwidthAndResolutionCapTheVideoTrack() {
        // A 20000 bps cap lies between 24000 and 12000, so only the lower representation may play.
        view.setMaxBandwidth(20000);
        assertEquals(20000, view.getMaxBandwidth());
        assertEquals(12000, playedBitrate("dash/manifest.mpd"));
        // Zero clears the bandwidth cap so the resolution cap is tested alone; a 64x36 cap admits
        // only the 64x36 representation.
        view.setMaxBandwidth(0);
        view.setMaxResolution(64, 36);
        assertEquals(Pair.create(64, 36), view.getMaxResolution());
        assertEquals(12000, playedBitrate("dash/manifest.mpd"));
        // Both dimensions zero means no resolution cap, so the 128x72 representation at 24000
        // plays.
        view.setMaxResolution(0, 0);
        assertEquals(24000, playedBitrate("dash/manifest.mpd"));
        // A single nonzero dimension still caps. A width of 100 excludes the 128-wide
        // representation, and below, a height of 50 excludes the 72-high one.
        view.setMaxResolution(100, 0);
        assertEquals(12000, playedBitrate("dash/manifest.mpd"));
        view.setMaxResolution(0, 50);
        assertEquals(12000, playedBitrate("dash/manifest.mpd"));
    }

    @Test
    public void playerConfigurationAppliesAtTheNextSourceAndResets() {
        // buildUpon keeps the 20000 bitrate cap while adding a connect timeout, and the getter
        // shows the cap on trackSelector.maxVideoBitrate.
        OTVPlayerConfiguration config = new OTVPlayerConfiguration.Builder().setMaxVideoBitrate(20000).build();
        view.setPlayerConfiguration(config.buildUpon().setConnectTimeoutMillis(5000).build());
        assertEquals(20000, view.getPlayerConfiguration().trackSelector.maxVideoBitrate);
        assertEquals(12000, playedBitrate("dash/manifest.mpd"));
        // Resetting restores Integer.MAX_VALUE as the bitrate cap, so the next source plays the
        // 24000 representation.
        view.resetPlayerConfiguration();
        assertEquals(Integer.MAX_VALUE, view.getPlayerConfiguration().trackSelector.maxVideoBitrate);
        assertEquals(24000, playedBitrate("dash/manifest.mpd"));
    }
}
