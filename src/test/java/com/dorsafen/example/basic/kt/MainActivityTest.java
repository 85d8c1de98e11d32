package com.dorsafen.example.basic.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.FrameLayout;

import com.npaw.youbora.lib6.plugin.Plugin;

import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import testutil.Loop;
import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MediaServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OTVVideoView view;

    @Before
    public void launch() throws Exception {
        server = new MediaServer();
        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(server.url("dash/manifest.mpd")));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        view = (OTVVideoView) ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0);
    }

    @After
    public void stop() {
        view.stopPlayback();
        server.stop();
    }

    static Plugin plugin(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("plugin");
        field.setAccessible(true);
        return (Plugin) field.get(activity);
    }

    private List<String> recorded() throws Exception {
        return plugin(activity).getEvents().stream().map(Plugin.Event::getName).collect(Collectors.toList());
    }

    private void untilJoined() {
        Loop.until(() -> {
            try {
                return recorded().contains("join");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
    }

    @Test
    public void launchPlaysWithoutATapAndThePluginRecordsStartAndJoin() throws Exception {
        Loop.until(() -> view.isPlaying() && view.getCurrentPosition() > 500, 20000);
        untilJoined();
        assertTrue(recorded().contains("start"));
    }

    @Test
    public void playPauseButtonTogglesAndThePluginRecordsPauseAndResume() throws Exception {
        untilJoined();
        activity.findViewById(R.id.btn_playpause).performClick();
        Loop.until(() -> !view.isPlaying(), 5000);
        activity.findViewById(R.id.btn_playpause).performClick();
        Loop.until(view::isPlaying, 5000);
        List<String> events = recorded();
        assertTrue(events.toString(), events.indexOf("resume") > events.indexOf("pause"));
        assertTrue(events.contains("pause"));
    }

    @Test
    public void seekButtonJumpsTenSecondsAhead() {
        Loop.until(view::isPlaying, 20000);
        view.pause();
        OTVEventTimeline.instance().enable(true);
        int before = view.getCurrentPosition();
        activity.findViewById(R.id.btn_seek).performClick();
        Loop.until(() -> seekStarts().size() > 0, 5000);
        OTVEventTimeline.instance().enable(false);
        String extra = seekStarts().get(seekStarts().size() - 1).getExtra();
        assertTrue(extra, extra.contains("\"" + (before + 10000) + "\""));
    }

    private static List<OTVEvent> seekStarts() {
        return OTVEventTimeline.instance().getTimelineList(OTVEvent.TYPE_PLAYBACK).stream()
                .filter(e -> e.getCommand().equals("seek_start")).collect(Collectors.toList());
    }

    @Test
    public void pausingTheActivityPausesAndAConfigurationChangeKeepsTheView() {
        Loop.until(() -> view.getCurrentPosition() > 1000, 20000);
        controller.pause();
        assertFalse(view.isPlaying());
        controller.resume();
        Loop.until(view::isPlaying, 5000);
        int position = view.getCurrentPosition();
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        FrameLayout frame = activity.findViewById(R.id.frame);
        assertSame(view, frame.getChildAt(0));
        Loop.until(() -> view.getCurrentPosition() > position, 5000);
    }
}
