/*
 * Builds seek-preview thumbnails from a static DASH manifest. parse runs on the caller's thread:
 * it parses the manifest, gathers the multi-segment representations of image adaptation sets
 * across every period, and picks the one whose bitrate is nearest the configured bandwidth. It
 * then starts a worker thread that downloads each sprite segment in order, cuts each sprite into
 * tiles with ThumbnailBuilder, and hands the resulting view to the listener. Cancellation is a
 * volatile flag checked between steps. The listener is held weakly, so losing it also stops the
 * work.
 */
package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.DashSegmentIndex;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.MpdParser;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;
import dorsafen.otv.sdk.utility.Utils;

public class DashThumbnailParser {
    private static final String TAG = "OTVThumbnailParser";

    /**
     * Upper bound for a tile's width or height taken from the representation format; larger values
     * are reported as a parsing error before any tile is cut.
     */
    private static final int TILE_MAX_DIMENSION = 65536;

    // User configurable variables
    private int mBandwidth;
    /**
     * Held weakly so the parser does not keep the listener alive; once it is collected,
     * isCancelled reports true and every notify call does nothing.
     */
    private WeakReference<IOTVThumbnailListener> mThumbnailPreparationListener;

    // Helper variables
    private int mPresentationDurationMs;
    /**
     * Every candidate found by the last parse, ordered by period, then adaptation set, then
     * representation; selectRepresentation reads it.
     */
    private List<Representation.MultiSegmentRepresentation> mThumbnailRepresentations;
    private Representation.MultiSegmentRepresentation mSelectedRepresentation;
    /**
     * Only the thread started by the latest parse is kept, and cancelParse joins that one.
     */
    private Thread mBuildThread;
    /**
     * Written on the caller's thread and read by the build thread, hence volatile; it is only
     * checked between steps, never inside a download.
     */
    private volatile boolean mCancelled;

    private final Context mContext;

    public DashThumbnailParser(Context xContext) {
        OTVLog.i(TAG, "Enter");
        mPresentationDurationMs = 0;
        // Integer.MAX_VALUE makes selection favour the highest non-negative bitrate until
        // setBandwidth is called.
        mBandwidth = Integer.MAX_VALUE;
        mCancelled = false;

        mContext = xContext;
        OTVLog.i(TAG, "Leave");
    }

    public int getBandwidth() {
        return mBandwidth;
    }

    public void setBandwidth(int xBandwidth) {
        mBandwidth = xBandwidth;
    }

    public void parse(String xUrl, String xManifest, IOTVThumbnailListener xThumbnailPreparationListener) {
        // Stored first so that the parsing error just below can already reach the listener.
        mThumbnailPreparationListener = new WeakReference<>(xThumbnailPreparationListener);

        DashManifest lDashManifest = MpdParser.parseDashManifest(xUrl, xManifest);
        if (lDashManifest == null) {
            OTVLog.w(TAG, "Could not parse manifest");
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
            return;
        }
        // Live manifests end here without any callback to the listener.
        if (lDashManifest.dynamic) {
            OTVLog.d(TAG, "Live thumbnails currently not supported");
            return;
        }

        mThumbnailRepresentations = traversePeriodsForThumbnails(lDashManifest);
        // Narrowed from long milliseconds to int; generateUriList and extractThumbnailsFromSprite
        // multiply it back to microseconds.
        mPresentationDurationMs = (int)lDashManifest.durationMs;

        selectRepresentation();

        if (mSelectedRepresentation == null) {
            OTVLog.d(TAG, "No thumbnails found");
            notifyNoThumbnails();
            return;
        }

        // preparing is sent on the caller's thread before the worker starts; prepared and any
        // download or build error arrive later on the worker thread.
        notifyPreparing();
        // A parse after cancelParse builds again.
        mCancelled = false;
        mBuildThread = new Thread(this::prepareThumbnails);
        mBuildThread.start();
    }

