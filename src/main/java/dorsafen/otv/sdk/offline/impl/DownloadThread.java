/*
 * Runs one ExoPlayer Downloader on its own thread and reports to its DownloadItemImpl. Progress
 * callbacks are forwarded as they arrive. A normal return reports completion unless cancelDownload
 * was called, an IOException goes to the item's error handling, and interruption or cancellation
 * set the state to paused.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.offline.Downloader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadState;

class DownloadThread extends Thread implements Downloader.ProgressListener {

    private static final String TAG = "DownloadThread";
    /**
     * Held weakly so this thread does not keep the item alive; once it has been collected, run and
     * onProgress return without doing any work.
     */
    private final WeakReference<DownloadItemImpl> mDownloadItemImp;
    private final Downloader mDownloader;
    private volatile boolean mIsCancelled = false;

    public DownloadThread(DownloadItemImpl xDownloadItemImp, Downloader xDownloader) {

        mDownloadItemImp = new WeakReference<>(xDownloadItemImp);
        mDownloader = xDownloader;
    }

    public void cancelDownload() {
        // Only sets a flag, which is read after download returns, where it suppresses the
        // completion callback.
        mIsCancelled = true;
    }

    @Override
    public void run() {

        OTVLog.i(TAG, "Enter");

        DownloadItemImpl dlItemImp = mDownloadItemImp.get();
        if (dlItemImp == null) {
            OTVLog.e(TAG, "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        try {
            OTVLog.i(TAG, "Started downloading segments...");
            // Blocks until the requested segments are fetched or an exception ends the transfer.
            mDownloader.download(this);
            if (!mIsCancelled) {
                OTVLog.i(TAG, "Finished downloading segments...");
                // final complete
                dlItemImp.handleDownloadComplete();
            }
            OTVLog.i(TAG, "Leave");

        } catch (IOException e) {
            OTVLog.w(TAG, "IOException = " + e.getMessage());
            dlItemImp.handleDownloadException(e);
            OTVLog.w(TAG, "Leave");

        } catch (InterruptedException e) {
            // Throwing InterruptedException cleared the flag, so it is set again for code further
            // up this thread.
            Thread.currentThread().interrupt();
            dlItemImp.updateState(OTVDownloadState.STATE_PAUSED);
            OTVLog.w(TAG, "Leave with interruptedException = " + e.getMessage());

        } catch (CancellationException e) {
            // The download has been cancelled.
            dlItemImp.updateState(OTVDownloadState.STATE_PAUSED);

            OTVLog.w(TAG, "Leave (cancelled)");
        }
    }

    @Override
    public void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded) {

        OTVLog.d(TAG, "Enter");

        DownloadItemImpl dlItemImp = mDownloadItemImp.get();
        if (dlItemImp == null) {
            OTVLog.e(TAG, "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        dlItemImp.updateDownloadProgress(contentLength, bytesDownloaded, percentDownloaded);
        OTVLog.d(TAG, "Leave");
    }
}
