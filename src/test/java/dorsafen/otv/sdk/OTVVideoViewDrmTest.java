/*
 * Plays protected streams through OTVVideoView with MediaDrm shadowed by ShadowMediaDrm and a
 * local MediaServer. The server serves a protected DASH manifest and answers licence or key
 * requests through a Replier, which records each request line and replies with its set status and
 * body. Two paths are covered: an OTVHttpMediaDrmCallback fetching a DASH licence, and the
 * OTVConnectManager singleton with an OTVConnectMediaDrmCallback supplying the AES key of an HLS
 * stream. The connect manager and the shadow's counters and provisioning flag outlive a test, so
 * tearDown releases and resets them after stopping playback.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.otv.sdk.connect.OTVConnectManager;
import dorsafen.otv.sdk.connect.OTVConnectMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import testutil.Loop;
import testutil.MediaServer;
import testutil.Replier;
import testutil.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OTVVideoViewDrmTest {
    private final MediaServer server = new MediaServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Answers 200 with LICENCE unless a test changes the reply or body, and keeps the requests it
     * received.
     */
    private final Replier licences = new Replier(200, "LICENCE");
    private OTVVideoView view;

    @Before
    public void setUp() {
        // Registers an AAC decoder with Robolectric's codec list for mono 22050 Hz mp4a-latm, so
        // the protected audio track has a decoder to use.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1)).build())
                .build());
        // The shadow decoder copies each input buffer straight to output, using 8192-byte buffers.
        ShadowMediaCodec.addDecoder("aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowMediaDrm.serveProtectedDash(server, "/dash/drm.mpd", "<AudioChannelConfiguration");
        server.handle("/licence", licences);
        Application app = RuntimeEnvironment.getApplication();
        OTVSDK.load(app);
        view = new OTVVideoView(app);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnCompletionListener(mp -> events.add("completed"));
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        OTVConnectManager.releaseInstance();
        ShadowMediaDrm.reset();
        server.stop();
    }

    private void playProtectedDash() {
        view.setMediaDrmCallback(new OTVHttpMediaDrmCallback(server.url("licence")));
        view.setVideoPath(server.url("dash/drm.mpd"));
        view.start();
    }

    @Test
    public void protectedDashGetsItsLicenceFromTheServerAndPlays() {
        playProtectedDash();
        Loop.until(() -> view.getCurrentPosition() > 1000, 30000);
        // Exactly one licence POST for the whole playback.
        assertEquals(1, licences.requests.size());
        assertTrue(licences.requests.get(0).startsWith("POST /licence "));
        // Playback must be under way with only a prepared event, so no error and no completion.
        assertEquals(List.of("prepared"), events);
    }

    @Test
    public void stopPlaybackClosesTheDrmSessionsOfEveryZap() {
        // Three zaps without a stop in between, each one waiting for progress so its DRM session
        // is open.
        for (int i = 0; i < 3; i++) {
            playProtectedDash();
            Loop.until(() -> view.getCurrentPosition() > 500, 30000);
        }
        view.stopPlayback();
        // No DRM session may remain open after stopPlayback, including those of the replaced
        // sources.
        assertEquals(0, ShadowMediaDrm.openSessions.get());
    }

    @Test
    public void licenceServerErrorReachesOnError() {
        // The licence server answers 500 with a JSON error body. The expected error has what -3100
        // and carries its errorCode 1002 as extra.
        licences.reply(500, "{\"errorCode\":1002,\"message\":\"no rights\"}");
        playProtectedDash();
        Loop.until(() -> events.stream().anyMatch(e -> e.startsWith("error")), 30000);
        assertTrue(events.toString(), events.contains("error -3100 1002"));
    }

    private void playConnectHls() throws Exception {
        // The playlist is rewritten so the key URI carries prm=KID1, and that KID1 is what the
        // connect callback later POSTs.
        server.handle("/hls/aes/prm.m3u8", ex -> {
            byte[] playlist = new String(getClass().getResourceAsStream("/media/hls/aes/media.m3u8").readAllBytes())
                    .replace("URI=\"key.bin\"", "URI=\"key.bin?prm=KID1\"").getBytes();
            ex.sendResponseHeaders(200, playlist.length);
            ex.getResponseBody().write(playlist);
            ex.close();
        });
        server.handle("/connect", licences);
        // The connect endpoint replies with the real key bytes, so decrypted segments play to the
        // end.
        licences.body = getClass().getResourceAsStream("/media/hls/aes/key.bin").readAllBytes();
        OTVConnectManager.createInstance(new byte[] {1}, new OTVConnectMediaDrmCallback(server.url("connect")));
        view.setVideoPath(server.url("hls/aes/prm.m3u8"));
        view.start();
    }

    @Test
    public void connectProtectedHlsSegmentsAreDecryptedWhilePlaying() throws Exception {
        // The key file's own URL answers 404 and records hits. No request may reach it, because
        // the key comes only through the connect callback.
        Replier keyFile = new Replier(404, "");
        server.handle("/hls/aes/key.bin", keyFile);
        playConnectHls();
        Loop.until(() -> events.contains("completed"), 30000);
        assertEquals(List.of("prepared", "completed"), events);
        assertEquals(List.of("POST /connect KID1"), licences.requests);
        assertEquals(List.of(), keyFile.requests);
    }

    @Test
    public void descramblingFailureOfAnUnprovisionedConnectDrmReachesOnError() throws Exception {
        // An unprovisioned DRM makes descrambling fail with error -3000 and extra -3004, and no
        // prepared event comes first.
        ShadowMediaDrm.provisioned = false;
        playConnectHls();
        Loop.until(() -> events.stream().anyMatch(e -> e.startsWith("error")), 30000);
        assertEquals(List.of("error -3000 -3004"), events);
    }
}
