package com.npaw.lib6.dorsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.exoplayer2.Player;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

import dorsafen.otv.sdk.OTVVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class DorsafenAdapterTest {

    @Test
    public void playerEventsBecomeAdapterEventsAndGettersAnswerFromTheView() {
        MediaServer server = new MediaServer();
        Application app = RuntimeEnvironment.getApplication();
        OTVVideoView view = new OTVVideoView(app);
        Plugin plugin = new Plugin(new Options(), app);
        String url = server.url("dash/manifest.mpd");
        view.setVideoPath(url);
        DorsafenAdapter adapter = new DorsafenAdapter(view);
        plugin.setAdapter(adapter);
        view.start();
        Loop.until(() -> view.getCurrentPosition() > 1000, 20000);
        assertEquals(view.getDuration() / 1000.0, adapter.getDuration(), 0.001);
        assertEquals(view.getCurrentPosition() / 1000.0, adapter.getPlayhead(), 0.001);
        assertEquals(url, adapter.getResource());
        assertEquals("Dorsafen", adapter.getPlayerName());
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING);
        adapter.onPlaybackStateChanged(Player.STATE_READY);
        view.seekTo(2500);
        Loop.until(() -> names(plugin).contains("stop"), 30000);
        List<String> names = names(plugin);
        assertTrue(names.toString(), names.containsAll(List.of("start", "join", "bufferBegin", "bufferEnd", "seekBegin", "seekEnd")));

        view.setVideoPath(server.url("dash/missing.mpd"));
        view.start();
        Loop.until(() -> names(plugin).contains("error"), 30000);
        Plugin.Event error = plugin.getEvents().stream().filter(e -> e.getName().equals("error")).findFirst().get();
        // The view reports what = MEDIA_ERROR_UNKNOWN, extra = -1004 for a source that fails.
        assertEquals("1", error.getParams().get("errorCode"));
        assertEquals("-1004", error.getParams().get("errorMessage"));
        view.stopPlayback();
        server.stop();
    }

    private static List<String> names(Plugin plugin) {
        return plugin.getEvents().stream().map(Plugin.Event::getName).collect(Collectors.toList());
    }

    @Test
    public void joinPollingEndsWhenTheAdapterIsUnregistered() {
        MediaServer server = new MediaServer();
        Application app = RuntimeEnvironment.getApplication();
        OTVVideoView view = new OTVVideoView(app);
        Plugin plugin = new Plugin(new Options(), app);
        view.setVideoPath(server.url("dash/manifest.mpd"));
        double[] playhead = {0};
        DorsafenAdapter adapter = new DorsafenAdapter(view) {
            @Override
            public Double getPlayhead() {
                return playhead[0];
            }
        };
        plugin.setAdapter(adapter);
        adapter.onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        adapter.unregisterListeners();
        playhead[0] = 1;
        Loop.run(500);
        assertEquals(List.of("start"), names(plugin));
        view.stopPlayback();
        server.stop();
    }

    @Test
    public void anUnregisteredAdapterHearsNothingFromThePlayer() {
        MediaServer server = new MediaServer();
        Application app = RuntimeEnvironment.getApplication();
        OTVVideoView view = new OTVVideoView(app);
        Plugin plugin = new Plugin(new Options(), app);
        List<Integer> errors = new CopyOnWriteArrayList<>();
        view.setOnErrorListener((mp, what, extra) -> errors.add(extra));
        view.setVideoPath(server.url("dash/missing.mpd"));
        DorsafenAdapter adapter = new DorsafenAdapter(view);
        plugin.setAdapter(adapter);
        adapter.unregisterListeners();
        view.start();
        Loop.until(() -> !errors.isEmpty(), 30000);
        assertEquals(List.of(), names(plugin));
        view.stopPlayback();
        server.stop();
    }
}
