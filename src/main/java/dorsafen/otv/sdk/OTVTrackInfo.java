package dorsafen.otv.sdk;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.List;

/**
 * A video, audio or text track of the current source, as listed by getOTVTrackInfo().
 * Track types follow MediaPlayer.TrackInfo: 1 video, 2 audio, 3 text.
 */
public class OTVTrackInfo {
    private final int mTrackType;
    private final int mEncodeType;
    private final String mLanguage;
    private final String mName;
    private final String mCharacteristics;
    private final List<OTVVideoTrackInfo> mVideoTrackInfos;
    private final boolean mActive;
    private TrackGroup mExoTrackGroup;
    private int mExoTrackIndex;

    public OTVTrackInfo(int xTrackType, int xEncodeType, String xLanguage, String xName,
                        String xCharacteristics, List<OTVVideoTrackInfo> xVideoTrackInfos,
                        boolean xActive) {
        mTrackType = xTrackType;
        mEncodeType = xEncodeType;
        mLanguage = xLanguage;
        mName = xName;
        mCharacteristics = xCharacteristics;
        mVideoTrackInfos = xVideoTrackInfos;
        mActive = xActive;
    }

    public int getTrackType() {
        return mTrackType;
    }

    public int getEncodeType() {
        return mEncodeType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    public String getCharacteristics() {
        return mCharacteristics;
    }

    public boolean isActive() {
        return mActive;
    }

    void setExoTrackGroup(TrackGroup xTrackGroup, int xTrackIndex) {
        mExoTrackGroup = xTrackGroup;
        mExoTrackIndex = xTrackIndex;
    }

    TrackGroup getExoTrackGroup() {
        return mExoTrackGroup;
    }

    int getExoTrackIndex() {
        return mExoTrackIndex;
    }

    @Override
    public String toString() {
        return "OTVTrackInfo{type=" + mTrackType + ", encodeType=" + mEncodeType
                + ", language=" + mLanguage + ", name=" + mName
                + ", characteristics=" + mCharacteristics + ", active=" + mActive
                + ", videoTracks=" + mVideoTrackInfos + "}";
    }
}
