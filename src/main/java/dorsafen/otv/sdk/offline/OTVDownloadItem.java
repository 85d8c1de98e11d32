package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

import dorsafen.otv.sdk.utility.ContentTypeHelper;

/**
 * This class represents an entry of an offline download. It includes information like the original
 * manifest describing the contents to be downloaded, information of downloaded contents and its local
 * path for playback, the download state, media information, etc.
 */
public class OTVDownloadItem implements Parcelable {

    /**
     * Unique UUID for identifying a download.
     */
    public String uuid;

    /**
     * The uri of the manifest describing the content to be download.
     */
    public String uri;

    /**
     * The local uri of the downloaded content.
     */
    public String mLocalURI = null;

    /**
     * Private metadata string of the download.
     */
    public String mPrivateMetadata = "";

    /**
     * Overwritten by every public constructor. The deprecated one passes 1 and the main one maps
     * -1 to a type detected from the uri.
     */
    public int mContentType = 1;

    public long mStartTime = 0;
    public long mTimeElapsed = 0;
    public long mTimeRemaining = 0;
    public long mBitrateEstimate = 0;
    /**
     * Counted in bits; getBytesDownloaded divides by 8.
     */
    public long mBitsDownloaded = 0;
    public float mProgress = 0.0f;
    /**
     * Every new item starts in STATE_PREPARING until the download logic moves it on.
     */
    public OTVDownloadState mState = OTVDownloadState.STATE_PREPARING;
    /**
     * These hold OTVDownloadError codes; both 0 means ERROR_NONE.
     */
    public int mErrorWhat = 0;
    public int mErrorExtra = 0;
    /**
     * Starts as an empty asset so toString and the copy constructor have an object to work on.
     * Parcel reading replaces it with whatever was written.
     */
    public OTVDownloadAsset mAsset = new OTVDownloadAsset();

    // The primary key id in database
    public long id;

    /**
     * Reads in exactly the order writeToParcel writes. Any change must be made on both sides.
     */
    private OTVDownloadItem(Parcel in) {
        this.id = in.readLong();
        this.uuid = in.readString();
        this.uri = in.readString();
        this.mLocalURI = in.readString();
        this.mPrivateMetadata = in.readString();
        this.mContentType = in.readInt();
        this.mStartTime = in.readLong();
        this.mTimeElapsed = in.readLong();
        this.mTimeRemaining = in.readLong();
        this.mBitrateEstimate = in.readLong();
        this.mBitsDownloaded = in.readLong();
        this.mProgress = in.readFloat();
        // The state travels as its numeric value. fromValue returns null for a number no constant
        // carries.
        this.mState = OTVDownloadState.fromValue(in.readInt());
        this.mErrorWhat = in.readInt();
        this.mErrorExtra = in.readInt();
        // The asset is nested with readValue, so the asset's class loader is passed to resolve its
        // CREATOR. This pairs with writeValue in writeToParcel.
        this.mAsset = (OTVDownloadAsset) in.readValue(OTVDownloadAsset.class.getClassLoader());
    }

    public OTVDownloadItem(String uuid, String uri, int contentType) {
        super();

        this.uuid = uuid;
        this.uri = uri;
        // -1 means the content type is detected from the uri
        if (contentType == -1) {
            this.mContentType = ContentTypeHelper.getContentType(uri);
        } else {
            this.mContentType = contentType;
        }
    }

    /**
     * Copies all fields; the asset is deep-copied so the new item owns its own media and keyset
     * arrays.
     */
    OTVDownloadItem(OTVDownloadItem xIn) {
        this.id = xIn.id;
        this.uuid = xIn.uuid;
        this.uri = xIn.uri;
        this.mLocalURI = xIn.mLocalURI;
        this.mPrivateMetadata = xIn.mPrivateMetadata;
        this.mContentType = xIn.mContentType;
        this.mStartTime = xIn.mStartTime;
        this.mTimeElapsed = xIn.mTimeElapsed;
        this.mTimeRemaining = xIn.mTimeRemaining;
        this.mBitrateEstimate = xIn.mBitrateEstimate;
        this.mBitsDownloaded = xIn.mBitsDownloaded;
        this.mProgress = xIn.mProgress;
        this.mState = xIn.mState;
        this.mErrorWhat = xIn.mErrorWhat;
        this.mErrorExtra = xIn.mErrorExtra;
        this.mAsset = new OTVDownloadAsset(xIn.mAsset);
    }

