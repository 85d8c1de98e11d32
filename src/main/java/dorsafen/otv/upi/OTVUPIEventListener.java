/*
 * Implements every IOTVUPIEventListener callback by writing a log line through OTVLog, at debug
 * level except onError, which logs at error level. Most callbacks print their arguments directly.
 * onLoad expands the flag mask into one true/false line per capability. onTracksChanged walks the
 * three track lists and renders each track through makeTrackString, which calls makeEncodeString
 * with a kind number (0 text, 1 audio, 2 video) and then makeCharacteristicsString.
 */
package dorsafen.otv.upi;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * Abstract, so callers must extend it (an empty anonymous subclass is enough) and override only
 * the callbacks they act on.
 */
public abstract class OTVUPIEventListener implements IOTVUPIEventListener {

    private static final String TAG = "OTVUPIEventListener";

    private static final String FALSE_TEXT = "false";
    /**
     * The first %s takes one of the capability labels below, the second takes true or false.
     */
    private static final String ON_LOAD                 = "onLoad - %s = %s";
    private static final String ONLOAD_CAN_PLAY_REVERSE = "can play reverse";
    private static final String ONLOAD_CAN_PLAY_FAST_FORWARD = "can play forward";
    private static final String ONLOAD_CAN_PLAY_SLOW_FORWARD = "can play slow forward";
    private static final String ONLOAD_CAN_PLAY_SLOW_REVERSE = "can play slow reverse";
    private static final String ONLOAD_CAN_STEP_BACKWARD = "can step backward";
    private static final String ONLOAD_CAN_STEP_FORWARD = "can step forward";


    public void onLoadStart(String xSrc, String xType) {
        OTVLog.d(TAG, String.format("onLoadStart - src: '%s', type: '%s'", xSrc, xType));
    }

    /**
     * The header masks xFlags to its low byte and prints it as two hex digits. With xFlags = 0x123
     * it shows flags: 0x23, and the rows report reverse, fast forward and step forward as true and
     * the other three as false. xVideoTrackSize must not be null, since its fields are read
     * directly.
     */
    public void onLoad(int xDuration, int xFlags, NaturalSize xVideoTrackSize) {
        OTVLog.d(TAG, String.format("onLoad - duration: %d, flags: 0x%02X", xDuration, xFlags & 0xff));
        OTVLog.d(TAG, String.format(ON_LOAD, ONLOAD_CAN_PLAY_REVERSE, (xFlags & ONLOAD_FLAG_CAN_PLAY_REVERSE) == 0  ? FALSE_TEXT : "true"));
        OTVLog.d(TAG, String.format(ON_LOAD, ONLOAD_CAN_PLAY_FAST_FORWARD, (xFlags & ONLOAD_FLAG_CAN_PLAY_FAST_FORWARD) == 0 ? FALSE_TEXT : "true"));
        OTVLog.d(TAG, String.format(ON_LOAD, ONLOAD_CAN_PLAY_SLOW_FORWARD, (xFlags & ONLOAD_FLAG_CAN_PLAY_SLOW_FORWARD) == 0 ? FALSE_TEXT : "true"));
        OTVLog.d(TAG, String.format(ON_LOAD, ONLOAD_CAN_PLAY_SLOW_REVERSE, (xFlags & ONLOAD_FLAG_CAN_PLAY_SLOW_REVERSE) == 0 ? FALSE_TEXT : "true"));
        OTVLog.d(TAG, String.format(ON_LOAD, ONLOAD_CAN_STEP_BACKWARD,     (xFlags & ONLOAD_FLAG_CAN_STEP_BACKWARD) == 0     ? FALSE_TEXT : "true"));
        OTVLog.d(TAG, String.format(ON_LOAD, ONLOAD_CAN_STEP_FORWARD,      (xFlags & ONLOAD_FLAG_CAN_STEP_FORWARD) == 0      ? FALSE_TEXT : "true"));
        OTVLog.d(TAG, String.format("onLoad - video size = %dw %dh (%s)", xVideoTrackSize.mWidth, xVideoTrackSize.mHeight, xVideoTrackSize.mOrientation));
    }

    /**
     * All three lists must be non-null. The logged number is the track's position in its own list,
     * and the literal 0, 1 or 2 passed on tells makeEncodeString which codec table applies.
     */
    public void onTracksChanged(List<TrackInfo> xTextTracks, List<TrackInfo> xAudioTracks, List<TrackInfo> xVideoTracks) {
        for(int i = 0; i < xTextTracks.size(); i++) {
            TrackInfo trackInfo = xTextTracks.get(i);
            OTVLog.d(TAG, String.format("onTracksChanged Text track %d = %s", i, makeTrackString(trackInfo , 0)));
        }
        for(int i = 0; i < xAudioTracks.size(); i++) {
            TrackInfo trackInfo = xAudioTracks.get(i);
            OTVLog.d(TAG, String.format("onTracksChanged Audio track %d = %s", i, makeTrackString(trackInfo, 1)));
        }
        for(int i = 0; i < xVideoTracks.size(); i++) {
            TrackInfo trackInfo = xVideoTracks.get(i);
            OTVLog.d(TAG, String.format("onTracksChanged Video track %d = %s", i, makeTrackString(trackInfo,2)));
        }
    }
    
