/*
 * Checks the DRM systems that OTVDRM reports under ShadowMediaDrm, and how the three-argument
 * getOTVDrmInfo filters them by key system and by whether a secure decoder handles the content
 * type. describe joins name, security level and content type for each entry. An unfiltered entry
 * therefore ends in a space, because its content type is empty.
 */
package dorsafen.otv.sdk.drm;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;
import java.util.stream.Collectors;

import testutil.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OTVDRMTest {

    private static String describe(OTVDrmInfo[] infos) {
        return Arrays.stream(infos).map(i -> i.name() + " " + i.securityLevel() + " " + i.contentType())
                .collect(Collectors.joining(", "));
    }

    @Test
    public void listsTheDrmSystemsWithTheirSecurityLevelAndFiltersBySecureDecoder() {
        assertEquals("com.widevine.alpha OTVDRMSL_HW_DECODE , com.dorsafen.connect OTVDRMSL_HW_DECODE ",
                describe(OTVDRM.getOTVDrmInfo()));

        // Adds a secure-playback AVC baseline level 3.1 decoder to the shadow codec list and
        // clears ExoPlayer's decoder cache so the new codec is seen.
        MediaCodecInfo.CodecProfileLevel avc = new MediaCodecInfo.CodecProfileLevel();
        avc.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        avc.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder.secure")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {avc}).setColorFormats(new int[] {21}).build())
                .build());
        MediaCodecUtil.clearDecoderInfoCache();
        String avcType = "video/mp4;codecs=avc1.42c00a";
        assertEquals("com.widevine.alpha OTVDRMSL_HW_DECODE " + avcType,
                describe(OTVDRM.getOTVDrmInfo(OTVDRM.WIDEVINE_KS, OTVDRM.MEDIA_TYPE_VIDEO, avcType)));
        // An empty key system matches both listed systems when a secure decoder exists.
        assertEquals(2, OTVDRM.getOTVDrmInfo("", OTVDRM.MEDIA_TYPE_VIDEO, avcType).length);
        // The hvc1 content type has no secure decoder here, so nothing is returned. PLAYREADY_KS
        // is not among the listed systems, so it also returns nothing.
        assertEquals("", describe(OTVDRM.getOTVDrmInfo("", OTVDRM.MEDIA_TYPE_VIDEO, "video/mp4;codecs=hvc1.1.6.L93.B0")));
        assertEquals("", describe(OTVDRM.getOTVDrmInfo(OTVDRM.PLAYREADY_KS, OTVDRM.MEDIA_TYPE_VIDEO, avcType)));
    }
}
