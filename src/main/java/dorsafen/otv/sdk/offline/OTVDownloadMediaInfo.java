/*
 * Describes one video variant of a download asset: bitrate, resolution, source URI, size estimate
 * and download counters, plus the flag marking it as the variant chosen for download. Instances
 * are built from manifest data, copied field by field, or carried across an Android Parcel. When
 * carried across a Parcel, writeToParcel and the private Parcel constructor must keep the same
 * field order.
 */
package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is a part of {@link OTVDownloadAsset} class. It contains all video media information available
 * such as the video bitrate, resolution and a flag indicating if the media item is the one to be downloaded.
 */
public class OTVDownloadMediaInfo implements Parcelable {
  public long mId;
  /**
   * Link to the owning asset record; the copy and Parcel paths carry it unchanged.
   */
  public long mDownloadAssetId;

  public int mBitrate = 0;
  public String mResolution = "";
  public long mTotalSizeInBytesEstimate = 0;
  public long mTotalSizeInBytesDownloaded = 0;
  /**
   * Size and segment counters start at zero; only the copy and Parcel constructors give them other
   * values, by passing on existing ones.
   */
  public int mNumberOfSegmentsDownloaded = 0;

  /**
   * OTVDownloadAsset.getSelectedMediaInfo returns the first entry in its array with this flag set,
   * so if several entries carry it only the first is used.
   */
  public boolean mSelected = false;

  public String mURI = null;

  public OTVDownloadMediaInfo() {
  }

  /**
   * Manifest-side constructor: ids, size estimate and counters keep their defaults of 0, and the
   * entry starts unselected.
   */
  public OTVDownloadMediaInfo(int xBitrate, String xResolution, String xURI) {
    super();

    this.mBitrate = xBitrate;
    this.mResolution = xResolution;
    this.mURI = xURI;
  }

  private OTVDownloadMediaInfo(Parcel in) {
    super();
    // Reads in the exact order writeToParcel writes; a field added to one method must be added at
    // the same position in the other.
    this.mId = in.readLong();
    this.mDownloadAssetId = in.readLong();
    this.mBitrate = in.readInt();
    this.mResolution = in.readString();
    this.mTotalSizeInBytesEstimate = in.readLong();
    this.mTotalSizeInBytesDownloaded = in.readLong();
    this.mNumberOfSegmentsDownloaded = in.readInt();
    // The boolean is carried as a byte (1 or 0), and any non-zero byte reads back as true.
    this.mSelected = in.readByte() != 0;
    this.mURI = in.readString();
  }

  /**
   * Copies every field one to one; strings are shared, which is harmless because they are
   * immutable.
   */
  public OTVDownloadMediaInfo(OTVDownloadMediaInfo in) {
    super();

    this.mId = in.mId;
    this.mDownloadAssetId = in.mDownloadAssetId;
    this.mBitrate = in.mBitrate;
    this.mResolution = in.mResolution;
    this.mTotalSizeInBytesEstimate = in.mTotalSizeInBytesEstimate;
    this.mTotalSizeInBytesDownloaded = in.mTotalSizeInBytesDownloaded;
    this.mNumberOfSegmentsDownloaded = in.mNumberOfSegmentsDownloaded;
    this.mSelected = in.mSelected;
    this.mURI = in.mURI;
  }

  /**
   * @return The video track bitrate
   */
  public final int getBitrate() {
    return mBitrate;
  }

  /**
   * @return The video track resolution
   */
  public final String getResolution() {
    return mResolution;
  }

  /**
   * @return The total estimated size (in bytes) of this video media.
   */
  public final long getTotalSizeEstimate() {
    return mTotalSizeInBytesEstimate;
  }

  @Override
  public final String toString() {
    return new StringBuilder()
            .append("MediaInfo ")
            .append("bitrate: ").append(mBitrate)
            .append('\n')
            .append("resolution: ").append(mResolution)
            .append('\n')
            .append("selected: ").append(mSelected)
            .append('\n')
            .append("totalSizeInBytesEstimate (bytes): ").append(mTotalSizeInBytesEstimate)
            .append('\n')
            .append("totalSizeInBytesDownloaded (not in use): ").append(mTotalSizeInBytesDownloaded)
            .append('\n')
            .append("numberOfSegmentsDownloaded (not in use):").append(mNumberOfSegmentsDownloaded)
            .toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeLong(this.mId);
    parcel.writeLong(this.mDownloadAssetId);
    parcel.writeInt(this.mBitrate);
    parcel.writeString(this.mResolution);
    parcel.writeLong(this.mTotalSizeInBytesEstimate);
    parcel.writeLong(this.mTotalSizeInBytesDownloaded);
    parcel.writeInt(this.mNumberOfSegmentsDownloaded);
    parcel.writeByte((byte) (this.mSelected ? 1 : 0));
    parcel.writeString(this.mURI);
  }

  /**
   * Used by Parcel, including the typed-array reads in OTVDownloadAsset, to rebuild entries
   * through the private Parcel constructor.
   */
  public static final Creator<OTVDownloadMediaInfo> CREATOR = new Creator<OTVDownloadMediaInfo>() {
    @Override
    public OTVDownloadMediaInfo createFromParcel(Parcel in) {
      return new OTVDownloadMediaInfo(in);
    }

    @Override
    public OTVDownloadMediaInfo[] newArray(int size) {
      return new OTVDownloadMediaInfo[size];
    }
  };
}
