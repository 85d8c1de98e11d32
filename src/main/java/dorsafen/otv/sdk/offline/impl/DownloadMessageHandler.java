/*
 * Runs download commands on the thread of the looper it is built with: each message's what field
 * picks a handler method, and its obj carries an OTVDownloadItem or a DownloadPreparationParams.
 * Prepare and recover create a DASH or HLS DownloadItemImpl and append it to the list given at
 * construction. Start, pause, resume, remove and license renewal look up an existing entry by
 * UUID. sendBlockingQueueMessage lets a caller on another thread wait for a license renewal, whose
 * result the handler writes into the params before releasing a semaphore.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;

/**
 * class DownloadMessageHandler manages inner messages.
 */
class DownloadMessageHandler extends Handler {

    /**
     * Message codes read in handleMessage; the casts there fix which obj type each code needs, so
     * posting the wrong type fails with a ClassCastException on the handler thread.
     */
    public static final int MESSAGE_TO_PREPARE = 16;
    public static final int MESSAGE_TO_START_DOWNLOAD = 17;
    public static final int MESSAGE_TO_PAUSE_DOWNLOAD = 18;
    public static final int MESSAGE_TO_REMOVE_DOWNLOAD = 19;
    public static final int MESSAGE_TO_RECOVER_DOWNLOAD = 20;
    public static final int MESSAGE_TO_RESUME_DOWNLOAD = 21;
    public static final int MESSAGE_TO_RENEW_LICENSE = 22;

    private static final String TAG = "DownloadMessageHandler";
    private static final String ERROR_STRING = "no valid streamDownloader, should not happen ...";
    private static final int WAIT_SECONDS = 60;
    private final Context mContext;
    private final OTVDownloadListener mInternalListener;
    /**
     * List supplied by the creator and changed in place here: prepare and recover append to it,
     * remove deletes from it, and lookups take the first entry whose item UUID matches.
     */
    private final List<DownloadItemImpl> mStreamDownloaders;

    public DownloadMessageHandler(Context context, Looper looper, OTVDownloadListener xInternalListener,
        List<DownloadItemImpl> xDownloadItemImpls) {
        super(looper);
        mContext = context;
        mInternalListener = xInternalListener;
        mStreamDownloaders = xDownloadItemImpls;
    }

