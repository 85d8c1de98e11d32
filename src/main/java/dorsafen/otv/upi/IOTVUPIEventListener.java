/*
 * Defines the callbacks a player uses to report its playback state, plus the two value types those
 * callbacks carry. onLoadStart receives the source and type. onLoad receives the duration, a bit
 * mask built from the ONLOAD_FLAG constants and a NaturalSize. onTracksChanged passes separate
 * TrackInfo lists for text, audio and video. A TrackInfo encoding code only has meaning together
 * with the list its track came from, because the numbering restarts at 0 for each kind.
 * OTVUPIEventListener implements every callback by logging it.
 */
package dorsafen.otv.upi;

import java.util.List;

/**
 *
 * Event listener for a player to receive messages about its playback state
 *
 * Default implementation in OTVUPIEventListener
 *
 */
public interface IOTVUPIEventListener {

    //-- OnLoad can play attributes.
    static final int ONLOAD_FLAG_CAN_PLAY_REVERSE = 0x01;
    /**
     * Each flag is its own bit, so xFlags in onLoad is their OR, and a capability is present when
     * xFlags & flag is nonzero: 0x01 | 0x20 = 0x21 means reverse play and step forward only.
     */
    static final int ONLOAD_FLAG_CAN_PLAY_FAST_FORWARD = 0x02;
    static final int ONLOAD_FLAG_CAN_PLAY_SLOW_FORWARD = 0x04;
    static final int ONLOAD_FLAG_CAN_PLAY_SLOW_REVERSE = 0x08;
    static final int ONLOAD_FLAG_CAN_STEP_BACKWARD = 0x10;
    static final int ONLOAD_FLAG_CAN_STEP_FORWARD = 0x20;

    /**
     * Describes one track. Only mEncodeType is final; the other fields may be reassigned after
     * construction.
     */
    public static class TrackInfo {
        public String mLanguage;
        public String mTitle;
        public final int mEncodeType;
        public String[] mCharacteristics;

        /**
         * Lies outside every per-kind range below, so it never clashes with a real codec code.
         */
        public static final int TRACK_ENCODING_TYPE_UNKNOWN = 1000;
        public static final int AUDIO_TRACK_ENCODING_TYPE_AAC = 0;
        public static final int AUDIO_TRACK_ENCODING_TYPE_AC3 = 1;
        public static final int AUDIO_TRACK_ENCODING_TYPE_DTS = 2;
        public static final int AUDIO_TRACK_ENCODING_TYPE_MPEG = 3;
        /**
         * Video codes reuse 0 and 1, which also name AAC/AC3 and DVB bitmap/EIA-608, so the track
         * kind must be known to read them.
         */
        public static final int VIDEO_TRACK_ENCODING_TYPE_AVC =0;
        public static final int VIDEO_TRACK_ENCODING_TYPE_HEVC =1;

        public static final int SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP = 0;
        public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_608 = 1;
        public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_708 = 2;
        public static final int SUBTITLE_TRACK_ENCODING_TYPE_ID3 = 3;
        public static final int SUBTITLE_TRACK_ENCODING_TYPE_SMPTE = 4;
        public static final int SUBTITLE_TRACK_ENCODING_TYPE_SRT = 5;
        public static final int SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT = 6;

        public TrackInfo(String xLanguage, String xTitle, int xEncodeType, String[] xCharacteristics ) {
            this.mLanguage = xLanguage;
            this.mTitle = xTitle;
            this.mEncodeType = xEncodeType;
            this.mCharacteristics = xCharacteristics;
        }
    }

    public static class NaturalSize {
        private static final String ORIENTATION_LANDSCAPE = "landscape";
        private static final String ORIENTATION_PORTRAIT  = "portrait";

        public int mWidth;
        public int mHeight;
        public String mOrientation;

        public NaturalSize(int xWidth, int xHeight, String xOrientation) {
            this.mWidth = xWidth;
            this.mHeight = xHeight;
            this.mOrientation = xOrientation;
        }
    }

    public void onLoadStart(String xSrc, String xType );
    public void onProgress(int xCurrentTime, int xCurrentPosition, int xPlayableDuration, int xSeekableDuration);
    public void onSeek(int xCurrentPosition, int xSeekPosition);
    public void onEnd();
    public void onWaiting();
    public void onPlaying();
    public void onPaused();
    public void onLoad(int xDuration, int xFlags, NaturalSize xVideoTrackSize);
    public void onTracksChanged(List<TrackInfo> xTextTracks, List<TrackInfo> xAudioTracks, List<TrackInfo> xVideoTracks);
    public void onVideoTrackSelected(int index);
    public void onAudioTrackSelected(int index);
    public void onTextTrackSelected(int index);
    public void onPlay();
    public void onError(OTVUPIError xError);
}
