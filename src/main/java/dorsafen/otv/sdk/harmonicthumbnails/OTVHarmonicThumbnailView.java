/*
 * Shows the thumbnail image for a seek time. update appends HarmonicThumbnail entries, or clears
 * everything on null. Each seek queues a task on a single-thread executor; the task picks the
 * entry with the latest start not after the time, or else the first entry. It then either starts
 * that entry's image download or takes the image from mImageProvider, and posts the result to the
 * main thread. ThumbnailResponseHandler decodes downloaded images, crops sprite sheets to the
 * "#xywh" rectangle or shrinks large plain images to 320x180, and caches them. hThumbnail and
 * finalBm are shared between the seek tasks and the response handler.
 */
package dorsafen.otv.sdk.harmonicthumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

public class OTVHarmonicThumbnailView extends ImageView {

    private static final String TAG = "OTVHarmonicView";
    private HarmonicThumbnail hThumbnail;
    private Bitmap thumbnailBitmap = null;
    /**
     * Written by seek tasks and by the response handler, and read by getFinalBm, hence volatile.
     */
    private volatile Bitmap finalBm = null;
    /**
     * Keyed by image URL. A null value means a download was already issued, so no second fetch
     * starts; a failed download drops it. Sprite entries hold the whole sheet; plain images hold
     * the final, possibly scaled, bitmap.
     */
    private final Map<String, Bitmap> mImageProvider = Collections.synchronizedMap(new HashMap<>());
    /**
     * Compares startTime only; findClosestPrecedingThumbnail needs mHarmonicThumbnails already in
     * this order.
     */
    private final Comparator<HarmonicThumbnail> thumbnailStartComparator =
            (thumb1, thumb2) -> Long.compare(thumb1.startTime, thumb2.startTime);
    private static final Map<String, String> imageRequestHeaders = new HashMap<>();

    static {
        imageRequestHeaders.put("Content-Type", "image/png");
    }

    /**
     * Must stay sorted by startTime for the binary search, so each update must bring ascending
     * entries that follow those already held.
     */
    private List<HarmonicThumbnail> mHarmonicThumbnails = Collections.synchronizedList(new ArrayList<>());
    // Seeks run one after another on this one thread, each with the download it starts.
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public OTVHarmonicThumbnailView(Context context) {
        super(context);
    }

    public Bitmap getFinalBm(){
        return finalBm;
    }

    int findClosestPrecedingThumbnail(long seekTimeMs)
    {
        // Only startTime matters to the comparator, so the other fields stay empty.
        HarmonicThumbnail dummyThumbnail = new HarmonicThumbnail(seekTimeMs, 0, null, null);
        int index = Collections.binarySearch(mHarmonicThumbnails, dummyThumbnail, thumbnailStartComparator);

        // -1 means the time lies before the first start, so the first thumbnail is used.
        if(index == -1)
        {
            return 0;
        }
        else if(index < -1)
        {
            // With insertion point p = -index-1, the preceding entry is p-1. For example, with
            // starts 0, 5000, 10000 and a seek at 7000, binarySearch gives -3, so this returns 1,
            // the thumbnail starting at 5000.
            return -index - 2;
        }
        else
        {
            return index;
        }
    }

