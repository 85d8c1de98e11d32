package dorsafen.otv.sdk.offline.impl;

import java.util.concurrent.Semaphore;

import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;

/**
 * Arguments of the prepare and renew license messages. For a blocking renew license message the
 * handler sets mResult and then releases mSemaphore.
 */
class DownloadPreparationParams {
    final OTVDownloadItem downloadItem;
    final OTVMediaDrmCallback mediaDrmCallback;
    boolean mResult;
    Semaphore mSemaphore;

    DownloadPreparationParams(OTVDownloadItem xDownloadItem, OTVMediaDrmCallback xMediaDrmCallback) {
        downloadItem = xDownloadItem;
        mediaDrmCallback = xMediaDrmCallback;
    }
}
