/*
 * Forwards DownloadHelper preparation results to the DownloadItemImpl given at construction:
 * success goes to handlePreparedEvent and an IOException goes to handleDownloadException. The item
 * is held only weakly, so this callback does not keep it alive. Once the item has been collected,
 * each event is logged and dropped.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.offline.DownloadHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;

class DownloadHelperCallback implements DownloadHelper.Callback {
    private static final String TAG = "DLHelperCallback";

    /**
     * The only link to the item; get() returns null after the item has been garbage-collected.
     */
    private WeakReference<DownloadItemImpl> mDownloadItemImp;

    DownloadHelperCallback(DownloadItemImpl xDownloadItemImpl) {
        mDownloadItemImp = new WeakReference<>(xDownloadItemImpl);
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
        OTVLog.i(TAG,"Enter");
        DownloadItemImpl dlItemImp = mDownloadItemImp.get();
        if (dlItemImp == null) {
            OTVLog.e(TAG,"Leave with the DownloadItemImpl object is invalid");
            return;
        }
        dlItemImp.handlePreparedEvent(helper);
        OTVLog.i(TAG,"Leave");
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        OTVLog.e(TAG,"Enter with IOException = "+e.getMessage());
        DownloadItemImpl dlItemImp = mDownloadItemImp.get();
        if (dlItemImp == null) {
            OTVLog.e(TAG,"Leave with the DownloadItemImpl object is invalid");
            return;
        }
        dlItemImp.handleDownloadException(e);
        OTVLog.e(TAG,"Leave");
    }

}
