package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Lets the video renderer render frames under Robolectric: an AVC decoder and a valid surface. */
public final class VideoOutput {
  private VideoOutput() {}

  /** Registers a pass-through video/avc decoder. Call {@link #reset} after the test. */
  public static void registerAvcDecoder() {
    registerDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
  }

  /** Registers a pass-through decoder of the MIME type. Call {@link #reset} after the test. */
  public static void registerDecoder(String mime) {
    reset();
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
    if (mime.startsWith("video")) {
      MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
      level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
      level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
      caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
          .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
    }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("dec." + mime).setCapabilities(caps.build()).build());
    ShadowMediaCodec.addDecoder("dec." + mime,
        new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
  }

  /** Drops the player's cached decoder lists, which outlive Robolectric's codec list. */
  public static void reset() {
    MediaCodecUtil.clearDecoderInfoCache();
  }

  /** A view of the application that records the info codes it reports. */
  public static OTVVideoView newView(List<Integer> infos) {
    Application app = RuntimeEnvironment.getApplication();
    OTVSDK.load(app);
    OTVVideoView view = new OTVVideoView(app);
    view.addEventListener(OTVVideoView.OTV_EVENT_TYPE_INFO,
        (MediaPlayer.OnInfoListener) (mp, what, extra) -> infos.add(what));
    return view;
  }

  /** Shows the view's surface and starts the source set on it. */
  public static void show(OTVVideoView view) {
    showSurface((SurfaceView) view.getChildAt(0));
    view.start();
  }

  /** Tells the holder's callbacks that a valid surface was created, as a shown window would. */
  private static void showSurface(SurfaceView view) {
    Surface surface = new Surface(new SurfaceTexture(false));
    SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(VideoOutput.class.getClassLoader(),
        new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
  }
}
