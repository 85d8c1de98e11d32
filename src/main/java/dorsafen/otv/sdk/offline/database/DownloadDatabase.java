/*
 * Defines the Room database for offline downloads, exposing the asset, media info and item DAOs.
 * getDatabase builds one process-wide instance on first call, registers the version 1 to 2
 * migration, and allows queries on the main thread. The migration adds columns and indexes to
 * tables that already exist.
 */
package dorsafen.otv.sdk.offline.database;

import android.content.Context;
import android.database.SQLException;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dorsafen.otv.sdk.OTVLog;

public abstract class DownloadDatabase extends RoomDatabase {

    public abstract DownloadAssetDao downloadAssetDao();
    public abstract DownloadMediaInfoDao downloadMediaInfoDao();
    public abstract DownloadItemDao downloadItemDao();


    private static final String TAG = "DownloadDatabase";
    /**
     * The field is volatile so another thread never sees a partly built instance through the
     * unlocked null check in getDatabase.
     */
    private static volatile DownloadDatabase mDbInstance = null;

    /**
     * Steps run in order: a column must be added before the UPDATE that fills it.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            OTVLog.d(TAG, "Enter");
            try
            {
                // Add new columns to OTVDownloadItem
                final String ADD_CONTENT_TYPE = "ALTER TABLE download_item" +
                        " ADD COLUMN content_type INTEGER NOT NULL DEFAULT -1";
                database.execSQL(ADD_CONTENT_TYPE);
                // Sets content_type to 1 on every existing row, overwriting the -1 default just
                // applied.
                final String SET_CONTENT_TYPE_DASH = "UPDATE download_item SET " +
                        "content_type = 1";

                database.execSQL(SET_CONTENT_TYPE_DASH);

                // Add new columns to OTVDownloadAssets
                final String ADD_PRM_CONTENT_ID = "ALTER TABLE download_assets ADD COLUMN " +
                        "prm_content_id TEXT";

                final String ADD_PRM_SYNTAX = "ALTER TABLE download_assets ADD COLUMN " +
                        "prm_syntax TEXT";

                // The new TEXT columns are nullable, so existing asset rows get NULL.
                database.execSQL(ADD_PRM_CONTENT_ID);
                database.execSQL(ADD_PRM_SYNTAX);

                // Add new indexes
                final String INDEX_ASSET_ITEM_ID = "CREATE INDEX IF NOT EXISTS index_download_assets_download_item_id " +
                        "ON download_assets(download_item_id)";
                final String INDEX_MEDIA_INFO_ASSET_ID = "CREATE INDEX IF NOT EXISTS index_MediaInfo_downloadAssetId " +
                        "ON  MediaInfo(downloadAssetId)";
                database.execSQL(INDEX_ASSET_ITEM_ID);
                database.execSQL(INDEX_MEDIA_INFO_ASSET_ID);
            }
            catch (SQLException e)
            {
                // The SQLException is logged and migrate returns normally, so any statements after
                // the failing one are not run.
                OTVLog.e(TAG, "Migration exception: " + e.getMessage());
            }
            OTVLog.d(TAG, "Leave");
        }
    };

    static DownloadDatabase getDatabase(final Context context) {
        if (mDbInstance == null) {
            synchronized(DownloadDatabase.class) {
                if (mDbInstance == null) {
                    // The application context is used so the singleton never holds an Activity.
                    // allowMainThreadQueries lets the blocking DAO methods run on the UI thread.
                    mDbInstance = Room.databaseBuilder(context.getApplicationContext(),
                            DownloadDatabase.class, "OTVOffline_database")
                            .addMigrations(MIGRATION_1_2)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return mDbInstance;
    }
}