    @Deprecated
    public OTVDownloadItem(String uuid, String uri) {
        this(uuid, uri, 1);
    }

    /**
     * @return Get the uuid passed when download item is added to identify the download
     */
    public final String getUUID() {
        return uuid;
    }

    /**
     * @return Get the manifest uri passed by client when download item is added
     */
    public final String getURI() {
        return uri;
    }

    /**
     * @return Get the local uri of content while download is in progress or completed.
     */
    public final String getLocalURI() {
        return mLocalURI;
    }

    /**
     * @return Get the content type of the media in the uri passed by client when download item is added
     */
    public final int getContentType() {
        return mContentType;
    }

    /**
     * @return The start time when the download entry created.
     */
    public final long getStartTime() {
        return mStartTime;
    }

    /**
     * @return The time that this download has been active
     */
    public final long getTimeElapsed() {
        return mTimeElapsed;
    }

    /**
     * @return The estimated time remaining for this download to finish.
     */
    public final long getTimeRemaining() {
        return mTimeRemaining;
    }

    /**
     * @return The estimated bitrate for this download.
     */
    public long getBitrateEstimate() {
        return mBitrateEstimate;
    }

    /**
     * @return The number of bits of data downloaded to date for this download.
     */
    public long getBitsDownloaded() {
        return mBitsDownloaded;
    }

    /**
     * @return The number of bytes of data downloaded to date for this download.
     */
    public long getBytesDownloaded() {
        // Integer division truncates: 8000 bits gives 1000 bytes, 12 bits gives 1 byte.
        return mBitsDownloaded / 8;
    }

    /**
     * @return The current download progress
     */
    public final float getDownloadProgress() {
        return mProgress;
    }

    /**
     * @return The current download state
     */
    public final OTVDownloadState getState() {
        return mState;
    }

    /**
     * @return the error encountered by current download
     */
    public final OTVDownloadError getError() {
        // A fresh error object on each call, built from the stored codes.
        return new OTVDownloadError(mErrorWhat, mErrorExtra);
    }

    /**
     * @return the download asset information
     */
    public final OTVDownloadAsset getAsset() {
        return mAsset;
    }

    /**
     * @return the debug message of the download item information
     */
    @Override
    public final String toString() {
        return new StringBuilder()
                .append("OTVDownload ")
                .append("UUID: ").append(uuid)
                .append(" state: ").append(mState)
                .append(" error_what: ").append(mErrorWhat)
                .append(" error_extra: ").append(mErrorExtra)
                .append('\n')
                .append("localURI: ").append(mLocalURI)
                .append('\n')
                .append("URI: ").append(uri)
                .append('\n')
                .append("startTime: ").append(mStartTime)
                .append(" timeElapsed: ").append(mTimeElapsed)
                .append(" timeRemaining: ").append(mTimeRemaining)
                .append('\n')
                .append("bitrateEstimate: ").append(mBitrateEstimate)
                .append('\n')
                .append("asset: ").append(mAsset.toString())
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.id);
        parcel.writeString(this.uuid);
        parcel.writeString(this.uri);
        parcel.writeString(this.mLocalURI);
        parcel.writeString(this.mPrivateMetadata);
        parcel.writeInt(this.mContentType);
        parcel.writeLong(this.mStartTime);
        parcel.writeLong(this.mTimeElapsed);
        parcel.writeLong(this.mTimeRemaining);
        parcel.writeLong(this.mBitrateEstimate);
        parcel.writeLong(this.mBitsDownloaded);
        parcel.writeFloat(this.mProgress);
        // Writes getValue() rather than the ordinal so the Parcel constructor can map it back with
        // fromValue. mState must be non-null here.
        parcel.writeInt(this.mState.getValue());
        parcel.writeInt(this.mErrorWhat);
        parcel.writeInt(this.mErrorExtra);
        // writeValue records the asset's type along with its data, which readValue needs in order
        // to rebuild it.
        parcel.writeValue(this.mAsset);
    }

    public static final Creator<OTVDownloadItem> CREATOR = new Creator<OTVDownloadItem>() {
        @Override
        public OTVDownloadItem createFromParcel(Parcel in) {
            return new OTVDownloadItem(in);
        }

        @Override
        public OTVDownloadItem[] newArray(int size) {
            return new OTVDownloadItem[size];
        }
    };
}
