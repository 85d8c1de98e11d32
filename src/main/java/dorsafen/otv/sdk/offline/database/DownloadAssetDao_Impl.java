/*
 * Maps OTVDownloadAsset objects to and from rows of the download_assets table through a
 * RoomDatabase. The constructor builds five reusable statements: an insert adapter, a delete
 * adapter, an update adapter, and two shared delete statements. Each write method then runs one of
 * them inside its own transaction. The read methods build a one-off query, map each cursor row
 * into a new OTVDownloadAsset field by field, and release the cursor and query in finally. The
 * insert, update and read mappings rely on the same eight columns in the same order.
 */
package dorsafen.otv.sdk.offline.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadAsset;

public final class DownloadAssetDao_Impl implements DownloadAssetDao {
  /**
   * Database that owns every transaction and connection used by the adapters and statements below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OTVDownloadAsset> __insertionAdapterOfOTVDownloadAsset;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadAsset> __deletionAdapterOfOTVDownloadAsset;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadAsset> __updateAdapterOfOTVDownloadAsset;

  /**
   * Cached statements are acquired and then released after each call, so one compiled statement is
   * reused across calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWithItemId;

  public DownloadAssetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // An id of 0 is turned into NULL by nullif, so the database can choose the key for new assets.
    // With OR IGNORE, a row that breaks a constraint is skipped silently instead of throwing.
    this.__insertionAdapterOfOTVDownloadAsset = new EntityInsertionAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `download_assets` (`id`,`download_item_id`,`duration`,`stream_keys`,`is_protected`,`offline_keyset_id`,`prm_content_id`,`prm_syntax`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      // Bind positions 1 to 8 must match the column list in createQuery. Changing either one
      // without the other shifts every value into the wrong column.
      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadItemId);
        stmt.bindLong(3, value.mDuration);
        // Null fields are bound as SQL NULL because Android's bindString and bindBlob reject a
        // null argument.
        if (value.mStreamKeys == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mStreamKeys);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0. The read methods turn any nonzero value back into true.
        _tmp = value.mIsProtected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.mOfflineKeysetId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.mOfflineKeysetId);
        }
        if (value.mPrmContentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mPrmContentId);
        }
        if (value.mPrmSyntax == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mPrmSyntax);
        }
      }
    };
    // Only mId is bound, so every other field of the passed object is ignored when deleting.
    this.__deletionAdapterOfOTVDownloadAsset = new EntityDeletionOrUpdateAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_assets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
      }
    };
    // The ninth parameter is the WHERE key. Because SET id also takes mId, a row keeps its id, and
    // an object whose id is not in the table changes nothing.
    this.__updateAdapterOfOTVDownloadAsset = new EntityDeletionOrUpdateAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR IGNORE `download_assets` SET `id` = ?,`download_item_id` = ?,`duration` = ?,`stream_keys` = ?,`is_protected` = ?,`offline_keyset_id` = ?,`prm_content_id` = ?,`prm_syntax` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadItemId);
        stmt.bindLong(3, value.mDuration);
        if (value.mStreamKeys == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mStreamKeys);
        }
        final int _tmp;
        _tmp = value.mIsProtected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.mOfflineKeysetId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.mOfflineKeysetId);
        }
        if (value.mPrmContentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mPrmContentId);
        }
        if (value.mPrmSyntax == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mPrmSyntax);
        }
        // The WHERE parameter is bound last, after the eight SET values.
        stmt.bindLong(9, value.mId);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWithItemId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets WHERE download_item_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(OTVDownloadAsset... downloadAsset) {
    // Room throws here if the caller is inside a suspending transaction, where a blocking call is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOTVDownloadAsset.insert(downloadAsset);
      // Marking success just before endTransaction commits the whole batch. If any insert throws,
      // this line is skipped and every row in the call is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAsset(OTVDownloadAsset downloadAsset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new asset. When OR IGNORE skips the row, Android's executeInsert
      // reports -1.
      long _result = __insertionAdapterOfOTVDownloadAsset.insertAndReturnId(downloadAsset);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(OTVDownloadAsset... downloadAsset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each asset by its id within this single transaction. Ids that match no row are
      // passed over.
      __deletionAdapterOfOTVDownloadAsset.handleMultiple(downloadAsset);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAsset(OTVDownloadAsset downloadAsset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOTVDownloadAsset.handle(downloadAsset);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in finally, after the
    // transaction ends, so it is free for the next caller even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteWithItemId(long itemId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithItemId.acquire();
    int _argIndex = 1;
    // Binding happens outside the transaction. For example, itemId 7 removes every asset row whose
    // download_item_id is 7.
    _stmt.bindLong(_argIndex, itemId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWithItemId.release(_stmt);
    }
  }

  @Override
  public List<OTVDownloadAsset> getAllOfflineAssets() {
    // Ascending id order makes the list follow insertion order for database-assigned keys. No rows
    // gives an empty list, never null.
    final String _sql = "SELECT * from download_assets ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, not per row. The lookup throws if a column is missing,
      // for example prm_content_id on a table that was never migrated.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownloadItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_item_id");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfStreamKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_keys");
      final int _cursorIndexOfIsProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_protected");
      final int _cursorIndexOfOfflineKeysetId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_keyset_id");
      final int _cursorIndexOfPrmContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_content_id");
      final int _cursorIndexOfPrmSyntax = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_syntax");
      // getCount presizes the list, which is then filled one object per row.
      final List<OTVDownloadAsset> _result = new ArrayList<OTVDownloadAsset>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OTVDownloadAsset _item;
        _item = new OTVDownloadAsset();
        _item.mId = _cursor.getLong(_cursorIndexOfId);
        _item.mDownloadItemId = _cursor.getLong(_cursorIndexOfDownloadItemId);
        _item.mDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.mStreamKeys = _cursor.getString(_cursorIndexOfStreamKeys);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsProtected);
        _item.mIsProtected = _tmp != 0;
        // A NULL column comes back as a null array or string, matching the null binding used on
        // write.
        _item.mOfflineKeysetId = _cursor.getBlob(_cursorIndexOfOfflineKeysetId);
        _item.mPrmContentId = _cursor.getString(_cursorIndexOfPrmContentId);
        _item.mPrmSyntax = _cursor.getString(_cursorIndexOfPrmSyntax);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getAssetCountWithId(long assetId) {
    final String _sql = "SELECT COUNT(*) FROM download_assets WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, assetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the else branch is a fallback that keeps the result at
      // 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OTVDownloadAsset getDownloadAssetByDownloadItemId(long downloadItemId) {
    // LIMIT 1 without ORDER BY means that if several assets share the item id, which one is
    // returned is not defined.
    final String _sql = "SELECT * from download_assets WHERE download_item_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadItemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownloadItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_item_id");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfStreamKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_keys");
      final int _cursorIndexOfIsProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_protected");
      final int _cursorIndexOfOfflineKeysetId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_keyset_id");
      final int _cursorIndexOfPrmContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_content_id");
      final int _cursorIndexOfPrmSyntax = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_syntax");
      final OTVDownloadAsset _result;
      if (_cursor.moveToFirst()) {
        _result = new OTVDownloadAsset();
        _result.mId = _cursor.getLong(_cursorIndexOfId);
        _result.mDownloadItemId = _cursor.getLong(_cursorIndexOfDownloadItemId);
        _result.mDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.mStreamKeys = _cursor.getString(_cursorIndexOfStreamKeys);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsProtected);
        _result.mIsProtected = _tmp != 0;
        _result.mOfflineKeysetId = _cursor.getBlob(_cursorIndexOfOfflineKeysetId);
        _result.mPrmContentId = _cursor.getString(_cursorIndexOfPrmContentId);
        _result.mPrmSyntax = _cursor.getString(_cursorIndexOfPrmSyntax);
      } else {
        // Returns null when no asset belongs to the item, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
