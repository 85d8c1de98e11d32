/*
 * Reports which DRM key systems the device supports and at what security level, optionally
 * narrowed to those with a secure decoder for a given content type. Each key system name is mapped
 * to its scheme UUID by MediaDrmFactory, a MediaDrm is opened just long enough to read its
 * "securityLevel" property, and a non-empty value becomes an OTVDrmInfo. getOTVDrmInfo() returns
 * these entries directly, while the three-argument overload takes them as candidates and keeps a
 * candidate only when a secure decoder can handle the single codec parsed from the content type.
 */
package dorsafen.otv.sdk.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;

public class OTVDRM {
    public static final String MEDIA_TYPE_VIDEO = MimeTypes.BASE_TYPE_VIDEO;
    public static final String MEDIA_TYPE_AUDIO = MimeTypes.BASE_TYPE_AUDIO;

    public static final String WIDEVINE_KS  = "com.widevine.alpha";
    public static final String PLAYREADY_KS = "com.microsoft.playready";
    @SuppressWarnings("WeakerAccess")
    public static final String CONNECT_KS   = "com.dorsafen.connect";

    private static final String TAG = "OTVDRM";
    private static final String SECURITY_LEVEL = "securityLevel";

    // UUID exposed for the Connect key system.
    public static final UUID CONNECT_UUID = new UUID(-5930083867628189075L, -7670962396607644779L);

    private OTVDRM() {
        // Not called
    }

    /**
     * Get all DRM supported by this Android device
     * @return an array of DRM information
     */
    public static OTVDrmInfo[] getOTVDrmInfo() {
        // retrieve DRM info related to all DRM key system
        OTVLog.d(TAG, "Enter");
        // Widevine, PlayReady and Connect are probed in that order, so the array follows that
        // order and leaves out any scheme the device rejects.
        List<OTVDrmInfo> allDRMInfos = getOTVDrmInfoForAllKeySystems();
        OTVLog.d(TAG, "Leave");
        return allDRMInfos.toArray(new OTVDrmInfo[0]);
    }

    /**
     * Get the DRM supported by this android device for a key system and content type
     * @param xDrmName key system identifier, or empty for all key systems
     * @param xMediaType media type - "video" "audio"
     * @param xContentType content type with possible codec description
     * @return an array of DRM information
     */
    public static OTVDrmInfo[] getOTVDrmInfo(String xDrmName, String xMediaType, String xContentType) {
        OTVLog.i(TAG, "Enter - DRM Name: \"" + xDrmName + "\", Media Type: \"" + xMediaType + "\", Content Type: \"" + xContentType + "\"");

        // Only logs; an unexpected MIME type does not stop the lookup, it just tends to yield no
        // results.
        logIfInvalidMimeType(xContentType);

        List<OTVDrmInfo> resultDrmInfo = new ArrayList<>();
        // An empty name means all three key systems; an unrecognised or unsupported name gives an
        // empty list and therefore zero results.
        List<OTVDrmInfo> drmInfosToCheck = getOtvDrmInfosForKeySystem(xDrmName);

        try {
            for (OTVDrmInfo currentDrmInfo: drmInfosToCheck) {
                String codec = getCodec(xContentType);
                String mimeType =  MimeTypes.getMediaMimeType(codec);
                // When no MIME type can be derived from the parsed codec (for example a content
                // type without a codecs part), this key system adds no entry.
                if (mimeType != null) {
                    Format format = new Format.Builder()
                                                .setSampleMimeType(mimeType)
                                                .setCodecs(codec)
                                                .build();

                    // Asks for decoders that are secure (second argument true) and not tunneled
                    // (third argument false), as protected content needs a secure decoder.
                    List<MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, true, false);
                    // Sorting puts decoders that support the format first, which is why the first
                    // one decides the outcome.
                    decoderInfos = MediaCodecUtil.getDecoderInfosSortedByFormatSupport(decoderInfos, format);
                    List<OTVDrmInfo> currentResultInfo = new ArrayList<>();
                    // Only the first decoder is examined: either it supports the format and one
                    // entry carrying the content type is added, or the loop stops with nothing
                    // added.
                    for (MediaCodecInfo mediaCodecInfo : decoderInfos) {
                        if (!mediaCodecInfo.isFormatSupported(format)) {
                            // Format is not supported, and because the list is already sorted
                            // we can stop check
                            break;
                        } else {
                            // One capable decoder is enough: the entry is the same for any other.
                            currentResultInfo.add(new OTVDrmInfo(currentDrmInfo.name(), currentDrmInfo.securityLevel(), xContentType));
                            break;
                        }
                    }

                    resultDrmInfo.addAll(currentResultInfo);
                }
            }
        } catch (MediaCodecUtil.DecoderQueryException e) {
            String resultMessage = "Failed to get decoder info - " + e.getMessage();
            OTVLog.w(TAG, resultMessage);
        }

