/*
 * Plays sources in an OTVVideoView from a local media server while an injected OTVEventTimeline
 * records events. The tests then check the recorded list and the durations OTVTimelineAnalyzer
 * derives from it. setUp installs and enables the timeline before the view exists, and tearDown
 * detaches it, so each test records into its own instance. playToFirstFrame is the shared step: it
 * sets a source and waits until the decoder reports a rendered frame and the timeline has logged
 * it. Expected startup times, per-source event slices and zap durations are recomputed from the
 * seturl, firstframe and stop timestamps and compared with the analyzer's answers.
 */
package dorsafen.otv.sdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import dorsafen.otv.sdk.OTVVideoView;
import testutil.Loop;
import testutil.MediaServer;
import testutil.VideoOutput;

@RunWith(RobolectricTestRunner.class)
public class OTVEventTimelineTest {
    private MediaServer server;
    private OTVVideoView view;
    private OTVEventTimeline timeline;
    /**
     * VideoOutput.newView fills this with the info codes the view reports; firstFrames counts the
     * rendering-start entries in it.
     */
    private final List<Integer> infos = new ArrayList<>();

    @Before
    public void setUp() {
        VideoOutput.registerAvcDecoder();
        timeline = new OTVEventTimeline();
        OTVEventTimeline.injectOTVEventTimelineInstance(timeline);
        timeline.enable(true);
        server = new MediaServer();
        view = VideoOutput.newView(infos);
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop();
        VideoOutput.reset();
        timeline.enable(false);
        OTVEventTimeline.injectOTVEventTimelineInstance(null);
    }

    /**
     * The count is taken before the path is set, so the wait ends on a new first frame, not on one
     * from an earlier source (after one source, frames is 1 and the loop waits for 2). The second
     * wait covers the lag between the player reporting the frame and the timeline logging
     * firstframe.
     */
    private String playToFirstFrame(String path) {
        long frames = firstFrames();
        view.setVideoPath(server.url(path));
        VideoOutput.show(view);
        Loop.until(() -> firstFrames() > frames, 20000);
        Loop.until(() -> recordedFirstFrames() > frames, 5000);
        return server.url(path);
    }

    private long recordedFirstFrames() {
        return timeline.getTimelineList().stream().filter(e -> e.getCommand().equals("firstframe")).count();
    }

    private long firstFrames() {
        return infos.stream().filter(what -> what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START).count();
    }

    /**
     * Returns the timestamp in ms of the zero-based occurrence-th event with that command; get
     * throws when there are fewer, which fails the test.
     */
    private static long time(List<OTVEvent> events, String command, int occurrence) {
        return events.stream().filter(e -> e.getCommand().equals(command)).skip(occurrence).findFirst()
                .get().getTimestamp().getTime();
    }

    @Test
    public void timelineRecordsThePlaybackEvents() {
        String url = playToFirstFrame("dash/manifest.mpd");
        List<OTVEvent> events = timeline.getTimelineList();
        List<String> names = events.stream().map(e -> e.getType() + " " + e.getCommand()).collect(Collectors.toList());
        assertEquals(Arrays.asList("PLAYBACK seturl", "PLAYBACK start", "MANIFEST_DL network_start",
                "MANIFEST_DL network_complete"), names.subList(0, 4));
        // The message is the whole name list, so a failure shows the order actually recorded.
        assertTrue(names.toString(), names.indexOf("PLAYBACK firstframe") > names.indexOf("SEGMENT_DL network_complete"));
        for (OTVEvent manifest : timeline.getTimelineList(OTVEvent.TYPE_MANIFEST_DL)) {
            assertEquals(OTVEvent.buildEventExtraJson(url, null), manifest.getExtra());
        }
        // getTimelineList(1) is expected to hold just the most recent event.
        assertEquals(events.get(events.size() - 1), timeline.getTimelineList(1).get(0));

        OTVEvent firstFrame = events.get(names.indexOf("PLAYBACK firstframe"));
        // removeTimeline is given the first frame's timestamp; after stop, the check expects the
        // firstframe event to survive and nothing earlier than it to remain first.
        timeline.removeTimeline(firstFrame.getTimestamp());
        view.stopPlayback();
        Loop.until(() -> timeline.getTimelineList().stream().anyMatch(e -> e.getCommand().equals("stop")), 5000);
        List<OTVEvent> kept = timeline.getTimelineList();
        assertTrue(kept.contains(firstFrame) && !kept.get(0).getTimestamp().before(firstFrame.getTimestamp()));
    }

