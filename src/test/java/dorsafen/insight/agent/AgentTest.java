/*
 * Runs the insight Agent against a local MediaServer whose /insight handler parses each POSTed
 * body as JSON and appends it to posted, so the tests can check exactly what a collector received.
 * Agents built with the raw-resource or device-id constructors are checked through
 * InsightAgent.getInstance().getReports() instead. setUp loads the SDK and creates a fresh
 * OTVVideoView before every test. Each test stores its agent in the field so that tearDown can
 * release it, and tearDown then stops playback and the server in that order. Report waits rely on
 * the last posted report carrying "final" once a session has stopped.
 */
package dorsafen.insight.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsafen.insight.agent.InsightAgent;
import com.dorsafen.insight.agent.api.ContentQuality;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.insight.agent.utils.AgentUtil;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;
import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server handler appends from its own thread while the test thread polls and iterates, so
     * a copy-on-write list lets both run without a ConcurrentModificationException.
     */
    private final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    private MediaServer server;
    private OTVVideoView view;
    private Agent agent;

    @Before
    public void setUp() {
        // The collector: records every report POSTed to /insight.
        server = new MediaServer().handle("/insight", ex -> {
            // Closing the exchange through try-with-resources ends it on both the success and the
            // parse-failure path.
            try (ex) {
                posted.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                // A length of -1 sends no body. A body that fails to parse gets 400 and is never
                // added to posted.
                ex.sendResponseHeaders(204, -1);
            } catch (org.json.JSONException e) {
                ex.sendResponseHeaders(400, -1);
            }
        });
        OTVSDK.load(app);
        view = new OTVVideoView(app);
    }

    @After
    public void tearDown() {
        // Guards a test that fails before it assigns an agent.
        if (agent != null) {
            agent.release();
        }
        view.stopPlayback();
        server.stop();
    }

    private Agent collectorAgent() {
        // The device type is passed in lower case as "tablet", and the collector test at the
        // assertion on deviceType expects it back as "TABLET".
        return new Agent(app, AgentUtil.getInsightConfig(app, server.url("insight"), 1, 1,
                "app", "2.1", "device-1", "tablet", "op-1"));
    }

    /**
     * Content id and channel id get the same value, so reports can be matched on either. The 6000
     * duration gives VOD content a length.
     */
    static ContentInfoHolder content(String type, String id) {
        ContentInfoHolder content = new ContentInfoHolder();
        content.setType(type);
        content.setContentId(id);
        content.setChannelId(id);
        content.setUri("http://127.0.0.1/" + id);
        content.setDuration(6000);
        return content;
    }

    private JSONObject finalReport() {
        // Reports arrive asynchronously, so this polls for up to 10 s until the newest report has
        // final set, then returns that newest report.
        Loop.until(() -> !posted.isEmpty() && posted.get(posted.size() - 1).optBoolean("final"), 10000);
        return posted.get(posted.size() - 1);
    }

    @Test
    public void sessionIsReportedToTheCollectorUntilStopped() throws Exception {
        agent = collectorAgent();
        UserInfoHolder user = new UserInfoHolder();
        user.setUserId("u1");
        agent.startSession(view, content("VOD", "c1"), user);
        view.setVideoPath(server.url("dash/manifest.mpd"));
        view.start();
        // Passing 500 ms before pausing makes sure a playing event happens before the pause.
        Loop.until(() -> view.getCurrentPosition() > 500, 20000);
        view.pause();
        // Waiting for a report with a position above 500 makes the paused progress reach the
        // collector before stopSession ends the session.
        Loop.until(() -> posted.stream().anyMatch(r -> r.optLong("position") > 500), 20000);
        agent.stopSession();
        JSONObject last = finalReport();
        agent.release();

        StringBuilder events = new StringBuilder();
        for (JSONObject report : posted) {
            assertEquals("c1", report.getJSONObject("content").getString("contentId"));
            assertEquals("u1", report.getJSONObject("user").getString("userId"));
            assertEquals("TABLET", report.getJSONObject("device").getString("deviceType"));
            JSONArray list = report.getJSONArray("events");
            for (int i = 0; i < list.length(); i++) {
                events.append(list.getJSONObject(i).getString("type")).append(' ');
            }
        }
        // Joins the event types of every report in posting order. They must contain playing, later
        // pause, and end on stop, for example "playing pause stop ".
        assertTrue(events.toString(), events.toString().matches(".*playing .*pause .*stop $"));
        assertEquals("STOPPED", last.getString("state"));
        // The final report's sequence must equal the number of reports collected, for example 5
        // after five POSTs.
        assertEquals(posted.size(), last.getInt("sequence"));
    }

    @Test
    public void sourceFailuresReachTheReportsByTheirType() throws Exception {
        agent = collectorAgent();
        server.alias("/dash/bad.mpd", "subs/en.vtt", "application/dash+xml");
        List<String> errors = new CopyOnWriteArrayList<>();
        view.setOnErrorListener((mp, what, extra) -> errors.add(what + " " + extra));
        for (String path : new String[] {"dash/none.mpd", "dash/bad.mpd"}) {
            // The error count is taken before each zap, so the wait only ends on this path's own
            // error.
            int before = errors.size();
            view.setVideoPath(server.url(path));
            // after the zap, whose abort ends a running session
            agent.startSession(view, content("VOD", "c1"));
            view.start();
            Loop.until(() -> errors.size() > before, 30000);
            agent.stopSession();
        }
        // One final report per stopped session, so two in all.
        Loop.until(() -> posted.stream().filter(r -> r.optBoolean("final")).count() == 2, 10000);
        StringBuilder types = new StringBuilder();
        for (JSONObject report : posted) {
            JSONArray list = report.optJSONArray("errors");
            for (int i = 0; list != null && i < list.length(); i++) {
                types.append(list.getJSONObject(i).getString("message")).append(' ');
            }
        }
        assertEquals("MEDIA_ERROR_IO MEDIA_ERROR_MALFORMED ", types.toString());
    }

    @Test
    public void configurationComesFromTheRawResource() throws Exception {
        // This constructor takes its configuration from the raw resource, and the expected
        // appName, deviceType and operatorId below come from it.
        agent = new Agent(app);
        agent.startSession(view, content("VOD", "c1"));
        agent.stopSession();
        // Reports are JSON strings, and the last one belongs to the session just stopped.
        List<String> reports = InsightAgent.getInstance().getReports();
        JSONObject device = new JSONObject(reports.get(reports.size() - 1)).getJSONObject("device");
        assertEquals("OTV basic", device.getString("appName"));
        assertEquals("MOBILE", device.getString("deviceType"));
        assertEquals("operator", device.getString("operatorId"));
    }

    @Test
    public void languagesErrorsQualityOffsetAndContentReachTheReports() throws Exception {
        agent = collectorAgent();
        agent.startSession(view, content("VOD", "c1"));
        agent.setSubtitleLanguage("fr");
        agent.setAudioLanguage("en");
        // All setters run between start and stop, so every value must show up in the final report.
        agent.addErrorEvent(7, "boom");
        agent.setContentQuality(ContentQuality.HD);
        agent.setOffsetFromLive(3000);
        // Replacing the content mid-session makes the final report carry the LIVE channel ch2, not
        // c1.
        agent.updateContent(content("LIVE", "ch2"));
        agent.stopSession();
        JSONObject last = finalReport();
        assertEquals("fr", last.getString("subtitleLanguage"));
        assertEquals("en", last.getString("audioLanguage"));
        assertEquals("boom", last.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals("HD", last.getString("quality"));
        assertEquals(3000, last.getLong("offsetFromLive"));
        assertEquals("ch2", last.getJSONObject("content").getString("channelId"));
    }

    @Test
    public void aSecondStartWithoutStopLeavesOneSetOfListeners() throws Exception {
        agent = collectorAgent();
        List<String> errors = new CopyOnWriteArrayList<>();
        view.setOnErrorListener((mp, what, extra) -> errors.add(what + " " + extra));
        view.setVideoPath(server.url("dash/none.mpd"));
        agent.startSession(view, content("VOD", "c1"));
        // A second start without a stop must not register a second set of listeners. One failed
        // load must therefore add up to one error across this session's reports, not two.
        agent.startSession(view, content("VOD", "c1"));
        view.start();
        Loop.until(() -> !errors.isEmpty(), 30000);
        agent.stopSession();
        List<String> reports = InsightAgent.getInstance().getReports();
        // The newest report's sessionId picks out the reports of the second start, and their error
        // arrays are summed.
        String session = new JSONObject(reports.get(reports.size() - 1)).getString("sessionId");
        int reported = 0;
        for (String report : reports) {
            JSONObject json = new JSONObject(report);
            if (json.getString("sessionId").equals(session)) {
                reported += json.getJSONArray("errors").length();
            }
        }
        assertEquals(1, reported);
    }

    @Test
    public void withoutAnInsightAgentTheSettersAreIgnored() {
        // Built from a device id only, without an insight agent. The setters must not throw, and
        // the session still counts as started.
        agent = new Agent("device-1");
        agent.startSession(view, content("VOD", "c1"));
        agent.setOffsetFromLive(3000);
        agent.setAudioLanguage("en");
        agent.updateContent(content("LIVE", "ch2"));
        assertTrue(agent.isSessionStarted());
    }
}
