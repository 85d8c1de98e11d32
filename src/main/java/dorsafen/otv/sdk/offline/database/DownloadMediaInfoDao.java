package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

@Dao
public interface DownloadMediaInfoDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertMediaInfo(OTVDownloadMediaInfo mediaInfo);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertMediaInfos(List<OTVDownloadMediaInfo> mediaInfosList);

    @Delete
    void deleteMediaInfo(OTVDownloadMediaInfo mediaInfo);

    @Delete
    void deleteMediaInfos(List<OTVDownloadMediaInfo> mediaInfosList);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    void updateMediaInfo(OTVDownloadMediaInfo mediaInfo);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    void updateMediaInfos(List<OTVDownloadMediaInfo> mediaInfosList);

    @Query("DELETE FROM MediaInfo")
    void deleteAll();

    @Query("DELETE FROM MediaInfo WHERE downloadAssetId = :assetId")
    void deleteWithAssetId(long assetId);

    @Query("SELECT * FROM MediaInfo")
    OTVDownloadMediaInfo[] queueAllMediaInfo();

    @Query("SELECT * FROM MediaInfo WHERE infoid = :id")
    OTVDownloadMediaInfo queueMediaInfobyId(long id);

    @Query("SELECT * FROM MediaInfo WHERE downloadAssetId = :downloadAssetId")
    List<OTVDownloadMediaInfo> getMediaInfoByDownloadAssetId(long downloadAssetId);

    @Query("SELECT COUNT(*) FROM MediaInfo WHERE infoid = :id")
    int getMediaInfoCountWithId(long id);
}