    public void cancelParse() {
        mCancelled = true;
        if (mBuildThread != null) {
            try {
                // Blocks the caller until the worker reaches its next cancellation check, which
                // may come only after a whole sprite download finishes.
                mBuildThread.join();
            } catch (InterruptedException lE) {
                OTVLog.w(TAG, "thread interrupted");
                // Restores the interrupt flag that join cleared, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void prepareThumbnails() {
        if (isCancelled()) {
            return;
        }

        OTVLog.d(TAG, "Downloading thumbnail set…");
        List<byte[]> lRawThumbnailSet = batchDownloadImages(generateUriList(mSelectedRepresentation));
        OTVLog.d(TAG, "Thumbnail set downloaded");
        // An empty set means either cancellation or a failed download that batchDownloadImages
        // already reported, so nothing more is sent.
        if (isCancelled() || lRawThumbnailSet.isEmpty()) {
            return;
        }

        OTVThumbnailView lThumbnailView = createThumbnailView(lRawThumbnailSet);
        notifyPrepared(lThumbnailView);
    }

    OTVThumbnailView createThumbnailView(List<byte[]> xImagesList) {
        OTVThumbnailView lThumbnailView = new OTVThumbnailView(mContext);
        List<OTVThumbnail> lThumbnailList = generateThumbnailWithTiles(xImagesList);
        lThumbnailView.setThumbnails(lThumbnailList);
        return lThumbnailView;
    }

    private List<String> generateUriList(Representation.MultiSegmentRepresentation xRepresentation) {
        ArrayList<String> lUrlList = new ArrayList<>();
        long lStart = xRepresentation.getFirstSegmentNum();
        // The count is asked for the whole presentation in microseconds, e.g. 60000 ms becomes
        // 60000000 us; with first segment number 1 and a count of 3, URLs are made for segments 1,
        // 2 and 3, each resolved against the first base URL.
        int lNumSeg = (int) xRepresentation.getSegmentCount(mPresentationDurationMs * 1000L);

        for (int i = 0; i < lNumSeg; i++) {
            lUrlList.add(xRepresentation.getSegmentUrl(i + lStart).resolveUriString(xRepresentation.baseUrls.get(0).url));
        }
        return lUrlList;
    }

    /**
     * Select a thumbnail representation suiting desired bandwidth.
     */
    private void selectRepresentation() {
        if (mThumbnailRepresentations.isEmpty()) {
            mSelectedRepresentation = null;
            return;
        }

        // Starts from the first candidate and replaces it only on a strictly smaller distance, so
        // ties keep the earlier one. For bandwidth 100000 and bitrates 50000 and 120000 the
        // distances are 50000 and 20000, so 120000 is chosen.
        Representation.MultiSegmentRepresentation lSelected = mThumbnailRepresentations.get(0);
        for (Representation.MultiSegmentRepresentation lRepresentation : mThumbnailRepresentations) {
            int lRepresentationBitrate = lRepresentation.format.bitrate;
            int lDiff = Math.abs(lRepresentationBitrate - mBandwidth);
            int lSelectedDiff = Math.abs(lSelected.format.bitrate - mBandwidth);
            if (lDiff < lSelectedDiff) {
                lSelected = lRepresentation;
            }
        }
        mSelectedRepresentation = lSelected;
    }

    List<byte[]> batchDownloadImages(List<String> xUrlList) {
        ArrayList<byte[]> lItemArray = new ArrayList<>();

        // Downloads run one at a time on the calling thread, and the cancellation flag is checked
        // before each one.
        for (String lUrl : xUrlList) {
            if (isCancelled()) {
                return Collections.emptyList();
            }
            OTVLog.d(TAG, "Downloading thumbnail sprite from " + lUrl);
            SimpleHttpRequest lRequest = new SimpleHttpRequest(lUrl, null, null);
            lRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
            if (lRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                lItemArray.add(lRequest.getResponseData());
            } else {
                OTVLog.w(TAG, "Error downloading thumbnail sprite from " + lUrl + ". Response code: " + lRequest.getResponseCode());
                notifyError(OTVThumbnailError.ERROR_IO);
                return Collections.emptyList();
            }
        }
        return lItemArray;
    }

    private IOTVThumbnailListener getListener() {
        return mThumbnailPreparationListener == null ? null : mThumbnailPreparationListener.get();
    }

    private boolean isCancelled() {
        // A collected listener counts as cancelled, since no result could be delivered to it.
        return mCancelled || getListener() == null;
    }

    private void notifyNoThumbnails() {
        IOTVThumbnailListener lListener = getListener();
        if (lListener != null) {
            lListener.noThumbnails();
        }
    }

    private void notifyPreparing() {
        IOTVThumbnailListener lListener = getListener();
        if (lListener != null) {
            lListener.preparing();
        }
    }

    private void notifyPrepared(OTVThumbnailView xView) {
        IOTVThumbnailListener lListener = getListener();
        if (lListener != null) {
            lListener.prepared(xView);
        }
    }

    private void notifyError(int xReason) {
        IOTVThumbnailListener lListener = getListener();
        if (lListener != null) {
            lListener.error(xReason);
        }
    }

    /**
     * Generate thumbnail data.
     * @param xSprites the downloaded sprite images
     * @return List of Thumbnail
     */
    private List<OTVThumbnail> generateThumbnailWithTiles(List<byte[]> xSprites) {

        List<OTVThumbnail> lThumbnails = new ArrayList<>();

        if (mSelectedRepresentation != null) {

            int lTileWidth = mSelectedRepresentation.format.width;
            int lTileHeight = mSelectedRepresentation.format.height;

            // Checked before any sprite is decoded, so an oversized format fails with a single
            // parsing error.
            if (lTileWidth > TILE_MAX_DIMENSION || lTileHeight > TILE_MAX_DIMENSION) {
                OTVLog.w(TAG, "The tile dimension is invalid, width = " + lTileWidth + ", height = " + lTileHeight);
                notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
                return lThumbnails;
            }

            // A missing tile count gives (-1, -1), which is passed on to ThumbnailBuilder unchanged.
            Pair<Integer, Integer> lPairEssential = parseEssential();
            if (lPairEssential == null) {
                OTVLog.w(TAG, "The essential value is invalid : " + mSelectedRepresentation.format.label);
                notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
                return lThumbnails;
            }

            long lFirstSpriteNum = mSelectedRepresentation.getFirstSegmentNum();
            // Sprite i belongs to segment number first + i, matching the order in which
            // generateUriList produced the URLs.
            for (int i = 0; i < xSprites.size(); i++) {
                byte[] lSprite = xSprites.get(i);
                List<OTVThumbnail> lThumbnailsSegment =
                        extractThumbnailsFromSprite(lSprite, lFirstSpriteNum + i, lPairEssential.first, lPairEssential.second);

                if (lThumbnailsSegment.isEmpty()) {
                    OTVLog.w(TAG, "Generate thumbnails failed.");
                    // One failed sprite discards the whole set rather than returning a partial
                    // timeline.
                    lThumbnails.clear();
                    return lThumbnails;
                } else {
                    lThumbnails.addAll(lThumbnailsSegment);
                }
            }

        } else {
            OTVLog.w(TAG, "The selected representation is null");
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
        }

        return lThumbnails;
    }

    private List<OTVThumbnail> extractThumbnailsFromSprite(byte[] xSprite, long xSpriteNumber, int xColumnCount, int xRowCount) {
        // Both values are in microseconds, as getDurationUs and getTimeUs return. getTimeUs is
        // already relative to the period start. The last sprite of a counted representation (a
        // segment list, a template with an end number) ends with the presentation, as
        // generateUriList counts it; a template without a count keeps its own segment duration.
        long lPeriodDurationUs = mSelectedRepresentation.getSegmentCount(C.TIME_UNSET) == DashSegmentIndex.INDEX_UNBOUNDED
                ? C.TIME_UNSET : mPresentationDurationMs * 1000L;
        long lSpriteDurationUs = mSelectedRepresentation.getDurationUs(xSpriteNumber, lPeriodDurationUs);
        long lSpriteStartTimeUs = mSelectedRepresentation.getTimeUs(xSpriteNumber);

        try {
            ThumbnailBuilder lBuilder = ThumbnailBuilder.createBuilder(lSpriteStartTimeUs, lSpriteDurationUs, xColumnCount, xRowCount, mSelectedRepresentation.format.width, mSelectedRepresentation.format.height, xSprite);
            return lBuilder.build();
        } catch (IllegalArgumentException lE) {
            OTVLog.w(TAG, "Error building thumbnails: " + lE.getMessage());
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
        } catch (OutOfMemoryError lE) {
            OTVLog.w(TAG, "Error building thumbnails: " + lE.getMessage());
            notifyError(OTVThumbnailError.ERROR_MEMORY);
        }

        // Reached only after an error was reported; the empty list makes
        // generateThumbnailWithTiles give up on the whole set.
        return Collections.emptyList();
    }

    List<Representation.MultiSegmentRepresentation> traversePeriodsForThumbnails(DashManifest xDashManifest)
    {
        List<Representation.MultiSegmentRepresentation> lThumbnailRepresentations = new ArrayList<>();
        for ( int lPeriodIndex = 0; lPeriodIndex < xDashManifest.getPeriodCount(); lPeriodIndex++ )
        {
            // Assign the AdaptationSets
            Period lPeriod = xDashManifest.getPeriod(lPeriodIndex);
            traverseAdaptationSetsForThumbnails(lThumbnailRepresentations, lPeriod);
        }
        return lThumbnailRepresentations;
    }

    private void traverseAdaptationSetsForThumbnails(List<Representation.MultiSegmentRepresentation> xThumbnailRepresentations, Period xPeriod)
    {
        for ( AdaptationSet lAdaptationSet : xPeriod.adaptationSets )
        {
            // Image track adaptation sets hold the thumbnails
            if (lAdaptationSet.type == C.TRACK_TYPE_IMAGE)
            {
                traverseRepresentationsForThumbnails(xThumbnailRepresentations, lAdaptationSet);
            }
        }
    }

    private void traverseRepresentationsForThumbnails(List<Representation.MultiSegmentRepresentation> xThumbnailRepresentations, AdaptationSet xAdaptationSet)
    {
        for (Representation lRepresentation : xAdaptationSet.representations)
        {
            // Only multi-segment representations can be addressed by segment number, as
            // generateUriList and extractThumbnailsFromSprite do, so other kinds are skipped.
            if (lRepresentation instanceof Representation.MultiSegmentRepresentation)
            {
                xThumbnailRepresentations.add((Representation.MultiSegmentRepresentation) lRepresentation);
            }
        }
    }

    /**
     * Parse the thumbnail grid (columns x rows) of a sprite, which is defined by the thumbnail_tile
     * EssentialProperty that ExoPlayer puts into the format's tile counts.
     * @return Pair of columns and rows, (-1, -1) if there is no tile count.
     */
    private Pair<Integer, Integer> parseEssential() {
        String lEssential = mSelectedRepresentation.format.tileCountHorizontal + "x" + mSelectedRepresentation.format.tileCountVertical;
        String[] lSplit;
        Pair<Integer, Integer> lResult;
        try {
            // A value of "5x4" gives (5, 4) as columns and rows. A missing or malformed value leaves
            // both counts at Format.NO_VALUE, which gives (-1, -1).
            lSplit = lEssential.split("x");
            lResult = null;
        } catch (NullPointerException lNpE) {
            OTVLog.e(TAG, lNpE.getMessage());
            return Utils.createPair(-1, -1);
        }
        try {
            if (lSplit.length == 2) {
                // The result stays null if the split does not give two parts or a part is not an
                // integer; the caller treats null as a parsing error.
                lResult = Utils.createPair(Integer.parseInt(lSplit[0]), Integer.parseInt(lSplit[1]));
            }
        } catch (Exception lE) {
            OTVLog.w(TAG, lE.getMessage());
        }
        return lResult;
    }

    /**
     * Sets the chosen representation directly, skipping parse and selectRepresentation;
     * createThumbnailView then tiles with it as if parse had chosen it.
     */
    void injectSelectedRepresentation(Representation.MultiSegmentRepresentation xMultiSegmentRepresentation) {
        mSelectedRepresentation = xMultiSegmentRepresentation;
    }

    /**
     * Replaces the listener the same way parse does, again held only weakly.
     */
    void injectThumbnailListener(IOTVThumbnailListener xThumbnailPreparationListener) {
        mThumbnailPreparationListener = new WeakReference<>(xThumbnailPreparationListener);
    }
}
