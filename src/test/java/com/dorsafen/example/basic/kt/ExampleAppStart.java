package com.dorsafen.example.basic.kt;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.npaw.youbora.lib6.plugin.Plugin;

import dorsafen.otv.sdk.OTVVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.Loop;
import testutil.MediaServer;

/**
 * The start of the example app in its host, Robolectric (see README): MainActivity plays a small
 * DASH stream served on 127.0.0.1, its buttons are pressed, and what the player and the analytics
 * plugin report is printed. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppStart {

    @Test
    public void start() throws Exception {
        MediaServer server = new MediaServer();
        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(server.url("dash/manifest.mpd")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        OTVVideoView view = (OTVVideoView) ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0);

        Loop.until(() -> view.getCurrentPosition() > 1500, 30000);
        report("playing", view);
        activity.findViewById(R.id.btn_playpause).performClick();
        Loop.run(500);
        report("after play/pause", view);
        activity.findViewById(R.id.btn_playpause).performClick();
        Loop.run(500);
        report("after play/pause again", view);
        activity.findViewById(R.id.btn_seek).performClick();
        Loop.run(1000);
        report("after seek (+10 s)", view);

        System.out.println("Plugin records:");
        for (Plugin.Event event : MainActivityTest.plugin(activity).getEvents()) {
            System.out.println("  " + event);
        }
        view.stopPlayback();
        server.stop();
    }

    private static void report(String moment, OTVVideoView view) {
        System.out.println(moment + ": playing=" + view.isPlaying() + ", position="
                + view.getCurrentPosition() + " ms, duration=" + view.getDuration() + " ms, bitrate="
                + view.getNetworkStatistics().getAdaptiveStreaming().getSelectedBitrate()
                + ", resolution=" + view.getPlaybackStatistics().getResolution());
    }
}
