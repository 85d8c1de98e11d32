package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * <h3>Inheritance</h3>
 * Android.graphics.ImageView
 * <hr />
 * <h3>Description</h3>
 * <p>
 * The OTVThumbnailView displays the thumbnails of the playing video.
 * <p>
 * Thumbnails are not static properties of a content, but exist only if provided by the content owner or its delegates.
 * <hr />
 * <h3>Type</h3>
 * Class
 */
public class OTVThumbnailView extends ImageView {
    private static final String TAG = "OTVThumbnailView";
    private List<OTVThumbnail> mThumbnails;
    private Comparator<OTVThumbnail> thumbnailStartComparator = (xThumb1, xThumb2) -> Long.compare(xThumb1.startTime, xThumb2.startTime);

    public OTVThumbnailView(Context xContext) {
        super(xContext);
        OTVLog.i(TAG, "Enter & Leave");
    }

    /**
     * Returns the index of the thumbnail with the latest start time not after the seek time, or 0
     * when the seek time comes before every thumbnail. The binary search needs mThumbnails sorted
     * by ascending start time.
     */
    int findClosestPrecedingThumbnail(long xSeekTimeMs) {
        OTVThumbnail dummyThumbnail = new OTVThumbnail(xSeekTimeMs,new byte[0]);
        int index = Collections.binarySearch(mThumbnails,dummyThumbnail, thumbnailStartComparator);
        // -1 means insertion point 0, so the seek time is earlier than the first thumbnail and is
        // clamped to it.
        if (index == -1) {
            index = 0;
        } else if (index < -1) {
            // A miss returns -(insertion point) - 1, so -index - 2 is the entry just before the
            // insertion point. With starts 0, 1000 and 2000 and a seek to 1500, the search returns
            // -3 and this gives 1.
            index = -index - 2;
        }
        return index;
    }

    /**
     * <h3>Description</h3>
     * <p>
     * The SeekTime allows the view to display the thumbnail of the video content that was seeked to xSeekTimeMs.
     * xSeekTimeMS is in milliseconds
     * <p>
     * This seek operation will not interfere playback operation.
     */
    public void seekTime(long xSeekTimeMs) {
        OTVLog.i(TAG, "Enter with seek time: " + xSeekTimeMs);
        if(mThumbnails == null || mThumbnails.isEmpty()){
            OTVLog.w(TAG, "Leave, Trying to seek in thumbnail view with no thumbnails");
            return;
        }
        int foundIndex = findClosestPrecedingThumbnail(xSeekTimeMs);
        OTVThumbnail thumbnail = mThumbnails.get(foundIndex);
        Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnail.imageData,0,thumbnail.imageData.length);
        setImageBitmap(thumbnailBitmap);
        OTVLog.i(TAG, "Leave");
    }
    /**
     * <h3>Description</h3>
     * <p>
     * Obtain a list of OTVThumbnail for rendering
     */
    public List<OTVThumbnail> getThumbnails() {
        List<OTVThumbnail> result = null;
        if (mThumbnails != null)
             result = Collections.unmodifiableList(mThumbnails);
        return result;
    }

    public void update(List<OTVThumbnail> xThumbnails, int xRemoveCount) {
        OTVLog.i(TAG, "Enter");
        // Needs setThumbnails to have been called first and 0 <= xRemoveCount <= size. Appended
        // thumbnails must start after the kept ones so seekTime can still search the list.
        mThumbnails.subList(0, xRemoveCount).clear();
        mThumbnails.addAll(xThumbnails);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Stores the caller's list as given; it must be sorted by start time.
     */
    void setThumbnails(List<OTVThumbnail> xThumbnails) {
        mThumbnails = xThumbnails;

    }
}