    /**
     * The task runs on the view's executor after earlier seeks, and its result is shown on the
     * main thread.
     */
    public void seekTimewithEpoch(long epoch) {

        // Nothing is queued until update has supplied thumbnails.
        if (mHarmonicThumbnails == null || mHarmonicThumbnails.isEmpty()) {
            return;
        }
        FutureTask<Bitmap> future =  new FutureTask<Bitmap>(() -> {

            int index = findClosestPrecedingThumbnail(epoch);
            // Kept in the shared field so the response handler reads this entry's URL and
            // rectangle.
            hThumbnail  = mHarmonicThumbnails.get(index);

            OTVLog.d(TAG, "index " + index + " epoch " + epoch + " start Time " + hThumbnail.startTime() + "End time " + hThumbnail.endTime());
            if(!mImageProvider.containsKey(hThumbnail.getThumbnailUrl()))
            {
                // The null placeholder stops later seeks from requesting the same image; this seek
                // shows whatever finalBm holds at this point.
                mImageProvider.put(hThumbnail.getThumbnailUrl(), null);
                OTVLog.d(TAG,"Thumbnail download start " +  hThumbnail.getThumbnailUrl());
                fetchImage(hThumbnail.getThumbnailUrl(), imageRequestHeaders);
            }
            else
            {
                // A cached plain image is shown as stored; a cached sheet is cropped to this
                // thumbnail's rectangle.
                finalBm = mImageProvider.get(hThumbnail.getThumbnailUrl());
                // A pending download (null entry) sets finalBm to null, so this seek clears the
                // view.
                if (finalBm != null && hThumbnail.getLocation() != null) {
                    String[] pos = hThumbnail.getLocation().split(",");
                    finalBm = Bitmap.createBitmap(finalBm, Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2]), Integer.parseInt(pos[3]));
                }
            }
            // Copied to a local so the main-thread post shows this task's result even if finalBm
            // changes before the post runs.
            Bitmap shownBm = finalBm;
            mMainHandler.post(() -> setImageBitmap(shownBm));
            return shownBm;
        });

        // An exception inside the task, such as a rectangle outside the sheet, stays inside the
        // FutureTask, and nothing is posted.
        executorService.execute(future);
    }

    private void fetchImage(String url, Map<String, String> headers)
    {
        SimpleHttpRequest simpleHttpRequest =  new SimpleHttpRequest(url, headers, null, new ThumbnailResponseHandler());
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
    }

    private class ThumbnailResponseHandler implements SimpleHttpRequest.ResponseHandler{

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] successResponse) {
            // Runs only while the entry is absent or still the placeholder. No image is posted
            // from here; the cached bitmap appears when a later seek finds it.
            if(mImageProvider.get(hThumbnail.getThumbnailUrl()) == null) {
                // If decoding returns null, the placeholder stays, so this URL is not downloaded
                // again.
                thumbnailBitmap = BitmapFactory.decodeByteArray(successResponse, 0, successResponse.length);
                if (thumbnailBitmap != null) {
                    if (hThumbnail.getLocation() != null) {
                        String[] pos = hThumbnail.getLocation().split(",");
                        finalBm = Bitmap.createBitmap(thumbnailBitmap, Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2]), Integer.parseInt(pos[3]));
                        // The whole sheet is cached so later seeks can crop other rectangles from
                        // it.
                        mImageProvider.put(hThumbnail.getThumbnailUrl(), thumbnailBitmap);
                    } else {
                        // Scaling happens only when both sides exceed 320x180, and the result is
                        // exactly 320x180: 640x360 becomes 320x180, while 400x150 is kept.
                        if (thumbnailBitmap.getWidth() > 320 && thumbnailBitmap.getHeight() > 180) {
                            finalBm = Bitmap.createScaledBitmap(thumbnailBitmap, 320, 180, false);
                            OTVLog.d(TAG, "height " + finalBm.getHeight() + " width " + finalBm.getWidth());
                        } else {
                            finalBm = thumbnailBitmap;
                        }
                        mImageProvider.put(hThumbnail.getThumbnailUrl(), finalBm);
                    }
                    OTVLog.d(TAG, "Thumbnail download completed");
                }
                else
                {
                    OTVLog.w(TAG, "Thumbnail not found");
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse, Throwable e) {
            // The placeholder goes, so a later seek fetches this image again.
            mImageProvider.remove(hThumbnail.getThumbnailUrl());
            OTVLog.e(TAG,"Thumbnail downlaod failed. Reason - " + statusCode + "\nError message: " + (e == null ? null : e.getMessage()));
        }
    }

    /**
     * Same lookup as seekTimewithEpoch, with position compared directly against startTime.
     */
    public void seekTimewithPosition(long position) {
        if (mHarmonicThumbnails == null || mHarmonicThumbnails.isEmpty()) {
            return;
        }
        FutureTask<Bitmap> future =  new FutureTask<Bitmap>(() -> {
            int index = findClosestPrecedingThumbnail(position);
            hThumbnail = mHarmonicThumbnails.get(index);

            if(!mImageProvider.containsKey(hThumbnail.getThumbnailUrl()))
            {
                mImageProvider.put(hThumbnail.getThumbnailUrl(), null);
                OTVLog.d(TAG,"Thumbnail download start " +  hThumbnail.getThumbnailUrl());
                fetchImage(hThumbnail.getThumbnailUrl(), imageRequestHeaders);
            }
            else
            {
                // Unlike the epoch seek, a null placeholder leaves finalBm unchanged, so the
                // previous image stays shown while the download is pending.
                if (mImageProvider.get(hThumbnail.getThumbnailUrl()) != null && hThumbnail.getLocation() == null)
                {
                    // A cached plain image is shown as stored.
                    finalBm = mImageProvider.get(hThumbnail.getThumbnailUrl());
                }
                else if (mImageProvider.get(hThumbnail.getThumbnailUrl()) != null)
                {
                    // A cached sheet is cropped again on every seek using this thumbnail's
                    // rectangle.
                    String[] pos = hThumbnail.getLocation().split(",");
                    finalBm = Bitmap.createBitmap(mImageProvider.get(hThumbnail.getThumbnailUrl()), Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2]), Integer.parseInt(pos[3]));
                }
            }
            Bitmap shownBm = finalBm;
            mMainHandler.post(() -> setImageBitmap(shownBm));
            return shownBm;
        });
        executorService.execute(future);
    }

    public void update(List<HarmonicThumbnail> listThumbnails)
    {
        // null clears the cache, bitmaps and list so the next update starts a new sorted list;
        // otherwise entries are appended without sorting or removing duplicates.
        if(listThumbnails== null)
        {
            mImageProvider.clear();
            finalBm = null;
            thumbnailBitmap = null;
            if(mHarmonicThumbnails!= null)
            {
                mHarmonicThumbnails.clear();
            }
        }
        else {
            OTVLog.d(TAG, "Adding thumbnail list of size " + listThumbnails.size());
            mHarmonicThumbnails.addAll(listThumbnails);
        }
    }
}
