/*
 * Stores offline downloads as three linked levels: items, one asset per item, and media infos per
 * asset, using DAOs from the shared DownloadDatabase. Inserts work downward, writing each new row
 * id into the child's parent field before the child is inserted. Deletes work upward, removing
 * media infos, then assets, then the item. Items are matched by uuid and assets and media infos by
 * row id, so updates need objects that were inserted or read back earlier. Reads rebuild the whole
 * tree by following those ids from item to asset to media infos.
 */
package dorsafen.otv.sdk.offline.database;

import android.content.Context;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadAsset;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;

public class DownloadRepository {
    private static final String TAG = "DownloadRepository";

    private static final String ITEM_DOESNT_EXIST = "Leave with download item does not exist";
    private DownloadItemDao mDownloadItemDao ;
    private DownloadAssetDao mDownloadAssetDao;

    private DownloadMediaInfoDao mMediaInfoDao;

    /**
     * All three DAOs come from one database instance, so item, asset and media-info rows live in
     * the same store.
     */
    public DownloadRepository(Context context) {
        DownloadDatabase db = DownloadDatabase.getDatabase(context);
        mDownloadItemDao = db.downloadItemDao();
        mDownloadAssetDao = db.downloadAssetDao();
        mMediaInfoDao = db.downloadMediaInfoDao();
    }

    /**
     * Returns false without writing anything when a row with the same uuid already exists.
     * Otherwise it inserts the item, copies the new id into xItem.id and asset.mDownloadItemId,
     * and then inserts the asset and its media infos. The result of addMediaInfos is not included
     * in the return value.
     */
    public boolean insertDownloadItem(OTVDownloadItem xItem) {
        boolean ret = true;

        OTVLog.d(TAG,"Enter with uri = "+xItem.uri);
        if (downloadItemExists(xItem.uuid)) {
            OTVLog.w(TAG,"Leave with download item has existed");
            return false;
        }

        long downloadId = mDownloadItemDao.insertDownload(xItem);
        xItem.id = downloadId;

        OTVDownloadAsset asset = xItem.getAsset();
        // A non-positive id means no item row was written, so the asset is skipped. An item
        // without an asset is still inserted, but the call returns false.
        if (downloadId > 0 && asset != null ) {
            asset.mDownloadItemId = downloadId;
            long assetId = mDownloadAssetDao.insertAsset(asset);
            asset.mId = assetId;
            // The asset id is checked inside addMediaInfos rather than here.
            addMediaInfos(asset,assetId);
        } else {
            OTVLog.w(TAG,"insert Download Item to DB failed!");
            ret = false;
        }
        OTVLog.d(TAG,"Leave - "+ret);
        return ret;
    }

    /**
     * Sets xAssetId on each media info, inserts them in order, and stores each returned id back in
     * info.mId. It stops at the first negative id and leaves earlier rows in place. A null or
     * empty array counts as success. A non-positive asset id fails before any insert.
     */
    private boolean addMediaInfos(OTVDownloadAsset xAsset ,long xAssetId) {
        boolean ret = true;
        OTVLog.d(TAG, "Enter");

        OTVDownloadMediaInfo [] mediaInfos = xAsset.getMediaInfo();

        if (xAssetId > 0 ) {
            if (mediaInfos != null && mediaInfos.length > 0) {

                for (OTVDownloadMediaInfo info : mediaInfos ) {
                    info.mDownloadAssetId = xAssetId;
                    long infoID = mMediaInfoDao.insertMediaInfo(info);
                    if (infoID < 0 ) {
                        OTVLog.e(TAG,"insert Media Info to DB failed!");
                        ret = false;
                        break;
                    } else {
                        info.mId = infoID;
                    }
                }

            }

        } else {
            OTVLog.w(TAG,"insert Asset to DB failed!");
            ret = false;
        }

        OTVLog.d(TAG, "Leave - "+ret);
        return ret;
    }

    /**
     * The uuid check is the only guard; the result of the DAO update is not examined.
     */
    public boolean updateDownloadItem(OTVDownloadItem xItem) {
        OTVLog.d(TAG,"Enter");
        if (!downloadItemExists(xItem.uuid)) {
            OTVLog.w(TAG, ITEM_DOESNT_EXIST);
            return false;
        }

        mDownloadItemDao.updateDownload(xItem);
        OTVLog.d(TAG,"Leave");
        return true;
    }


    /**
     * Writes only the media infos flagged mSelected, checking each by mId first. The first unknown
     * id returns false after earlier selected infos have already been written. A null media-info
     * array returns true.
     */
    public boolean updateMediaInfo(OTVDownloadItem xItem) {
        OTVLog.d(TAG, "Enter");
        if (!downloadItemExists(xItem.uuid)) {
            OTVLog.w(TAG, ITEM_DOESNT_EXIST);
            return false;
        }

        OTVDownloadAsset asset = xItem.getAsset();
        if (asset == null) {
            OTVLog.w(TAG,"Leave with Asset is invalid");
            return false;
        }

        if (!downloadAssetExists(asset.mId)) {
            OTVLog.e(TAG, "Leave with assetID does not exist");
            return false;
        }

        OTVDownloadMediaInfo[] mediaInfos = asset.getMediaInfo();
        if (mediaInfos != null ) {
             for (OTVDownloadMediaInfo info : mediaInfos) {
                 if (info.mSelected) {
                     if (!mediaInfoExists(info.mId)) {
                         OTVLog.e(TAG, "Leave - The media info does not exist with assetId = "+info.mDownloadAssetId);
                         return false;
                     }
                     mMediaInfoDao.updateMediaInfo(info);
                 }
             }
        }

        OTVLog.d(TAG, "Leave - true");
        return true;
    }