        OTVLog.i(TAG, "Leave - " + resultDrmInfo.size() + " result(s)");
        return resultDrmInfo.toArray(new OTVDrmInfo[0]);
    }

    private static void logIfInvalidMimeType(String xContentType) {
        // The split needs the exact lower-case ";codecs=" separator;
        // "video/mp4;codecs=avc1.42e01e" gives "video/mp4", while a space after the semicolon
        // leaves the whole string as the MIME type.
        String[] mimeTypes = xContentType.toLowerCase().split(";codecs=");
        String mimeType = mimeTypes[0];
        if (!MimeTypes.isVideo(mimeType) && !MimeTypes.isAudio(mimeType)) {
            OTVLog.d(TAG, "Invalid MIME type (" + mimeType + ") - Expected video or audio.");
        }
    }

    private static String getCodec(String xContentType) {
        String codec = null;
        String[] mimeTypes = xContentType.toLowerCase().split(";codecs=");
        // Exactly one codec is accepted: "audio/mp4;codecs=mp4a.40.2" yields "mp4a.40.2", while
        // two comma-separated codecs or no codecs part give null.
        if (mimeTypes.length == 2) {
            String[] codecs = Util.splitCodecs(mimeTypes[1]);
            if (codecs.length == 1) {
                codec = codecs[0];
            } else if (codecs.length > 1) {
                OTVLog.d(TAG, "Too many codecs, only one should be provided");
            }
        } else {
            OTVLog.d(TAG, "No codec found");
        }

        return codec;
    }

    private static List<OTVDrmInfo> getOtvDrmInfosForKeySystem(String xDrmName) {
        List<OTVDrmInfo> drmInfosToCheck = new ArrayList<>();
        if (xDrmName.isEmpty()) {
            drmInfosToCheck.addAll(getOTVDrmInfoForAllKeySystems());
        } else {
            OTVDrmInfo resultInfo = queryDrmInfo(xDrmName);
            if (resultInfo != null) {
                drmInfosToCheck.add(resultInfo);
            }
        }
        return drmInfosToCheck;
    }

    private static List<OTVDrmInfo> getOTVDrmInfoForAllKeySystems() {
        List<OTVDrmInfo> allDRMInfos = new ArrayList<>();
        OTVDrmInfo otvDrmInfo;
        otvDrmInfo = queryDrmInfo(WIDEVINE_KS);
        if (otvDrmInfo != null) {
            allDRMInfos.add(otvDrmInfo);
        }

        otvDrmInfo = queryDrmInfo(PLAYREADY_KS);
        if (otvDrmInfo != null) {
            allDRMInfos.add(otvDrmInfo);
        }

        otvDrmInfo = queryDrmInfo(CONNECT_KS);
        if (otvDrmInfo != null) {
            allDRMInfos.add(otvDrmInfo);
        }
        return allDRMInfos;
    }

    /**
     * Query DRM information for a given key system ID
     * @param xKeySystem key system identifier
     * @return null or an OTVDrmInfo object according to OTVDrmSecurityLevel
    */
    private static OTVDrmInfo queryDrmInfo(String xKeySystem) {
        OTVDrmInfo queryDrmInfo = null;
        String securityLevel = getSecurityLevel(xKeySystem);
        // An empty string means the scheme could not be created or the property read failed, so
        // the key system is treated as unsupported.
        if (!securityLevel.isEmpty()) {
            queryDrmInfo = new OTVDrmInfo(xKeySystem,
                            OTVDrmSecurityLevel.fromValue(securityLevel));
        }
        return queryDrmInfo;
    }

    private static String getSecurityLevel(String xKeySystem) {
        String securityLevel = "";
        // Returns null for names outside the three known key systems or for schemes the device
        // rejects, leaving the level empty.
        MediaDrm mediaDrm = MediaDrmFactory.createMediaDrm(xKeySystem);
        if (mediaDrm != null) {
            try {
                securityLevel = mediaDrm.getPropertyString(SECURITY_LEVEL);
            } catch (MediaDrm.MediaDrmStateException e) {
                OTVLog.e(TAG, "Failed to retrieve security level for " + xKeySystem + " - " + e.getMessage());
            } finally {
                // close() exists from Android P onward; older releases only offer release(), and
                // either way the MediaDrm is freed even when the property read throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
        return securityLevel;
    }

    static class MediaDrmFactory {
        private MediaDrmFactory() {
        }

        static MediaDrm createMediaDrm(String xKeySystem) {
            OTVLog.i(TAG, "Enter with key system:" + xKeySystem);
            MediaDrm mediaDrm = null;
            try {
                // Any other name matches no branch and leaves mediaDrm null without an exception.
                if (xKeySystem.equals(WIDEVINE_KS)) {
                    mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                } else if (xKeySystem.equals(PLAYREADY_KS)) {
                    mediaDrm = new MediaDrm(C.PLAYREADY_UUID);
                } else if (xKeySystem.equals(CONNECT_KS)) {
                    mediaDrm = new MediaDrm(CONNECT_UUID);
                }
            } catch (UnsupportedSchemeException e) {
                OTVLog.w(TAG, "UnsupportedSchemeException (" + xKeySystem + "): " + e.getMessage());
            }
            OTVLog.i(TAG, "Leave");
            return mediaDrm;
        }
    }
}
