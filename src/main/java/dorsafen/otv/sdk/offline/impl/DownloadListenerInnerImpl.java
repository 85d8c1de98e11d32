/*
 * Fans each download event out to every registered listener and keeps a shared item list in step,
 * adding on onDownloadAdded and removing by UUID on onDownloadRemoved. The item list is the
 * caller's own list object, so those changes show up there too. The listener list is held through
 * a read-only view, and each dispatch loop locks that view.
 */
package dorsafen.otv.sdk.offline.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadState;

public class DownloadListenerInnerImpl implements OTVDownloadListener {
    static public final String TAG = "DLInnerImpl";
    private List<OTVDownloadItem> mDlItems;
    private List<OTVDownloadListener> mListeners;

    public DownloadListenerInnerImpl(List<OTVDownloadListener> xListeners, List<OTVDownloadItem> xDLItems) {
        // The view blocks changes made through this object but still reflects changes the caller
        // makes to the wrapped list.
        mListeners = (xListeners != null ? Collections.unmodifiableList(xListeners) : null);
        mDlItems = xDLItems;
    }

    @Override
    public void onDownloadAdded(OTVDownloadItem xDownloadItem) {
        OTVLog.i(TAG, "Enter");
        // The item is added before listeners run, so they already find it in the list.
        mDlItems.add(xDownloadItem);

        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadAdded(xDownloadItem);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onDownloadStateChange(OTVDownloadItem xDownloadItem, OTVDownloadState state) {
        OTVLog.i(TAG, "Enter with DownloadItem.UUID = " + xDownloadItem.getUUID() + ",state = " + state);
        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadStateChange(xDownloadItem, state);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onDownloadProgress(OTVDownloadItem xDownloadItem, float progress) {
        OTVLog.i(TAG, "Enter with xDownloadItem.UUID = " + xDownloadItem.getUUID() + ",progress = " + progress);
        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadProgress(xDownloadItem, progress);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onDownloadRemoved(String xDownloadUUID) {
        OTVLog.i(TAG, "Enter with xDownloadItem.UUID = " + xDownloadUUID);
        OTVDownloadItem item = getDlItemByUUID(xDownloadUUID, mDlItems);
        // An unknown UUID leaves the list unchanged, yet listeners are still told of the removal.
        if (item != null) mDlItems.remove(item );

        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadRemoved(xDownloadUUID);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Linear scan that returns the first item whose UUID equals the given one, or null when none
     * does.
     */
    private OTVDownloadItem getDlItemByUUID(String uuid, List<OTVDownloadItem> itemLst){
        OTVDownloadItem item = null;
        Iterator<OTVDownloadItem> it = itemLst.iterator();
        while (it.hasNext()){
            item = it.next();
            if (item.getUUID().equals(uuid))
                return item;
        }

        return null;
    }
}
