/*
 * Runs one offline download item through manifest preparation, start, pause, resume and removal,
 * keeping its state, progress and error codes in the item, in DownloadRepository and in the
 * listener. Subclasses supply the DownloadHelper, the Downloader and the handling of a prepared
 * manifest. This base picks stream keys from the maps those subclasses fill, runs the Downloader
 * on a DownloadThread, and turns progress, completion and failures into item updates. The thread
 * and downloader are dropped on pause, on a restart after success and on error, so each later
 * start or resume builds fresh ones. The item's SimpleCache is reference counted through
 * getSimpleCache and releaseSimpleCache.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Base for one item's download: a subclass builds the format-specific helper and downloader, while
 * this class owns the shared lifecycle and bookkeeping.
 */
public abstract class DownloadItemImpl {
    static private final String TAG = "DownloadItemImpl";
    /**
     * Size of the moving window of time-remaining estimates in updateDownloadProgress; with 6, the
     * reported time is the mean of the last six estimates.
     */
    protected static final int PARALLEL_DOWNLOAD_THREAD_NUMBER = 6;
    protected OTVDownloadItem mDlItem;
    protected OTVDownloadListener mDlListener;
    protected OTVMediaDrmCallback mMediaDrmCallback;
    protected DownloadHelperCallback mDlHelpCallback;
    /**
     * Created in startDownload or setupExoObjects and set to null by releaseExoObj, because a
     * started Thread cannot be started again.
     */
    protected DownloadThread mDownloadThread;
    /**
     * Null until built from stream keys, and null again after a pause, an error or a restart after
     * success, which makes the next start or resume rebuild it.
     */
    protected Downloader mDownloader;
    // The segment fetch pool of mDownloader, shut down once that downloader is done with.
    protected ExecutorService mExecutor;
    protected DownloadRepository mDBRepository;

    //Sampling data used to estimate the download speed.
    protected long mCurrentSampleStart;
    /**
     * Byte count at the last progress sample; each sample's speed uses the difference from it.
     */
    protected long mTotalDownloaded;

    //Exo Player cache used for download
    protected SimpleCache mCache;
    /**
     * Number of holders of mCache: generateCacheFactory sets it to 1, each getSimpleCache adds
     * one, each releaseSimpleCache removes one, and the cache is released at zero.
     */
    protected int mSimpleCacheRefCount;
    //Context used.
    protected Context mContext;

    /**
     * Filled by subclasses, mapping a video bitrate to its stream key; generateDownloadStreamKeys
     * picks one entry by bitrate.
     */
    protected HashMap<Integer, StreamKey> mVideoBitrateStreamKeyMap = new HashMap<Integer, StreamKey>();
    protected List<OTVDownloadMediaInfo> mVideoMediaInfos = new ArrayList<OTVDownloadMediaInfo>();
    /**
     * Audio and subtitle keys are downloaded in full alongside whichever video key is chosen.
     */
    protected List<StreamKey> mAudioStreamKeys = new ArrayList<StreamKey>();
    protected List<StreamKey> mSubtitleStreamKeys = new ArrayList<StreamKey>();

    public DownloadItemImpl() {

    }

    /**
     * The thread and downloader may be passed as null; startDownload or setupExoObjects then
     * creates them.
     */
    public DownloadItemImpl(Context xContext, OTVDownloadItem xDownloadItem, OTVDownloadListener xDlListener,
                            DownloadRepository xDBRepository, DownloadHelperCallback xHelperCallback, DownloadThread xDlThread, Downloader xDLoader) {
        OTVLog.i(TAG, "Enter");
        mContext = xContext;
        mDlItem = xDownloadItem;
        mDlListener = xDlListener;
        mDBRepository = xDBRepository;

        mMediaDrmCallback = null;

        mDlHelpCallback = xHelperCallback;
        mDownloadThread = xDlThread;
        mDownloader = xDLoader;

        OTVLog.i(TAG, "Leave");
    }

    public OTVDownloadItem getDlItem() {
        return mDlItem;
    }