    @Test
    public void analyzerComputesStartupAndZapFromTwoSources() {
        String a = playToFirstFrame("dash/manifest.mpd");
        String b = playToFirstFrame("mp4/clip.mp4");
        view.stopPlayback();
        Loop.until(() -> timeline.getTimelineList("PLAYBACK").stream().filter(e -> e.getCommand().equals("stop")).count() == 2, 5000);
        List<OTVEvent> playback = timeline.getTimelineList("PLAYBACK");
        long setA = time(playback, "seturl", 0);
        long setB = time(playback, "seturl", 1);
        long firstFrameA = time(playback, "firstframe", 0);
        long firstFrameB = time(playback, "firstframe", 1);
        // Startup per source is firstframe minus seturl of that source: seturl at 1000 and
        // firstframe at 1800 would give the pair of the URL and 800.
        assertEquals(Arrays.asList(Pair.create(a, firstFrameA - setA), Pair.create(b, firstFrameB - setB)),
                OTVTimelineAnalyzer.getStartupTimeDurations());
        assertEquals(Collections.singletonList(firstFrameB - setB), OTVTimelineAnalyzer.getStartupTimeDurations(b));

        List<OTVEvent> events = timeline.getTimelineList();
        int indexOfSetB = events.indexOf(playback.stream().filter(e -> e.getCommand().equals("seturl")).skip(1).findFirst().get());
        // The events of source a are every event before the second seturl, which opens source b.
        assertEquals(events.subList(0, indexOfSetB), OTVTimelineAnalyzer.getStreamEventDetails(a));
        // The zap runs from the stop of the first source to the first frame of the second; the
        // app's later stop does not move it.
        assertEquals(firstFrameB - time(playback, "stop", 0), OTVTimelineAnalyzer.getZapDuration(a, b));
    }

    @Test
    public void analyzerTimesEachSourceToItsOwnFirstFrame() {
        List<Integer> errors = new ArrayList<>();
        view.setOnErrorListener((mp, what, extra) -> errors.add(what));
        String gone = server.url("dash/none.mpd");
        view.setVideoPath(gone);
        VideoOutput.show(view);
        Loop.until(() -> !errors.isEmpty(), 20000);
        String a = playToFirstFrame("dash/manifest.mpd");
        Loop.until(view::isPlaying, 20000);
        // The seek is expected to log a second firstframe for a, which must not change a's startup
        // time.
        view.seekTo(1000);
        Loop.until(() -> recordedFirstFrames() == 2, 20000);
        playToFirstFrame("mp4/clip.mp4");
        Loop.until(() -> recordedFirstFrames() == 3, 10000);
        List<OTVEvent> playback = timeline.getTimelineList("PLAYBACK");
        assertEquals(Collections.emptyList(), OTVTimelineAnalyzer.getStartupTimeDurations(gone));
        long firstFrameA = time(playback, "firstframe", 0);
        // a's seturl is occurrence 1 because the failed source logged the first one; the first
        // firstframe is a's because the failed source never rendered.
        assertEquals(Collections.singletonList(firstFrameA - time(playback, "seturl", 1)), OTVTimelineAnalyzer.getStartupTimeDurations(a));
        // The zap away from the failed source starts at its stop, the first stop event.
        assertEquals(firstFrameA - time(playback, "stop", 0), OTVTimelineAnalyzer.getZapDuration(gone, a));
    }

    @Test
    public void zapDurationIsTheFirstZapEvenWhenTheAppZapsBackLater() {
        String a = playToFirstFrame("dash/manifest.mpd");
        String b = playToFirstFrame("mp4/clip.mp4");
        playToFirstFrame("dash/manifest.mpd");
        List<OTVEvent> playback = timeline.getTimelineList("PLAYBACK");
        // Three sources give two stops and three first frames; the zap from a to b must use the
        // first stop and b's firstframe (occurrence 1), not the later switch back to a's URL.
        assertEquals(time(playback, "firstframe", 1) - time(playback, "stop", 0), OTVTimelineAnalyzer.getZapDuration(a, b));
    }
}
