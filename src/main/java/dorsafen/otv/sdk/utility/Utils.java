package dorsafen.otv.sdk.utility;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.StatFs;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * Helpers shared by the SDK's packages.
 */
public class Utils {
    private static final String TAG = "Utils";

    /** parseException types */
    public static final int EXCEPTION_TYPE_UNKNOWN = 0;
    public static final int EXCEPTION_TYPE_HTTP_STATUS = 1;
    public static final int EXCEPTION_TYPE_MALFORMED_MANIFEST = 2;
    public static final int EXCEPTION_TYPE_UNREACHABLE = 3;
    public static final int EXCEPTION_TYPE_NO_SPACE = 4;
    public static final int EXCEPTION_TYPE_UNSUPPORTED_MANIFEST = 5;

    private Utils() {
    }

    /**
     * True only inside the SDK's own unit tests, which swap in dummy data; every run of a job,
     * tests of the jobs included, takes the real paths.
     */
    public static boolean isUTTest() {
        return false;
    }

    /**
     * True when the system property "otv.ci" is "true": the player is then made on the main looper.
     */
    public static boolean isCITest() {
        return Boolean.parseBoolean(System.getProperty("otv.ci", "false"));
    }

    public static boolean isRunInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Pair<Integer, Integer> createPair(int first, int second) {
        return new Pair<>(first, second);
    }

    /**
     * Stream keys as "period.group.stream" joined by ","; an empty list gives "".
     */
    public static String encodeStreamKeys(List<StreamKey> streamKeys) {
        StringBuilder builder = new StringBuilder();
        for (StreamKey key : streamKeys) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(key.periodIndex).append('.').append(key.groupIndex).append('.').append(key.streamIndex);
        }
        return builder.toString();
    }

    public static List<StreamKey> decodeStreamKeys(String encoded) {
        List<StreamKey> streamKeys = new ArrayList<>();
        if (encoded == null || encoded.isEmpty()) {
            return streamKeys;
        }
        for (String key : encoded.split(",")) {
            String[] parts = key.split("\\.");
            streamKeys.add(new StreamKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])));
        }
        return streamKeys;
    }

    /**
     * ExoPlayer track type to the OTV (MediaPlayer.TrackInfo) one: video 1, audio 2, text 3, else 0.
     */
    public static int convertTrackType(int exoTrackType) {
        switch (exoTrackType) {
            case C.TRACK_TYPE_VIDEO:
                return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
            case C.TRACK_TYPE_AUDIO:
                return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
            case C.TRACK_TYPE_TEXT:
                return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
            default:
                return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
        }
    }

    /**
     * The SDK's encoding of a format, within its kind. Text: 0 DVB bitmap, 1 CEA-608, 2 CEA-708,
     * 3 ID3, 4 WebVTT, 5 SRT, 6 SMPTE-TT. Audio: 0 AAC, 1 AC3, 2 MPEG, 3 DTS. Video: 0 AVC,
     * 1 HEVC. Anything else is -1.
     */
    public static int convertTrackEncodeType(Format format) {
        String mime = format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
        if (mime == null) {
            return -1;
        }
        switch (mime) {
            case MimeTypes.APPLICATION_DVBSUBS:
            case MimeTypes.VIDEO_H264:
            case MimeTypes.AUDIO_AAC:
                return 0;
            case MimeTypes.APPLICATION_CEA608:
            case MimeTypes.APPLICATION_MP4CEA608:
            case MimeTypes.VIDEO_H265:
            case MimeTypes.AUDIO_AC3:
            case MimeTypes.AUDIO_E_AC3:
                return 1;
            case MimeTypes.APPLICATION_CEA708:
            case MimeTypes.AUDIO_MPEG:
            case MimeTypes.AUDIO_MPEG_L2:
                return 2;
            case MimeTypes.APPLICATION_ID3:
            case MimeTypes.AUDIO_DTS:
            case MimeTypes.AUDIO_DTS_HD:
                return 3;
            case MimeTypes.TEXT_VTT:
                return 4;
            case MimeTypes.APPLICATION_SUBRIP:
                return 5;
            case MimeTypes.APPLICATION_TTML:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Role flags as comma-separated HLS-style characteristics, e.g. "public.accessibility.describes-video".
     */
    public static String translateRoleFlags(int roleFlags) {
        List<String> characteristics = new ArrayList<>();
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            characteristics.add("public.accessibility.describes-video");
        }
        if ((roleFlags & C.ROLE_FLAG_TRANSCRIBES_DIALOG) != 0) {
            characteristics.add("public.accessibility.transcribes-spoken-dialog");
        }
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
            characteristics.add("public.accessibility.describes-music-and-sound");
        }
        if ((roleFlags & C.ROLE_FLAG_EASY_TO_READ) != 0) {
            characteristics.add("public.easy-to-read");
        }
        return String.join(",", characteristics);
    }

    public static String playbackStateString(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "STATE_IDLE";
            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case Player.STATE_READY:
                return "STATE_READY";
            case Player.STATE_ENDED:
                return "STATE_ENDED";
            default:
                return "UNKNOWN(" + playbackState + ")";
        }
    }

    /**
     * Sorts a load failure: 1 an HTTP status (code is the status), 2 a malformed manifest,
     * 3 a server that can't be reached, 4 no space left, 5 an unsupported manifest, 0 anything else.
     */
    public static ExceptionContent parseException(IOException exception) {
        String message = exception.getMessage();
        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException invalidResponse =
                    (HttpDataSource.InvalidResponseCodeException) exception;
            return new ExceptionContent(EXCEPTION_TYPE_HTTP_STATUS, invalidResponse.responseCode,
                    invalidResponse.responseMessage != null ? invalidResponse.responseMessage : message);
        }
        // Stock DownloadHelper rejects live content before the offline items see it.
        if (exception instanceof UnrecognizedInputFormatException
                || exception instanceof DownloadHelper.LiveContentUnsupportedException) {
            return new ExceptionContent(EXCEPTION_TYPE_UNSUPPORTED_MANIFEST, 0, message);
        }
        if (exception instanceof ParserException) {
            return new ExceptionContent(EXCEPTION_TYPE_MALFORMED_MANIFEST, 0, message);
        }
        if (exception instanceof HttpDataSource.HttpDataSourceException) {
            return new ExceptionContent(EXCEPTION_TYPE_UNREACHABLE, 0, message);
        }
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && cause.getMessage().contains("ENOSPC")) {
                return new ExceptionContent(EXCEPTION_TYPE_NO_SPACE, 0, message);
            }
        }
        return new ExceptionContent(EXCEPTION_TYPE_UNKNOWN, 0, message);
    }

    /**
     * The Connect plugin's log level, following OTVLog's: "0" (errors) to "3" (verbose).
     */
    public static String getConnectLogConfig() {
        return String.valueOf(Math.max(0, Math.min(OTVLog.logLevel(), OTVLog.LOG_LEVEL_VERBOSE)));
    }

    public static long getBytesAvailable(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            OTVLog.w(TAG, "No file system at " + path);
            return 0;
        }
    }
}