    /**
     * Start the download manifest parse.
     * <p>
     * Note: the actual download will not start until {@link #startDownload(int)} method is called
     * Prepare the download by trying to parse the manifest and set the mediaInfo
     * </p>
     */
    public void loadManifest() {
        OTVLog.i(TAG, "Enter");

        // DownloadHelper.prepare works asynchronously and reports to mDlHelpCallback, so the state
        // moves to STATE_PREPARING as soon as the request is issued.
        DownloadHelper dlHelper = createDownloadHelper();
        dlHelper.prepare(mDlHelpCallback);

        updateState(OTVDownloadState.STATE_PREPARING);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Download the stream with the video bitrate xBitrate
     *
     * <P>
     * The video stream matching the input bitrate is downloaded together with the audio and
     * subtitle streams. If no video stream matches "xBitrate", an error is logged.
     * </P>
     * <P>
     * It's "non-blocking" and return immediately. The state changes are reported through
     * the download listener.
     * </P>
     *
     * @param xBitrate The video bitrate to be downloaded
     */
    public void startDownload(int xBitrate) {
        OTVLog.i(TAG, "Enter with xBitrate = " + xBitrate);
        // A start that goes ahead clears the error of an earlier refused or failed one.
        mDlItem.mErrorWhat = OTVDownloadError.ERROR_NONE;
        mDlItem.mErrorExtra = OTVDownloadError.ERROR_NONE;
        // A finished item drops its used thread and downloader, as a paused one has, and starts
        // afresh.
        if (mDlItem.mState == OTVDownloadState.STATE_SUCCESSFUL) {
            releaseExoObj();
        }
        if (mDownloader == null) {
            try{
                // Empty when the bitrate matches no video key and there are no audio or subtitle
                // keys; the keys already stored on the asset then stay unchanged.
                ArrayList<StreamKey> toDownloadStreamKeys = generateDownloadStreamKeys(xBitrate);
                if (!toDownloadStreamKeys.isEmpty()) {
                    mDlItem.mAsset.mStreamKeys = Utils.encodeStreamKeys(toDownloadStreamKeys);
                }

                mDownloader = createDownloader(Uri.parse(mDlItem.getURI()), toDownloadStreamKeys);

                // Persists the chosen keys so setupExoObjects can rebuild the same downloader
                // later.
                mDBRepository.updateAsset(mDlItem);
            } catch (IllegalStateException ex) {
                // An IllegalStateException from building the downloader or saving the asset is
                // reported as the folder being in use; the item fails and no thread is started.
                mDlItem.mErrorWhat = OTVDownloadError.ERROR_STORAGE_ACCESS;
                mDlItem.mErrorExtra = OTVDownloadError.ERROR_PATH_IN_USE;
                updateState(OTVDownloadState.STATE_FAILED);
                OTVLog.e(TAG, "Start download failed with exception: " + ex.getMessage());
                OTVLog.i(TAG, "Leave with STATE_FAILED");

                return;
            }
        }

        if (mDownloadThread == null) {
            mDownloadThread = new DownloadThread(this, mDownloader);
        }
        // A Thread can be started only once. pauseDownload drops this one, so the next start gets
        // a fresh thread; a second start of a running one is ignored, as in resumeDownload.
        try {
            mDownloadThread.start();
        } catch (IllegalThreadStateException ex) {
            OTVLog.w(TAG, "Leave with IllegalThreadStateException = " + ex.toString());
            // Returning here skips the running state and the sampling reset, so a duplicate start
            // changes nothing.
            return;
        }

        mCurrentSampleStart = System.currentTimeMillis();
        // A new downloader starts a new sample series, so progress bytes count from zero.
        mTotalDownloaded = 0;

        // Mark the stream keys selected to the active mediaInfo
        // Also remember updating the "mediaInfo" record in the DB.
        if(mDlItem.getAsset() != null) {
            for(OTVDownloadMediaInfo mediaInfo: mDlItem.getAsset().getMediaInfo()) {
                // Every media info with that bitrate is marked; none is marked if the bitrate is
                // absent.
                if(mediaInfo.getBitrate() == xBitrate) {
                    mediaInfo.mSelected = true;
                    mDBRepository.updateMediaInfo(mDlItem);
                }
            }
        }

        // Stored in seconds; setupExoObjects multiplies it back to milliseconds when a paused item
        // is rebuilt.
        mDlItem.mStartTime = mCurrentSampleStart/C.MILLIS_PER_SECOND;
        updateState(OTVDownloadState.STATE_RUNNING);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Pauses the streaming download
     *
     * <P>
     *     If the current state is STATE_SUCCESSFUL, then it's ignored.
     * </P>
     */
    public void pauseDownload() {
        OTVLog.i(TAG, "Enter");

        if(mDlItem.mState == OTVDownloadState.STATE_SUCCESSFUL) {
            OTVLog.i(TAG, "The stream has been downloaded successfully.");

            return;
        }

        // Cancel the download first before calling join
        if(mDownloader != null) {
            if(mDownloadThread != null) mDownloadThread.cancelDownload();

            // Downloader.cancel stops the download in progress, so the join below can return
            // instead of waiting for the whole stream.
            mDownloader.cancel();
        }

        if(mDownloadThread != null) {
            try {
                mDownloadThread.join();
            } catch (InterruptedException e) {
                OTVLog.w(TAG, e.getMessage());
                // Restores the interrupt flag the catch cleared so callers further up still see
                // it; the pause then goes ahead without waiting.
                Thread.currentThread().interrupt();
            }
        }

        // Drops the thread, the downloader and one cache reference, so resumeDownload must rebuild
        // them.
        releaseExoObj();
        updateState(OTVDownloadState.STATE_PAUSED);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Resume the download
     *
     * <P>
     *     Nothing happens if the download already succeeded or failed with an unsupported
     *     stream, a non-storable license or a setup failure.
     * </P>
     */
    public void resumeDownload() {
        OTVLog.i(TAG, "Enter");
        if (mDlItem.mErrorWhat == OTVDownloadError.ERROR_CONTENT) {
            OTVLog.e(TAG, "Leave. The download stream can not be supported");
            return;
        }

        // This pair is what reportDownloadLicenseFailure sets for an HTTP 400 license response;
        // such a failure is not retried here.
        if (mDlItem.mErrorWhat == -3000 &&
                mDlItem.mErrorExtra == -3002) {
            OTVLog.e(TAG, "Leave. The stream license is NOT storable ");
            return;
        }

        if (mDlItem.mErrorWhat == OTVDownloadError.ERROR_SETUP) {
            OTVLog.e(TAG, "Leave. Setup Download failed.");
            return;
        }

        if (mDlItem.mState == OTVDownloadState.STATE_SUCCESSFUL) {
            OTVLog.i(TAG, "Leave. The stream has been downloaded successfully.");
            return;
        }

        // Either part missing means a pause, an error or a restored item; setupExoObjects rebuilds
        // what is missing from the keys stored on the asset.
        if (mDownloadThread == null || mDownloader == null) {
            try {
                setupExoObjects();
            }catch (IllegalStateException ex) {
                mDlItem.mErrorWhat = OTVDownloadError.ERROR_STORAGE_ACCESS;
                mDlItem.mErrorExtra = OTVDownloadError.ERROR_PATH_IN_USE;
                updateState(OTVDownloadState.STATE_FAILED);
                OTVLog.e(TAG, "Leave. Can't resume download (probably because playback is using folder) with exception: " +  ex.getMessage());
                return;
            }
        }

        if (mDownloadThread != null) {
            try{
                mDownloadThread.start();
            }catch (IllegalThreadStateException ex) {
                OTVLog.w(TAG, "Leave with IllegalThreadStateException = " + ex.toString());
                return;
            }
        }

        mCurrentSampleStart = System.currentTimeMillis();
        // Overrides the zero set by setupExoObjects, so the first speed sample after resuming
        // counts only newly fetched bytes.
        mTotalDownloaded = mDlItem.getBytesDownloaded();

        updateState(OTVDownloadState.STATE_RUNNING);
        OTVLog.i(TAG,"Leave");
    }

    /**
     * Remove the downloads.
     *
     * @return always true.
     */
    public boolean removeDownload() {
        // Pause first if the download is running.
        if (mDlItem.mState == OTVDownloadState.STATE_RUNNING) {
            // pauseDownload joins the thread and drops its cache reference before the cache is
            // released below.
            pauseDownload();
        }

        // Release the cache and remove from db.
        releaseSimpleCache();

        // Files are deleted only once the database row is gone; if that delete fails the folder
        // stays, yet listeners still hear of the removal.
        if(mDBRepository.deleteDownloadItem(mDlItem)) {
            StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(mContext);
            // SimpleCache.delete removes the cached content in the folder together with the index
            // kept through the database provider.
            SimpleCache.delete(new File(mDlItem.getLocalURI()), databaseProvider);
            databaseProvider.close();
        }
        mDlListener.onDownloadRemoved(mDlItem.getUUID());

        return true;
    }

    //============= Internal Download Library methods ==================================
    /**
     * Sets up the download objects when the state is STATE_PAUSED or STATE_PREPARED
     */
    public void setupDownloadItemImp() {
        OTVLog.i(TAG, "Enter With state = " + mDlItem.getState());

        // Other states build nothing, so a running, failed or successful item is left as it is.
        switch (mDlItem.getState()) {
            case STATE_PAUSED:
            case STATE_PREPARED:
                setupExoObjects();
                break;
        }

        OTVLog.i(TAG, "Leave");
    }

    //============= Private Methods ====================================================
    private void setupExoObjects() {
        if (mDownloader == null) {
            // Uses the keys persisted on the asset rather than the bitrate maps, so the streams
            // chosen at start are fetched again.
            List<StreamKey> downloadStreamKeys = Utils.decodeStreamKeys(mDlItem.getAsset().getStreamKeys());

            mDownloader = createDownloader(Uri.parse(mDlItem.getURI()), downloadStreamKeys);
        }

        if (mDownloadThread == null) {
            mDownloadThread = new DownloadThread(this, mDownloader);
        }

        mTotalDownloaded = 0;
        if (mDlItem.getState() == OTVDownloadState.STATE_PAUSED) {
            // Seconds back to milliseconds: a stored start time of 1000 s becomes 1,000,000 ms.
            mCurrentSampleStart = mDlItem.getStartTime() * C.MILLIS_PER_SECOND;
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Video key first, then every audio and subtitle key. If the map holds 500000 and 1200000 and
     * 800000 is asked for, only audio and subtitle keys come back and the error is logged.
     */
    protected ArrayList<StreamKey> generateDownloadStreamKeys(int videoBitrate) {
        ArrayList<StreamKey> toDownloadStreamKeys = new ArrayList<StreamKey>();

        StreamKey streamKey = mVideoBitrateStreamKeyMap.get(videoBitrate);
        if (streamKey  != null) {
            toDownloadStreamKeys.add(streamKey);
        } else {
            OTVLog.e(TAG, "The video stream does not exist with bitrate: " + videoBitrate);
        }

        if (mAudioStreamKeys != null) {
            toDownloadStreamKeys.addAll(mAudioStreamKeys);
        }
        if (mSubtitleStreamKeys != null) {
            toDownloadStreamKeys.addAll(mSubtitleStreamKeys);
        }

        return toDownloadStreamKeys;
    }

    protected abstract Downloader createDownloader(Uri uri, List<StreamKey> toDownloadStreamKeys);

    protected abstract void handlePreparedEvent(DownloadHelper dlHelper);

    protected abstract DownloadHelper createDownloadHelper();

    /**
     * The base version renews nothing and reports false.
     */
    protected boolean renewLicense(OTVMediaDrmCallback xDrmCallback) {
        return false;
    }

    /**
     * ExoPlayer lets only one SimpleCache use a folder at a time; building a second on the same
     * folder throws IllegalStateException. The NoOpCacheEvictor keeps every segment, and the count
     * is reset to 1 for this item's own hold.
     */
    protected CacheDataSource.Factory generateCacheFactory() {
        mCache = new SimpleCache(new File(mDlItem.mLocalURI), new NoOpCacheEvictor(),
                new StandaloneDatabaseProvider(mContext));
        mSimpleCacheRefCount = 1;

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("opy-sdk-android-exo");
        return new CacheDataSource.Factory().setCache(mCache).setUpstreamDataSourceFactory(httpDataSourceFactory);
    }

    /**
     * Each caller gains a reference and must pair it with releaseSimpleCache, or the cache stays
     * open.
     */
    public synchronized SimpleCache getSimpleCache() {
        this.mSimpleCacheRefCount++;
        return mCache;
    }

    /**
     * Clears the thread and downloader first so start and resume rebuild them, then stops the
     * fetch pool and gives up this item's cache reference.
     */
    protected void releaseExoObj() {
        this.mDownloadThread = null;
        this.mDownloader  = null;
        if (mExecutor != null) mExecutor.shutdown();
        releaseSimpleCache();
    }

    /**
     * The count never drops below zero and the cache is released when it reaches zero. With the
     * item plus one getSimpleCache caller the count is 2; a pause makes it 1 and the cache stays
     * open until that caller releases.
     */
    synchronized void releaseSimpleCache() {
        if(mSimpleCacheRefCount > 0) mSimpleCacheRefCount--;

        if(mSimpleCacheRefCount == 0) {
            if (mCache != null) {
                mCache.release();
                mCache = null;
                OTVLog.i(TAG, "Release Simple Cache object");
            }
        }
    }

    /**
     * The listener and the database are touched only on a real change, so repeating a state is
     * silent; time remaining is still cleared for SUCCESSFUL and FAILED after the persist.
     */
    void updateState(OTVDownloadState xTargetState) {
        if (mDlItem.mState != xTargetState) {
            OTVLog.i(TAG, "Download State Change: " + mDlItem.mState.name() + " -> " + xTargetState.name());

            mDlItem.mState = xTargetState;
            mDlListener.onDownloadStateChange(mDlItem, mDlItem.mState);

            mDBRepository.updateDownloadItem(mDlItem);
        }

        if (xTargetState == OTVDownloadState.STATE_SUCCESSFUL ||
                xTargetState == OTVDownloadState.STATE_FAILED) {
            mDlItem.mTimeRemaining = 0;
        }
    }

    /**
     * Updates are throttled: unless the new percent is 100, it must exceed the stored one by more
     * than one point. With mProgress at 0.25, 25.8% is dropped and 26.5% goes through.
     */
    synchronized void updateDownloadProgress(long xContentLength, long xBytesDownloaded, float xPercentDownloaded) {
        float currentPercent = mDlItem.mProgress * 100;
        if (xPercentDownloaded != 100 && (xPercentDownloaded - currentPercent) <= 1)
            return;

        OTVLog.i(TAG, "Total length : " + xContentLength + ", Download Progress: " + xPercentDownloaded + "%");
        mDlItem.mProgress = xPercentDownloaded / 100;

        long sampleDuration = System.currentTimeMillis() - mCurrentSampleStart;
        mCurrentSampleStart = System.currentTimeMillis();
        // A byte count, so the speed below is in bytes per millisecond.
        long sampleBytesDownloaded = xBytesDownloaded - mTotalDownloaded;
        mTotalDownloaded = xBytesDownloaded;

        mDlItem.mBitsDownloaded = xBytesDownloaded * 8;
        // Float division: 8,000,000 bytes at 40% gives about 20,000,000 total bytes.
        long estimatedTotalBytes = (long) ((xBytesDownloaded * 100L) / xPercentDownloaded);

        mDlItem.mTimeElapsed += sampleDuration;

        // Integer bytes per millisecond: 4,000,000 bytes over 2000 ms gives 2000, while anything
        // under one byte per ms becomes 0 and yields no remaining time.
        long estimatedDownloadSpeed = (sampleDuration > 0) ?
                sampleBytesDownloaded / sampleDuration : 0;
        mDlItem.mBitrateEstimate = estimatedDownloadSpeed * 8 * 1000 / 1000;

        long bytesRemaining = estimatedTotalBytes - xBytesDownloaded;
        long remainTime =  0;
        if (estimatedDownloadSpeed > 0) {
            // With the figures above, 12,000,000 remaining bytes at 2000 bytes/ms gives 6000 ms.
            remainTime = (bytesRemaining / estimatedDownloadSpeed);  //remaining time in ms.
        }

        // The reported value is the mean of the window, which smooths jumps between single
        // samples.
        mTimeRemainingCache.add(remainTime);
        if(mTimeRemainingCache.size() > PARALLEL_DOWNLOAD_THREAD_NUMBER) {
            mTimeRemainingCache.remove(0);
        }

        long totalTime = 0;
        for(long time : mTimeRemainingCache) totalTime += time;
        mDlItem.mTimeRemaining = totalTime / mTimeRemainingCache.size();

        mDlListener.onDownloadProgress(mDlItem, mDlItem.mProgress);

        mDBRepository.updateDownloadItem(mDlItem);
    }

    void handleDownloadComplete() {
        // Gives up this item's cache reference and fetch pool before reporting success.
        this.releaseSimpleCache();
        if (mExecutor != null) mExecutor.shutdown();
        // Passing 100% bypasses the progress throttle, so the final update always goes out. The
        // byte count is the last one reported, so the bytes downloaded stay right.
        updateDownloadProgress(-1, mTotalDownloaded, 100);
        // updateState then zeroes mTimeRemaining, which the final progress call can leave above
        // zero from older window entries.
        updateState(OTVDownloadState.STATE_SUCCESSFUL);
    }

    protected void reportDownloadLicenseFailure(DrmSession.DrmSessionException xDrmSessionException) {
        // -10000 stays when the cause carries no HTTP status; an HTTP 400 gives -3002 and any
        // other status -3001, each with -3000 as mErrorWhat.
        int errorExtra = -10000;
        Throwable cause = xDrmSessionException.getCause();
        if(cause instanceof HttpDataSource.InvalidResponseCodeException){
            HttpDataSource.InvalidResponseCodeException exception = (HttpDataSource.InvalidResponseCodeException)cause;
            int errorCode = exception.responseCode;
            OTVLog.e(TAG, "License download failed - HTTP error code: " + errorCode +
                    ", error message: " + exception.responseMessage);
            switch (errorCode){
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorExtra = -3002;
                    break;
                default:
                    errorExtra = -3001;
                    break;
            }
        }

        mDlItem.mErrorWhat = -3000;
        mDlItem.mErrorExtra = errorExtra;
        updateState(OTVDownloadState.STATE_FAILED);
    }

    void handleDownloadException(IOException xException) {
        // Dropping the thread and downloader first lets a later resume rebuild them; this item's
        // cache reference goes too.
        releaseExoObj();

        //Get the Error code from catched exception
        int errorCode = getOTVErrorCodeFromException(xException);
        OTVLog.e(TAG, String.format("Download Exception. Error: %d, message: %s", errorCode, xException.getMessage()));

        // Manifest errors become ERROR_CONTENT and lack of disk space ERROR_SETUP, both refused by
        // resumeDownload; everything else, code 0 included, is ERROR_NETWORK and can be resumed.
        switch (errorCode) {
            case OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST:
            case OTVDownloadError.ERROR_MISFORMATTED_MANIFEST:
                mDlItem.mErrorWhat = OTVDownloadError.ERROR_CONTENT;
                break;
            case OTVDownloadError.ERROR_INSUFFICIENT_DISK_SPACE:
                mDlItem.mErrorWhat = OTVDownloadError.ERROR_SETUP;
                break;
            default:
                mDlItem.mErrorWhat = OTVDownloadError.ERROR_NETWORK;
                break;
        }

        // The detailed code is kept as the extra for the listener and the database.
        mDlItem.mErrorExtra = errorCode;
        updateState(OTVDownloadState.STATE_FAILED);
    }

    protected int getOTVErrorCodeFromException(IOException xException) {
        // Type 1 carries an HTTP status, with 403 and 404 kept apart and any other status mapped
        // to unreachable; types 2 to 5 map one to one, and any other type returns 0.
        int errorCode = 0;
        ExceptionContent content = Utils.parseException(xException);
        if (content.getType() == 1) {
            switch (content.getCode()) {
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    errorCode = OTVDownloadError.ERROR_NETWORK_HTTP_403;
                    break;
                case HttpsURLConnection.HTTP_NOT_FOUND:
                    errorCode = OTVDownloadError.ERROR_NETWORK_HTTP_404;
                    break;
                default:
                    errorCode = OTVDownloadError.ERROR_NETWORK_HTTP_UNREACHABLE;
                    break;
            }
        } else if (content.getType() == 2) {
            errorCode = OTVDownloadError.ERROR_MISFORMATTED_MANIFEST;
        } else if (content.getType() == 3) {
            errorCode = OTVDownloadError.ERROR_NETWORK_HTTP_UNREACHABLE;
        } else if (content.getType() == 4) {
            errorCode = OTVDownloadError.ERROR_INSUFFICIENT_DISK_SPACE;
        } else if (content.getType() == 5) {
            errorCode = OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST;
        }

        return errorCode;
    }

    //Data used to estimate the time remaining, keeps the last PARALLEL_DOWNLOAD_THREAD_NUMBER estimates
    protected List<Long> mTimeRemainingCache = new ArrayList<Long>();
}