    @SuppressWarnings("SwitchIntDef")
    @Override
    public void handleMessage(Message msg) {

        OTVLog.i(TAG, "Enter with msg.what = " + msg.what);
        switch(msg.what) {

            case MESSAGE_TO_PREPARE:
                handlePrepareMessage((DownloadPreparationParams) msg.obj);
                break;

            case MESSAGE_TO_START_DOWNLOAD:
                handleStartDownloadMessage((OTVDownloadItem) msg.obj, msg);
                break;

            case MESSAGE_TO_PAUSE_DOWNLOAD:
                handlePauseDownloadMessage((OTVDownloadItem) msg.obj);
                break;

            case MESSAGE_TO_REMOVE_DOWNLOAD:
                handleRemoveDownloadMessage((OTVDownloadItem) msg.obj);
                break;

            case MESSAGE_TO_RECOVER_DOWNLOAD:
                handleRecoverDownloadMessage((OTVDownloadItem) msg.obj);
                break;

            case MESSAGE_TO_RESUME_DOWNLOAD:
                handleResumeDownloadMessage((OTVDownloadItem) msg.obj);
                break;

            case MESSAGE_TO_RENEW_LICENSE:
                handleDownloadLicenseMessage((DownloadPreparationParams) msg.obj);
                break;

            default:
                break;
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Posts msg and blocks the caller for up to WAIT_SECONDS, returning true only if a permit
     * arrives in time. The semaphore starts with zero permits and is attached only to
     * renew-license params, whose handler releases it, so for other codes the call returns false
     * after the full wait. It must not be called on this handler's own looper thread, because the
     * message could not run until the call returned.
     */
    boolean sendBlockingQueueMessage(Message msg) {

        boolean ret = false;
        Semaphore sem = new Semaphore(0);

        if (msg.what == MESSAGE_TO_RENEW_LICENSE) {
            DownloadPreparationParams params = (DownloadPreparationParams) msg.obj;
            // Attached before sendMessage, so the semaphore is already set when the handler thread
            // reads the params.
            params.mSemaphore = sem;
        }

        sendMessage(msg);

        try {
            ret = sem.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            OTVLog.w(TAG, ie.getMessage());
            // Restores the thread's interrupt flag and returns false; the message is already
            // queued and can still run.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            OTVLog.w(TAG, e.getMessage());
        }
        return ret;
    }

    private void handleResumeDownloadMessage(OTVDownloadItem dlItem) {

        DownloadItemImpl dlItemImpl = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (dlItemImpl == null) {
            OTVLog.i(TAG, ERROR_STRING);
        } else {
            dlItemImpl.resumeDownload();
        }
    }

    private void handleRecoverDownloadMessage(OTVDownloadItem dlItem) {

        // Recovery builds the implementation without a DRM callback and calls setupDownloadItemImp
        // instead of loadManifest.
        DownloadItemImpl streamDownloader = createDownloadItemImpl(dlItem, null);
        if (streamDownloader != null) {
            mStreamDownloaders.add(streamDownloader);
            streamDownloader.setupDownloadItemImp();
        } else {
            OTVLog.w(TAG, "Content type not supported");
        }
    }

    private void handleRemoveDownloadMessage(OTVDownloadItem dlItem) {

        DownloadItemImpl dlItemImpl = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (dlItemImpl == null) {
            OTVLog.i(TAG, ERROR_STRING);
        } else {
            dlItemImpl.removeDownload();
            // removeDownload runs before the entry leaves the list; after that, messages for this
            // UUID take the not-found branch.
            mStreamDownloaders.remove(dlItemImpl);
        }
    }

    private void handlePrepareMessage(DownloadPreparationParams args) {

        DownloadItemImpl streamDownloader = createDownloadItemImpl(args.downloadItem, args.mediaDrmCallback);
        if (streamDownloader != null) {
            // Added before loadManifest, so later start, pause and renew messages can find the
            // entry by UUID.
            mStreamDownloaders.add(streamDownloader);
            streamDownloader.loadManifest();
        } else {
            OTVLog.w(TAG, "Could not recover download");
        }
    }

    private void handleStartDownloadMessage(OTVDownloadItem dlItem, Message msg) {

        DownloadItemImpl dlItemImpl = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (dlItemImpl == null) {
            OTVLog.i(TAG, ERROR_STRING);
        } else {
            dlItemImpl.startDownload(msg.arg2);
        }
    }

    private void handlePauseDownloadMessage(OTVDownloadItem dlItem) {

        DownloadItemImpl dlItemImpl = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (dlItemImpl == null) {
            OTVLog.i(TAG, ERROR_STRING);
        } else {
            dlItemImpl.pauseDownload();
        }
    }

    private DownloadItemImpl getDownloaderByUUID(String xUUID, List<DownloadItemImpl> dlItemImpls) {

        for (DownloadItemImpl downloader : dlItemImpls) {
            if (downloader.getDlItem().getUUID().equals(xUUID)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Protected so a subclass can supply another implementation; it returns null for any content
     * type other than 0 or 1, and callers then log and add nothing.
     */
    protected DownloadItemImpl createDownloadItemImpl(OTVDownloadItem dlItem, OTVMediaDrmCallback mediaDrmCallback) {

        DownloadItemImpl dlImp = null;

        // Content type 1 is DASH, 0 is HLS.
        if (dlItem.getContentType() == 1) {
            dlImp = new DashDownloadItemImpl(mContext, dlItem, mediaDrmCallback, mInternalListener);
        } else if (dlItem.getContentType() == 0) {
            dlImp = new HlsDownloadItemImpl(mContext, dlItem, mediaDrmCallback, mInternalListener);
        } else {
            OTVLog.w(TAG, "Create download item failed for content type " + dlItem.getContentType());
        }
        return dlImp;
    }

    private void handleDownloadLicenseMessage(DownloadPreparationParams args) {

        DownloadItemImpl dlItemImpl = getDownloaderByUUID(args.downloadItem.getUUID(), mStreamDownloaders);
        if (dlItemImpl == null) {
            OTVLog.i(TAG, ERROR_STRING);
        } else {
            // When no entry matches, mResult keeps the value the caller set.
            args.mResult = dlItemImpl.renewLicense(args.mediaDrmCallback);
        }

        // Released whether or not an entry was found, so a waiting sendBlockingQueueMessage
        // returns true without timing out; params posted with a plain sendMessage have no
        // semaphore and skip this.
        if (args.mSemaphore != null) {
            args.mSemaphore.release();
        }
    }
}
