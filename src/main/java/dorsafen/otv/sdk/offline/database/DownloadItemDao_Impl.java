/*
 * Maps OTVDownloadItem objects to and from the download_item table through Room, and runs bulk
 * cleanup statements on the related download_assets and mediainfo tables. The constructor builds
 * one insertion adapter, two delete-or-update adapters and five reusable statements, all bound to
 * the same RoomDatabase. Each write method runs its statement in its own transaction. The read
 * methods instead bind a pooled query, walk a cursor and rebuild items field by field. The three
 * cleanup deletes depend on call order: media info first, then assets, then items that no longer
 * have an asset.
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

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadState;

@SuppressWarnings("unchecked")
public final class DownloadItemDao_Impl extends DownloadItemDao {
  /**
   * Database shared by every adapter and statement below; all transactions begin and end on it.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT used by insertDownload; its parameter order must match the column
   * list in its query.
   */
  private final EntityInsertionAdapter<OTVDownloadItem> __insertionAdapterOfOTVDownloadItem;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadItem> __deletionAdapterOfOTVDownloadItem;

  /**
   * Binds every column plus the key for the WHERE clause, so a field added to the entity needs two
   * changes here: the SET list and the bind indexes.
   */
  private final EntityDeletionOrUpdateAdapter<OTVDownloadItem> __updateAdapterOfOTVDownloadItem;

  /**
   * Compiled statements are reused between calls through acquire and release instead of being
   * prepared again each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAllMatchingStates;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMediaInfoWithNoStreamKeys;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAssetWithNoStreamKeys;

  private final SharedSQLiteStatement __preparedStmtOfDeleteItemsWithNoAsset;

  public DownloadItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOTVDownloadItem = new EntityInsertionAdapter<OTVDownloadItem>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new item that still has the default id lets
        // SQLite pick the key. OR IGNORE skips a row that breaks a constraint instead of throwing.
        return "INSERT OR IGNORE INTO `download_item` (`id`,`uuid`,`uri`,`local_uri`,`private_metadata`,`content_type`,`start_time`,`time_elapsed`,`time_remaining`,`bitrate_estimate`,`bits_downloaded`,`progress`,`state`,`error_what`,`error_extra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
        // Indexes 1 to 15 follow the column order of the INSERT text, so reordering either one
        // without the other writes values into the wrong columns.
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.uri == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uri);
        }
        if (value.mLocalURI == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mLocalURI);
        }
        if (value.mPrivateMetadata == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mPrivateMetadata);
        }
        // Primitive fields are always bound directly, since they cannot be null; only the four
        // String fields need the bindNull branch.
        stmt.bindLong(6, value.mContentType);
        stmt.bindLong(7, value.mStartTime);
        stmt.bindLong(8, value.mTimeElapsed);
        stmt.bindLong(9, value.mTimeRemaining);
        stmt.bindLong(10, value.mBitrateEstimate);
        stmt.bindLong(11, value.mBitsDownloaded);
        // Progress is written as a double, but the read methods take it back with getFloat, so at
        // most float precision survives a round trip.
        stmt.bindDouble(12, value.mProgress);
        final int _tmp;
        // The enum is stored as the int from Converters; getDownload and getDownloads reverse this
        // with intToOTVDownloadState.
        _tmp = Converters.fromOTVDownloadState(value.mState);
        stmt.bindLong(13, _tmp);
        stmt.bindLong(14, value.mErrorWhat);
        stmt.bindLong(15, value.mErrorExtra);
      }
    };
    this.__deletionAdapterOfOTVDownloadItem = new EntityDeletionOrUpdateAdapter<OTVDownloadItem>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only on id, so an item with id 0 that was never inserted deletes
        // nothing.
        return "DELETE FROM `download_item` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfOTVDownloadItem = new EntityDeletionOrUpdateAdapter<OTVDownloadItem>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE means an update that would break a constraint leaves the row unchanged without
        // an error, and updateDownload does not report this.
        return "UPDATE OR IGNORE `download_item` SET `id` = ?,`uuid` = ?,`uri` = ?,`local_uri` = ?,`private_metadata` = ?,`content_type` = ?,`start_time` = ?,`time_elapsed` = ?,`time_remaining` = ?,`bitrate_estimate` = ?,`bits_downloaded` = ?,`progress` = ?,`state` = ?,`error_what` = ?,`error_extra` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.uri == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uri);
        }
        if (value.mLocalURI == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mLocalURI);
        }
        if (value.mPrivateMetadata == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mPrivateMetadata);
        }
        stmt.bindLong(6, value.mContentType);
        stmt.bindLong(7, value.mStartTime);
        stmt.bindLong(8, value.mTimeElapsed);
        stmt.bindLong(9, value.mTimeRemaining);
        stmt.bindLong(10, value.mBitrateEstimate);
        stmt.bindLong(11, value.mBitsDownloaded);
        stmt.bindDouble(12, value.mProgress);
        final int _tmp;
        _tmp = Converters.fromOTVDownloadState(value.mState);
        stmt.bindLong(13, _tmp);
        stmt.bindLong(14, value.mErrorWhat);
        stmt.bindLong(15, value.mErrorExtra);
        // Parameter 16 fills the WHERE clause with the same id that parameter 1 writes into SET,
        // so the key itself never changes.
        stmt.bindLong(16, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_item";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAllMatchingStates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new state is the first parameter and the current state the second, the reverse of
        // this method's argument order.
        final String _query = "UPDATE download_item SET state = ? WHERE state = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMediaInfoWithNoStreamKeys = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Finds assets by the same stream_keys test as the asset delete below. If those assets
        // were deleted first, this subquery would match nothing and their media info rows would
        // remain.
        final String _query = "DELETE FROM mediainfo WHERE downloadAssetId IN (SELECT id FROM download_assets WHERE stream_keys = \"\")";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAssetWithNoStreamKeys = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets WHERE stream_keys = \"\"";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteItemsWithNoAsset = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes items with no row left in download_assets, so it belongs after the asset delete.
        // Under SQL NOT IN rules, a single NULL download_item_id in download_assets makes the
        // condition never true, and then nothing is deleted.
        final String _query = "DELETE FROM download_item WHERE id NOT IN (SELECT download_item_id FROM download_assets)";
        return _query;
      }
    };
  }

  /**
   * Returns the row id that insertAndReturnId reports. When OR IGNORE skips the insert, no row is
   * added and the value is -1 as reported by the Android SQLite layer. The item's own id field is
   * not updated here.
   */
  @Override
  public long insertDownload(final OTVDownloadItem downloadItem) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert does not throw; otherwise
    // endTransaction in finally rolls back.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOTVDownloadItem.insertAndReturnId(downloadItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDownload(final OTVDownloadItem downloadItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the item's id and runs the DELETE; a missing row is not an error.
      __deletionAdapterOfOTVDownloadItem.handle(downloadItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDownload(final OTVDownloadItem downloadItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOTVDownloadItem.handle(downloadItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the inherited implementation in one transaction, so the statements it runs commit
   * together or roll back together.
   */
  @Override
  public void deleteDownloadsWithNoStreamKeys() {
    __db.beginTransaction();
    try {
      super.deleteDownloadsWithNoStreamKeys();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and released only after endTransaction,
    // so it is never returned to the pool while still running.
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
  public void updateAllMatchingStates(OTVDownloadState currentState, OTVDownloadState newState) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the transaction opens, because the shared statement keeps its
    // arguments until it is released.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllMatchingStates.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = Converters.fromOTVDownloadState(newState);
    // Example: updateAllMatchingStates(A, B) binds B's int to parameter 1 and A's int to parameter
    // 2, so every row whose state is A becomes B. Rows in any other state are left alone.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = Converters.fromOTVDownloadState(currentState);
    _stmt.bindLong(_argIndex, _tmp_1);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAllMatchingStates.release(_stmt);
    }
  }

  @Override
  public void deleteMediaInfoWithNoStreamKeys() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMediaInfoWithNoStreamKeys.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMediaInfoWithNoStreamKeys.release(_stmt);
    }
  }

  @Override
  public void deleteAssetWithNoStreamKeys() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAssetWithNoStreamKeys.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAssetWithNoStreamKeys.release(_stmt);
    }
  }

  @Override
  public void deleteItemsWithNoAsset() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteItemsWithNoAsset.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteItemsWithNoAsset.release(_stmt);
    }
  }

  @Override
  public int getDownloadCountForUUID(final String uuid) {
    // Counts exact matches only. A null uuid is bound as NULL, and uuid = NULL is never true in
    // SQL, so the result is then 0.
    final String _sql = "SELECT COUNT(*) FROM download_item WHERE uuid = ?";
    // RoomSQLiteQuery.acquire takes a pooled query sized for one argument; release in finally
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    // The two trailing arguments ask for no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always returns one row, so the 0 branch is a fallback for an empty cursor.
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
  public OTVDownloadItem getDownload(final String uuid) {
    // LIMIT 1 returns one row even when several rows share the uuid; which one is left to SQLite,
    // since there is no ORDER BY.
    final String _sql = "SELECT * FROM download_item WHERE uuid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, before the row is read, and getColumnIndexOrThrow
      // throws if the table lacks a column the entity expects.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMLocalURI = CursorUtil.getColumnIndexOrThrow(_cursor, "local_uri");
      final int _cursorIndexOfMPrivateMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "private_metadata");
      final int _cursorIndexOfMContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfMTimeElapsed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_elapsed");
      final int _cursorIndexOfMTimeRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "time_remaining");
      final int _cursorIndexOfMBitrateEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate_estimate");
      final int _cursorIndexOfMBitsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bits_downloaded");
      final int _cursorIndexOfMProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfMState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfMErrorWhat = CursorUtil.getColumnIndexOrThrow(_cursor, "error_what");
      final int _cursorIndexOfMErrorExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "error_extra");
      final OTVDownloadItem _result;
      // If no row matches, the method returns null instead of throwing, so callers must check the
      // result.
      if(_cursor.moveToFirst()) {
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final int _tmpMContentType;
        _tmpMContentType = _cursor.getInt(_cursorIndexOfMContentType);
        // uuid, uri and contentType go through the constructor; every other column is then
        // assigned straight onto the fields, including id.
        _result = new OTVDownloadItem(_tmpUuid,_tmpUri,_tmpMContentType);
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.mLocalURI = _cursor.getString(_cursorIndexOfMLocalURI);
        _result.mPrivateMetadata = _cursor.getString(_cursorIndexOfMPrivateMetadata);
        _result.mStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        _result.mTimeElapsed = _cursor.getLong(_cursorIndexOfMTimeElapsed);
        _result.mTimeRemaining = _cursor.getLong(_cursorIndexOfMTimeRemaining);
        _result.mBitrateEstimate = _cursor.getLong(_cursorIndexOfMBitrateEstimate);
        _result.mBitsDownloaded = _cursor.getLong(_cursorIndexOfMBitsDownloaded);
        _result.mProgress = _cursor.getFloat(_cursorIndexOfMProgress);
        final int _tmpMState;
        _tmpMState = _cursor.getInt(_cursorIndexOfMState);
        // The stored int goes back through Converters, the reverse of the write path in the
        // adapters.
        _result.mState = Converters.intToOTVDownloadState(_tmpMState);
        _result.mErrorWhat = _cursor.getInt(_cursorIndexOfMErrorWhat);
        _result.mErrorExtra = _cursor.getInt(_cursorIndexOfMErrorExtra);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OTVDownloadItem> getDownloads() {
    // Reads every row with no filter or ordering, so the list order follows whatever SQLite
    // returns.
    final String _sql = "SELECT * FROM download_item";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMLocalURI = CursorUtil.getColumnIndexOrThrow(_cursor, "local_uri");
      final int _cursorIndexOfMPrivateMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "private_metadata");
      final int _cursorIndexOfMContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfMTimeElapsed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_elapsed");
      final int _cursorIndexOfMTimeRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "time_remaining");
      final int _cursorIndexOfMBitrateEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate_estimate");
      final int _cursorIndexOfMBitsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bits_downloaded");
      final int _cursorIndexOfMProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfMState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfMErrorWhat = CursorUtil.getColumnIndexOrThrow(_cursor, "error_what");
      final int _cursorIndexOfMErrorExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "error_extra");
      // Sized from the cursor's row count; an empty table gives an empty list, never null.
      final List<OTVDownloadItem> _result = new ArrayList<OTVDownloadItem>(_cursor.getCount());
      // moveToNext starts before the first row, so every row is visited once, including the first.
      while(_cursor.moveToNext()) {
        final OTVDownloadItem _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final int _tmpMContentType;
        _tmpMContentType = _cursor.getInt(_cursorIndexOfMContentType);
        // Each row builds a fresh item the same way getDownload does, so a change to the mapping
        // must be made in both methods.
        _item = new OTVDownloadItem(_tmpUuid,_tmpUri,_tmpMContentType);
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.mLocalURI = _cursor.getString(_cursorIndexOfMLocalURI);
        _item.mPrivateMetadata = _cursor.getString(_cursorIndexOfMPrivateMetadata);
        _item.mStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        _item.mTimeElapsed = _cursor.getLong(_cursorIndexOfMTimeElapsed);
        _item.mTimeRemaining = _cursor.getLong(_cursorIndexOfMTimeRemaining);
        _item.mBitrateEstimate = _cursor.getLong(_cursorIndexOfMBitrateEstimate);
        _item.mBitsDownloaded = _cursor.getLong(_cursorIndexOfMBitsDownloaded);
        _item.mProgress = _cursor.getFloat(_cursorIndexOfMProgress);
        final int _tmpMState;
        _tmpMState = _cursor.getInt(_cursorIndexOfMState);
        _item.mState = Converters.intToOTVDownloadState(_tmpMState);
        _item.mErrorWhat = _cursor.getInt(_cursorIndexOfMErrorWhat);
        _item.mErrorExtra = _cursor.getInt(_cursorIndexOfMErrorExtra);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
