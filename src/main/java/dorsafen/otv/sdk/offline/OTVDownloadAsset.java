/*
 * Holds the offline state of one download: the media variants found in the manifest, which one is
 * selected, stream keys, duration, protection flag and the DRM offline keyset id. The object can
 * be deep-copied, or flattened to an Android Parcel and rebuilt through CREATOR. The private
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 * getLicenseDurationRemaining queries the stored Widevine keyset through ExoPlayer's
 * OfflineLicenseHelper, and getSelectedMediaInfo picks the flagged variant out of mMediasInfo.
 */
package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

import java.util.Arrays;

import dorsafen.otv.sdk.OTVLog;

/**
 * This class is a part of {@link OTVDownloadItem} class. It contains all offline specific information like
 * video media information available and the selected media, DRM offline keyset Id, stream keys, duration, etc.
 */
public class OTVDownloadAsset implements Parcelable {

    /**
     * Log tag used when the license query in getLicenseDurationRemaining throws.
     */
    private static final String TAG = "OTVDownloadAsset";

    // The identity of download asset in DB
    public long mId;

    // The identity of corresponding OTVDownloadItem in DB
    public long mDownloadItemId;

    // The media information detected and fetched from the manifest
    public OTVDownloadMediaInfo[] mMediasInfo;

    public long mDuration;
    public String mStreamKeys = "";
    public boolean mIsProtected = false;
    /**
     * Keyset id of the stored offline license; when null, getLicenseDurationRemaining returns (-1,
     * -1) without creating any DRM helper.
     */
    public byte[] mOfflineKeysetId;
    public String mPrmContentId = null;
    public String mPrmSyntax = null;

    public OTVDownloadAsset() { }

    private OTVDownloadAsset(Parcel in) {
        super();

        // Each read matches the write at the same position in writeToParcel, including both media
        // array entries; changing a field in one method without the other shifts every later
        // value.
        this.mId = in.readLong();
        this.mDownloadItemId = in.readLong();
        this.mMediasInfo = in.createTypedArray(OTVDownloadMediaInfo.CREATOR);
        this.mDuration = in.readLong();
        this.mStreamKeys = in.readString();
        this.mMediasInfo = in.createTypedArray(OTVDownloadMediaInfo.CREATOR);
        // The boolean travels as a byte (1 for true, 0 for false), and any non-zero byte reads
        // back as true.
        this.mIsProtected = in.readByte() != 0;
        this.mOfflineKeysetId = in.createByteArray();
        this.mPrmContentId = in.readString();
        this.mPrmSyntax = in.readString();
    }

    /**
     * Deep copy: the media array and keyset bytes get fresh copies, so edits to the copy leave the
     * source untouched; strings are shared because they are immutable, and null arrays stay null.
     */
    public OTVDownloadAsset(OTVDownloadAsset xAsset) {
        this.mId = xAsset.mId;
        this.mDownloadItemId = xAsset.mDownloadItemId;
        this.mDuration = xAsset.mDuration;
        this.mStreamKeys = xAsset.mStreamKeys;
        this.mIsProtected = xAsset.mIsProtected;

        if (xAsset.mMediasInfo != null) {
            this.mMediasInfo = new OTVDownloadMediaInfo[xAsset.mMediasInfo.length];
            for (int i = 0; i < xAsset.mMediasInfo.length; i++) {
                this.mMediasInfo[i] = new OTVDownloadMediaInfo(xAsset.mMediasInfo[i]);
            }
        }

        if (xAsset.mOfflineKeysetId != null) {
            this.mOfflineKeysetId = Arrays.copyOf(xAsset.mOfflineKeysetId, xAsset.mOfflineKeysetId.length);
        }

        this.mPrmContentId= xAsset.mPrmContentId;
        this.mPrmSyntax = xAsset.mPrmSyntax;
    }

    public final boolean isProtected() { return mIsProtected; }

    public final OTVDownloadMediaInfo[] getMediaInfo() { return mMediasInfo; }

    public final String getStreamKeys() { return mStreamKeys; }

    public final long getDuration() { return mDuration; }

    /**
     * Returns the field itself, so changes to the returned array change this asset.
     */
    public final byte[] getOfflineKeySetId() { return mOfflineKeysetId; }

    public final String getPRMContentId() { return mPrmContentId; }

    public final String getPRMSyntax() { return mPrmSyntax; }

    /**
     * Returns (license seconds, playback seconds) remaining for the stored keyset, (-1, -1) when
     * there is no keyset, and (0, 0) when the DRM query throws.
     */
    public final Pair<Long, Long> getLicenseDurationRemaining() {

        if (getOfflineKeySetId() == null) {
            return new Pair<>((long)-1, (long)-1);
        }

        // A new Widevine helper is built on each call and released on both the success and the
        // exception path.
        OfflineLicenseHelper licenseHelper =
                OfflineLicenseHelper.newWidevineInstance("", null, new DrmSessionEventListener.EventDispatcher());

        Pair<Long, Long> result;
        try {
            result = licenseHelper.getLicenseDurationRemainingSec(getOfflineKeySetId());
            licenseHelper.release();
        } catch (DrmSession.DrmSessionException e) {
            OTVLog.e(TAG, e.getMessage());
            licenseHelper.release();
            return new Pair<>((long) 0, (long) 0);
        }

        return result;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();

        result.append("Asset:")
                .append("duration: ").append(mDuration);

        // Media entries are listed inside brackets, one per line, only when the array is
        // non-empty; with no media the text ends right after the duration.
        if (mMediasInfo != null && mMediasInfo.length > 0) {
            result.append("[");
            for (int i = 0; i < mMediasInfo.length; i++) {
                result.append("Media ").append(i).append(" info: ").append(mMediasInfo[i].toString()).append("\n");
            }
            result.append("]");
        }

        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.mId);
        parcel.writeLong(this.mDownloadItemId);
        parcel.writeTypedArray(this.mMediasInfo, 0);
        parcel.writeLong(this.mDuration);
        parcel.writeString(this.mStreamKeys);
        parcel.writeTypedArray(this.mMediasInfo, 0);
        parcel.writeByte((byte) (this.mIsProtected ? 1 : 0));
        parcel.writeByteArray(this.mOfflineKeysetId);
        parcel.writeString(this.mPrmContentId);
        parcel.writeString(this.mPrmSyntax);
    }

    /**
     * Returns the first variant whose mSelected flag is set, or null when the array is null or
     * nothing is selected; any later selected entries are ignored.
     */
    public OTVDownloadMediaInfo getSelectedMediaInfo() {
        if (getMediaInfo() != null) {
            for (OTVDownloadMediaInfo media : getMediaInfo()) {
                if (media.mSelected) {
                    return media;
                }
            }
        }

        return null;
    }

    /**
     * Lets Parcel rebuild assets through the private Parcel constructor.
     */
    public static final Creator<OTVDownloadAsset> CREATOR = new Creator<OTVDownloadAsset>() {
        @Override
        public OTVDownloadAsset createFromParcel(Parcel in) {
            return new OTVDownloadAsset(in);
        }

        @Override
        public OTVDownloadAsset[] newArray(int size) { return new OTVDownloadAsset[size]; }
    };
}
