package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadAsset;

@Dao
public interface DownloadAssetDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(OTVDownloadAsset... downloadAsset);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertAsset(OTVDownloadAsset downloadAsset);

    @Delete
    void delete(OTVDownloadAsset... downloadAsset);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    void updateAsset(OTVDownloadAsset downloadAsset);

    @Query("DELETE FROM download_assets")
    void deleteAll();

    @Query("DELETE FROM download_assets WHERE download_item_id = :itemId")
    void deleteWithItemId(long itemId);

    @Query("SELECT * from download_assets ORDER BY id ASC")
    List<OTVDownloadAsset> getAllOfflineAssets();

    @Query("SELECT COUNT(*) FROM download_assets WHERE id = :assetId")
    int getAssetCountWithId(long assetId);

    @Query("SELECT * from download_assets WHERE download_item_id = :downloadItemId LIMIT 1")
    OTVDownloadAsset getDownloadAssetByDownloadItemId(long downloadItemId);
}