    /**
     * Both the item's uuid and the asset's mId must already be stored before the asset row is
     * updated.
     */
    public boolean updateAsset(OTVDownloadItem xItem) {
        OTVLog.d(TAG,"Enter");
        if (!downloadItemExists(xItem.uuid)) {
            OTVLog.w(TAG, ITEM_DOESNT_EXIST);
            return false;
        }

        if (!downloadAssetExists(xItem.getAsset().mId)) {
            OTVLog.w(TAG, "Leave with assetID does not exist");
            return false;
        }

        mDownloadAssetDao.updateAsset(xItem.getAsset());
        return true;
    }

    /**
     * Children are removed before their parent: media infos by asset mId, then assets by item id,
     * then the item row. Both ids come from the object passed in, not from the stored row.
     */
    public boolean deleteDownloadItem(OTVDownloadItem xItem) {
        boolean ret = true;
        if (downloadItemExists(xItem.uuid)) {
            long itemId = xItem.id;
            long assetId = xItem.mAsset.mId;

            mMediaInfoDao.deleteWithAssetId(assetId);
            mDownloadAssetDao.deleteWithItemId(itemId);
            mDownloadItemDao.deleteDownload(xItem);
        } else {
            OTVLog.w(TAG, ITEM_DOESNT_EXIST);
            ret = false;
        }
        return ret;
    }

    /**
     * Counts rows with this uuid. Any count above zero, duplicates included, means the item is
     * present.
     */
    private boolean downloadItemExists(String xUUID) {
        OTVLog.d(TAG, "Enter");
        boolean isExist = false;
        if(mDownloadItemDao.getDownloadCountForUUID(xUUID) > 0) {
            isExist = true;
        }
        OTVLog.d(TAG, "Leave - "+isExist);
        return isExist;
    }

    private boolean downloadAssetExists(long xAssetId) {
        OTVLog.d(TAG, "Enter");
        boolean isExist = false;
        if(mDownloadAssetDao.getAssetCountWithId(xAssetId) > 0) {
            isExist = true;
        }
        OTVLog.d(TAG, "Leave - "+isExist);
        return isExist;
    }

    private boolean mediaInfoExists(long xMediaInfoId) {
        OTVLog.d(TAG, "Enter");
        boolean isExist = false;
        if(mMediaInfoDao.getMediaInfoCountWithId(xMediaInfoId) > 0) {
            isExist = true;
        }
        OTVLog.d(TAG, "Leave - "+isExist);
        return isExist;
    }

    /**
     * Builds one full item by chaining the item id to its asset and the asset mId to its media
     * infos. The media-info list is converted into the asset's array.
     */
    public OTVDownloadItem getDownloadItemByUUID(String xUUID) {
        OTVLog.d(TAG, "Enter");
        OTVDownloadItem downloadItem =  mDownloadItemDao.getDownload(xUUID);
        OTVDownloadAsset asset = mDownloadAssetDao.getDownloadAssetByDownloadItemId(downloadItem.id);

        asset.mMediasInfo = mMediaInfoDao.getMediaInfoByDownloadAssetId(asset.mId).toArray(new OTVDownloadMediaInfo[0]);
        downloadItem.mAsset = asset;
        OTVLog.d(TAG, "Leave");
        return downloadItem;
    }

    /**
     * Which rows count as lacking stream keys is decided by the DAO's query.
     */
    public void removeDownloadsWithoutStreamKeys() {
        mDownloadItemDao.deleteDownloadsWithNoStreamKeys();
    }

    /**
     * Rebuilds every stored item the same way as getDownloadItemByUUID, filling in the objects of
     * the returned list in place.
     */
    public List<OTVDownloadItem> getDownloadItems() {
        OTVLog.d(TAG, "Enter");
        List<OTVDownloadItem> allDownloadItems = mDownloadItemDao.getDownloads();
        for (OTVDownloadItem downloadItem : allDownloadItems) {
            OTVDownloadAsset asset = mDownloadAssetDao.getDownloadAssetByDownloadItemId(downloadItem.id);
            asset.mMediasInfo = mMediaInfoDao.getMediaInfoByDownloadAssetId(asset.mId).toArray(new OTVDownloadMediaInfo[0]);
            downloadItem.mAsset = asset;
        }
        OTVLog.d(TAG, "Leave");
        return allDownloadItems;
    }

    /**
     * Runs two DAO passes over stored states, one pairing STATE_PREPARING with STATE_FAILED and
     * one pairing STATE_RUNNING with STATE_PAUSED. The pairs do not overlap, so the order of the
     * passes does not change the outcome.
     */
    public void scanAndUpdateDownloadState() {
        OTVLog.d(TAG, "Enter");
        mDownloadItemDao.updateAllMatchingStates(OTVDownloadState.STATE_PREPARING,
                OTVDownloadState.STATE_FAILED);
        mDownloadItemDao.updateAllMatchingStates(OTVDownloadState.STATE_RUNNING,
                OTVDownloadState.STATE_PAUSED);
        OTVLog.d(TAG, "Leave");
    }
}
