package dorsafen.otv.sdk.utility;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import dorsafen.otv.sdk.OTVLog;

/**
 * A class that allows fetching an mpd text file from a URL, and is able to extract information
 * from the MPD manifest.
 */

public class MpdParser {
    private static final String TAG = "MpdParser";
    private static final int CONNECT_TIMEOUT_MS = 3000;


    /**
     * mMpd stays null until a download succeeds or the test constructor sets it. The getters
     * re-parse it on every call, so nothing parsed is kept.
     */
    private String mUrl;
    private String mMpd;
    private MpdDownloadListener mMpdDownloadListener;
    /**
     * Returned by parseDashManifest() instead of real parsing whenever Utils.isUTTest() is true.
     * It is static, so every instance shares it.
     */
    private static DashManifest sDummyParsedManifest = null;

    /**
     * Interface to be implemented by object
     *   that wants to parse MPD manifest as a background task
     */
    public interface MpdDownloadListener {
        void onFail(MpdParser mpdParser, Throwable e);
        void onSuccess(MpdParser mpdParser);
    }

    /**
     *
     * @param url the URL of the mpd to parse
     * @param mpdDownloadListener The listener to be notified when downloading the MPD is done
     */
    public MpdParser(String url, MpdDownloadListener mpdDownloadListener) {
        OTVLog.i(TAG, "Enter");
        mUrl = url;
        mMpdDownloadListener = mpdDownloadListener;

        // Under unit tests no download starts, so the listener is not called from here.
        if (! Utils.isUTTest()) {
            int contentType = ContentTypeHelper.getContentType(url);
            // Only DASH (1) or unknown (-1) content types are downloaded
            if (contentType != 1 && contentType != -1) {
                OTVLog.w(TAG, "The url is invalid :" + url);
            } else {
                // On API 24+ this blocks until the fetch ends, so the listener has already run
                // when the constructor returns.
                downloadMpdAsync();
            }
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * A convenience function to set up a dummy parsed manifest for unit testing
     * @param dummyParsedManifest the manifest returned by parseDashManifest() in unit tests
     */
    public static void setDummyParsedManifest(DashManifest dummyParsedManifest) {
        sDummyParsedManifest = dummyParsedManifest;
    }

    /**
     * Unit test constructor to open the file for parsing
     * @param url the URL of the mpd to parse
     * @param mpdDownloadListener The listener to be notified when downloading the MPD is done
     * @param overrideMpd the MPD text to use instead of a downloaded one
     */
    MpdParser(String url, MpdDownloadListener mpdDownloadListener, String overrideMpd) {
        // The listener is used below without a null check, so this constructor needs a non-null
        // one. It is set after this(...), so a download hears nothing, and mMpd replaces anything
        // that download stored. The listener then hears once: success with a text, else failure.
        this(url, null);
        mMpdDownloadListener = mpdDownloadListener;
        mMpd = overrideMpd;
        if (mMpd == null)
            mMpdDownloadListener.onFail(this, new IllegalStateException("UT"));
        else
            mMpdDownloadListener.onSuccess(this);
    }

    /**
     * To be called by the implementers of the DownloadListener.onSuccess() function
     * @return the parsed manifest, or null if parsing failed
     */
    public DashManifest getParsedManifest() {
        // Parses on each call. Returns null when mMpd is null or cannot be parsed; under unit
        // tests it returns the dummy manifest.
        return parseDashManifest(mUrl, mMpd);
    }

    /**
     * To be called by the implementers of the DownloadListener.onSuccess() function
     * @return the MPD right after download and before parsing takes place
     */
    public String getMpd() {
        return mMpd;
    }

    /**
     * To be called by the implementers of the DownloadListener.onSuccess() function
     * @return the DRM types found in the video adaptation sets of the mpd
     */
    public List<String> getSupportedDrmTypes() {
        // Returns an empty list, not null, when nothing was downloaded or parsing failed.
        return getSupportedDrmTypesFromMpd(mUrl, mMpd);
    }

    public List<String> getDrmUUIDs(){
        return getDrmUUIDsFromMpd(mUrl, mMpd);
    }

    /**
     * A background task to download the MPD file.
     * Once the download is complete, the mMpdDownloadListener is notified.
     *
     */
    private void downloadMpdAsync() {
        // CompletableFuture needs API 24; older devices use the AsyncTask path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // Checked exceptions cannot leave the supplier lambda, so the fetch error is wrapped
            // in an unchecked one.
            CompletableFuture<String> textFileFuture =
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return fetchFileFromUrl(mUrl);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });

            try {
                OTVLog.d(TAG, "Got MPD");
                // get() blocks the calling thread until the fetch ends. A failed fetch surfaces as
                // an ExecutionException whose cause is the IllegalStateException wrapping the
                // original error, and that outer exception is what onFail receives.
                mMpd = textFileFuture.get();
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onSuccess(this);
                }
            } catch (InterruptedException ie) {
                OTVLog.w(TAG, ie.getMessage());
                // Restores the interrupt flag so callers further up can see it. Neither listener
                // callback runs on this path.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onFail(this, e);
                }
            }
        } else {
            // With this task, the listener callbacks run on the task's background thread, not on
            // the caller's.
            FetchFileTask fetchFileTask = new FetchFileTask();
            fetchFileTask.execute(mUrl);
        }
    }

    /**
     * Any 2xx status counts as success; the body is always decoded as UTF-8.
     */
    private static String fetchFileFromUrl(String urlString) throws IOException {
        SimpleHttpRequest request = new SimpleHttpRequest(
                urlString, null, null);
        request.setConnectTimeout(CONNECT_TIMEOUT_MS);
        request.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
        int responseCode = request.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            throw new IOException("Couldn't fetch MPD file (" +
                    urlString + ") for parsing: " + request.getResponseCode() + ", " +
                    request.getErrorMessage());
        }
        byte[] data = request.getResponseData();
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Never throws: any parse error, including a null textToParse, is logged and gives null.
     * urlString is the base URI for relative URLs in the manifest. Under unit tests both arguments
     * are ignored and the dummy manifest is returned.
     */
    public static DashManifest parseDashManifest(String urlString, String textToParse) {
        if (Utils.isUTTest()) {
            return sDummyParsedManifest;
        }

        DashManifestParser mpdParser = new DashManifestParser();
        DashManifest mpd = null;

        try {
            InputStream is = new ByteArrayInputStream(textToParse.getBytes());
            mpd = mpdParser.parse(Uri.parse(urlString), is);
            OTVLog.d(TAG, mpd.toString());
        } catch(Exception e) {
            OTVLog.e(TAG, e.getMessage(), e);
        }

        return mpd;
    }

    /**
     * Only video adaptation sets are scanned. The set removes duplicates across periods and
     * representations, so each UUID appears once, and the list order is unspecified.
     */
    public static List<String> getDrmUUIDsFromMpd(String urlString, String textToParse) {
        Set<String> drmUuidSet = new HashSet<>();
        DashManifest dashManifest = parseDashManifest(urlString, textToParse);

        if (dashManifest != null) {
            traversePeriodsForDrmUuids(dashManifest, drmUuidSet);
        }

        return new ArrayList<>(drmUuidSet);
    }

    private static void traversePeriodsForDrmUuids(DashManifest dashManifest, Set<String> drmUuidSet) {
        for (int p = 0; p < dashManifest.getPeriodCount(); p++) {
            traverseAdaptationSetsForDrmUuids(dashManifest.getPeriod(p), drmUuidSet);
        }
    }

    private static void traverseAdaptationSetsForDrmUuids(Period period, Set<String> drmUuidSet) {
        for (AdaptationSet as : period.adaptationSets) {
            if (as.type == C.TRACK_TYPE_VIDEO) {
                traverseRepresentationsForDrmUuids(as, drmUuidSet);
            }
        }
    }

    private static void traverseRepresentationsForDrmUuids(AdaptationSet as, Set<String> drmUuidSet) {
        for (Representation representation : as.representations) {
            // Representations without drmInitData (clear content) are skipped.
            if (representation.format != null && representation.format.drmInitData != null) {
                traverseSchemeDataForDrmUuids(representation, drmUuidSet);
            }
        }
    }

    private static void traverseSchemeDataForDrmUuids(Representation representation, Set<String> drmUuidSet) {
        for (int s = 0; s < representation.format.drmInitData.schemeDataCount; s++) {
            DrmInitData.SchemeData sd = representation.format.drmInitData.get(s);

            // The first matching branch wins, so each SchemeData adds at most one UUID. Schemes
            // outside this chain add nothing.
            if (sd.matches(C.COMMON_PSSH_UUID)) {
                drmUuidSet.add(C.COMMON_PSSH_UUID.toString());
            } else if (sd.matches(C.CLEARKEY_UUID)) {
                drmUuidSet.add(C.CLEARKEY_UUID.toString());
            } else if (sd.matches(C.WIDEVINE_UUID)) {
                drmUuidSet.add(C.WIDEVINE_UUID.toString());
            } else if (sd.matches(C.PLAYREADY_UUID)) {
                drmUuidSet.add(C.PLAYREADY_UUID.toString());
            }
        }
    }

    /**
     * Same traversal as getDrmUUIDsFromMpd, but only Widevine and PlayReady map to key-system
     * names. ClearKey and common PSSH add nothing.
     */
    public static List<String> getSupportedDrmTypesFromMpd(String urlString, String textToParse) {
        Set<String> drmTypeSet = new HashSet<>();
        DashManifest dashManifest = parseDashManifest(urlString, textToParse);

        if (dashManifest != null) {
            traversePeriodsForDrmTypes(dashManifest, drmTypeSet);
        }

        return new ArrayList<>(drmTypeSet);
    }

    private static void traversePeriodsForDrmTypes(DashManifest dashManifest, Set<String> drmTypeSet) {
        for (int p = 0; p < dashManifest.getPeriodCount(); p++) {
            traverseAdaptationSetsForDrmTypes(dashManifest.getPeriod(p), drmTypeSet);
        }
    }

    private static void traverseAdaptationSetsForDrmTypes(Period period, Set<String> drmTypeSet) {
        for (AdaptationSet as : period.adaptationSets) {
            if (as.type == C.TRACK_TYPE_VIDEO) {
                traverseRepresentationsForDrmTypes(as, drmTypeSet);
            }
        }
    }

    private static void traverseRepresentationsForDrmTypes(AdaptationSet as, Set<String> drmTypeSet) {
        for (Representation representation : as.representations) {
            if (representation.format != null && representation.format.drmInitData != null) {
                traverseSchemeDataForDrmTypes(representation, drmTypeSet);
            }
        }
    }

    private static void traverseSchemeDataForDrmTypes(Representation representation, Set<String> drmTypeSet) {
        for (int s = 0; s < representation.format.drmInitData.schemeDataCount; s++) {
            DrmInitData.SchemeData sd = representation.format.drmInitData.get(s);

            if (sd.matches(C.WIDEVINE_UUID)) {
                drmTypeSet.add("com.widevine.alpha");
            }  else if (sd.matches(C.PLAYREADY_UUID)) {
                drmTypeSet.add("com.microsoft.playready");
            }
        }
    }

    /**
     * Convenience class to perform the download of the MPD in the background
     */
    private class FetchFileTask extends AsyncTask<String, Void, Void> {
        /**
         * Both callbacks run on this background thread. A failed fetch reports onFail and returns
         * before the cancellation check.
         */
        @Override
        protected Void doInBackground(String... params) {
            String urlString = params[0];
            String textData = "";

            try {
                textData = fetchFileFromUrl(urlString);
            } catch (Exception e) {
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onFail(MpdParser.this, e);
                }
                return null;
            }

            // A cancel that arrives after a successful fetch still discards the text: mMpd stays
            // unset and onFail gets an IllegalStateException.
            if (!isCancelled()) {
                mMpd = textData;
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onSuccess(MpdParser.this);
                }
            } else {
                // We need to notify that the result was cancelled
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onFail(MpdParser.this, new IllegalStateException("Text Fetch cancelled"));
                }
            }

            return null;
        }
    }
}