    /**
     * Field order is title, encoding, language, characteristics, e.g. {English, AAC, en, 'main'}.
     * mCharacteristics must be non-null.
     */
    private String makeTrackString(TrackInfo xTrackInfo, int xTrackType) {
        return String.format("{%s, %s, %s, %s}", xTrackInfo.mTitle, makeEncodeString(xTrackInfo.mEncodeType, xTrackType), xTrackInfo.mLanguage, makeCharacteristicsString(xTrackInfo.mCharacteristics));
    }
    
    /**
     * Picks the codec table by track kind because the same number means different codecs:
     * xEncodeType 1 gives CC608 for kind 0, AC3 for kind 1 and HEVC / H.265 for kind 2. Every
     * inner branch returns, so no case falls through to the next kind. TRACK_ENCODING_TYPE_UNKNOWN
     * (1000) lands in the default of its kind, e.g. Unrecognised audio track (1000).
     */
    private String makeEncodeString(int xEncodeType, int xTrackType) {
        switch( xTrackType) {
            case 0:
                switch(xEncodeType) {
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP:
                        return "DVB Bitmap";
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_EIA_608:
                        return "CC608";
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_EIA_708:
                        return "CC708";
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_ID3:
                        return "ID3";
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SMPTE:
                        return "SMPTE";
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT:
                        return "SRT";
                    case TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT:
                        return "WebVTT";
                    default:
                        return String.format("Unrecognised subtitles (%d)", xEncodeType);
                }
            case 1:
                switch(xEncodeType) {
                    case TrackInfo.AUDIO_TRACK_ENCODING_TYPE_AAC:
                        return "AAC";
                    case TrackInfo.AUDIO_TRACK_ENCODING_TYPE_AC3:
                        return "AC3";
                    case TrackInfo.AUDIO_TRACK_ENCODING_TYPE_DTS:
                        return "DTS";
                    case TrackInfo.AUDIO_TRACK_ENCODING_TYPE_MPEG:
                        return "MPEG";
                    default:
                        return String.format("Unrecognised audio track (%d)", xEncodeType);
                }
            case 2:
                switch(xEncodeType) {
                    case TrackInfo.VIDEO_TRACK_ENCODING_TYPE_AVC:
                        return "AVC / H.264";
                    case TrackInfo.VIDEO_TRACK_ENCODING_TYPE_HEVC:
                        return "HEVC / H.265";
                    default:
                        return String.format("Unrecognised video track (%d)", xEncodeType);
                }
            // Reached only for a kind outside 0 to 2. Note that the kind is printed before the
            // encoding.
            default:
                return String.format("Unrecognised type and track (%d, %d)", xTrackType, xEncodeType);

        }
    }
    
    /**
     * An empty array gives an empty string; {"main", "dub"} gives 'main', 'dub'. Null elements
     * print as 'null'.
     */
    private String makeCharacteristicsString(String []xCharacteristics) {
        if(xCharacteristics.length < 1) {
            return "";
        }
        // Seeding with the first element means the ", " separator appears only between items,
        // never before the first.
        StringBuilder characteristicsString = new StringBuilder("'" + xCharacteristics[0] + "'");
        for (int i = 1; i < xCharacteristics.length; i++) {
            characteristicsString.append(", '").append(xCharacteristics[i]).append("'");
        }
        return characteristicsString.toString();
    }

    public void onProgress(  int xCurrentTime,   int xCurrentPosition, int xPlayableDuration, int xSeekableDuration) {
        OTVLog.d(TAG, String.format("onProgress - currentTime: %d, currentPosition: %d, playableDuration: %d, seekableDuration: %d", xCurrentTime, xCurrentPosition, xPlayableDuration, xSeekableDuration));
    }

    public void onSeek(int xCurrentPosition, int xSeekPosition) {
        OTVLog.d(TAG, String.format("onSeek - currentPosition: %d, seekPosition: %d", xCurrentPosition, xSeekPosition));
    }

    public void onEnd() {
        OTVLog.d(TAG, "OnEnd");
    }

    public void onWaiting() {
        OTVLog.d(TAG, "OnWaiting");
    }

    public void onPlaying() {
        OTVLog.d(TAG, "OnPlaying");
    }

    public void onPaused() {
        OTVLog.d(TAG, "OnPaused");
    }

    public void onPlay() {
        OTVLog.d(TAG, "OnPlay");
    }

    public void onVideoTrackSelected( int xIndex) {
        OTVLog.d(TAG, "onVideoTrackSelected - index: " + xIndex);
    }

    public void onAudioTrackSelected( int xIndex) {
        OTVLog.d(TAG, "onAudioTrackSelected - index: " + xIndex);
    }

    public void onTextTrackSelected( int xIndex) {
        OTVLog.d(TAG, "onTextTrackSelected - index: " + xIndex);
    }

    /**
     * Calls toString explicitly, so a null xError throws here instead of logging.
     */
    public void onError( OTVUPIError xError) {
        OTVLog.e(TAG, "onError " + xError.toString());
    }
}
