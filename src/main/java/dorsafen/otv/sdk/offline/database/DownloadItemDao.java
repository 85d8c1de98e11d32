package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadState;

@Dao
public abstract class DownloadItemDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long insertDownload(OTVDownloadItem downloadItem);

    @Delete
    public abstract void deleteDownload(OTVDownloadItem downloadItem);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    public abstract void updateDownload(OTVDownloadItem downloadItem);

    /**
     * Removes the downloads whose asset has empty stream keys: their media infos first (found
     * through the assets), then the assets, then the items left without an asset.
     */
    @Transaction
    public void deleteDownloadsWithNoStreamKeys() {
        deleteMediaInfoWithNoStreamKeys();
        deleteAssetWithNoStreamKeys();
        deleteItemsWithNoAsset();
    }

    @Query("DELETE FROM download_item")
    public abstract void deleteAll();

    @Query("UPDATE download_item SET state = :newState WHERE state = :currentState")
    public abstract void updateAllMatchingStates(OTVDownloadState currentState, OTVDownloadState newState);

    @Query("DELETE FROM mediainfo WHERE downloadAssetId IN (SELECT id FROM download_assets WHERE stream_keys = \"\")")
    public abstract void deleteMediaInfoWithNoStreamKeys();

    @Query("DELETE FROM download_assets WHERE stream_keys = \"\"")
    public abstract void deleteAssetWithNoStreamKeys();

    @Query("DELETE FROM download_item WHERE id NOT IN (SELECT download_item_id FROM download_assets)")
    public abstract void deleteItemsWithNoAsset();

    @Query("SELECT COUNT(*) FROM download_item WHERE uuid = :uuid")
    public abstract int getDownloadCountForUUID(String uuid);

    @Query("SELECT * FROM download_item WHERE uuid = :uuid LIMIT 1")
    public abstract OTVDownloadItem getDownload(String uuid);

    @Query("SELECT * FROM download_item")
    public abstract List<OTVDownloadItem> getDownloads();
}
