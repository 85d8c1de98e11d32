/*
 * Stores and reads OTVDownloadMediaInfo records in the MediaInfo table through the Room database
 * passed to the constructor. The constructor builds every write statement once: insert, delete and
 * update adapters plus two shared delete statements. Each write method runs its statement inside a
 * transaction. That transaction is marked successful only after the statement returns, so a thrown
 * exception rolls it back in the finally block. The read methods acquire a RoomSQLiteQuery, run it
 * with DBUtil.query, and copy columns by name onto the public fields of new OTVDownloadMediaInfo
 * objects. They close the cursor and release the query in finally. The selected flag is stored as
 * 1 or 0 and read back as true for any nonzero value.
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

import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadMediaInfoDao_Impl implements DownloadMediaInfoDao {
  // The database that every adapter and shared statement is bound to, and on which all
  // transactions are begun and ended.
  private final RoomDatabase __db;

  // Used by both insert methods, so the single and list inserts share the same conflict and key
  // rules.
  private final EntityInsertionAdapter<OTVDownloadMediaInfo> __insertionAdapterOfOTVDownloadMediaInfo;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo> __deletionAdapterOfOTVDownloadMediaInfo;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo> __updateAdapterOfOTVDownloadMediaInfo;

  // Shared statements are compiled once and reused between calls; each use must pair acquire with
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWithAssetId;

  public DownloadMediaInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOTVDownloadMediaInfo = new EntityInsertionAdapter<OTVDownloadMediaInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an mId of 0 into NULL for infoid. For example, mId 0 is written as
        // NULL, while mId 7 is written as 7. With OR IGNORE, a row that breaks a table constraint
        // is skipped without an error instead of failing the call.
        return "INSERT OR IGNORE INTO `MediaInfo` (`infoid`,`downloadAssetId`,`bitrate`,`resolution`,`totalSizeEstimate`,`totalSizeDownloaded`,`numberOfSegmentsDownloaded`,`selected`,`uri`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
        // Bind positions 1 to 9 must follow the column order in createQuery; adding or reordering
        // a column means changing both together.
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadAssetId);
        stmt.bindLong(3, value.mBitrate);
        // Null strings go through bindNull rather than bindString, so a null resolution is stored
        // as SQL NULL.
        if (value.mResolution == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mResolution);
        }
        stmt.bindLong(5, value.mTotalSizeInBytesEstimate);
        stmt.bindLong(6, value.mTotalSizeInBytesDownloaded);
        stmt.bindLong(7, value.mNumberOfSegmentsDownloaded);
        final int _tmp;
        // The boolean is stored as an integer, 1 for true and 0 for false; the readers below turn
        // it back with a nonzero test.
        _tmp = value.mSelected ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.mURI == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.mURI);
        }
      }
    };
    this.__deletionAdapterOfOTVDownloadMediaInfo = new EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on infoid alone, so only mId of the passed object matters here.
        return "DELETE FROM `MediaInfo` WHERE `infoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
        stmt.bindLong(1, value.mId);
      }
    };
    this.__updateAdapterOfOTVDownloadMediaInfo = new EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including infoid, and the row is found by the tenth
        // parameter. Both are bound from mId, so the key itself never changes. OR IGNORE makes a
        // constraint conflict skip that row silently.
        return "UPDATE OR IGNORE `MediaInfo` SET `infoid` = ?,`downloadAssetId` = ?,`bitrate` = ?,`resolution` = ?,`totalSizeEstimate` = ?,`totalSizeDownloaded` = ?,`numberOfSegmentsDownloaded` = ?,`selected` = ?,`uri` = ? WHERE `infoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadAssetId);
        stmt.bindLong(3, value.mBitrate);
        if (value.mResolution == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mResolution);
        }
        stmt.bindLong(5, value.mTotalSizeInBytesEstimate);
        stmt.bindLong(6, value.mTotalSizeInBytesDownloaded);
        stmt.bindLong(7, value.mNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = value.mSelected ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.mURI == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.mURI);
        }
        // The WHERE key; it reuses mId, so an object whose mId matches no row updates nothing.
        stmt.bindLong(10, value.mId);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaInfo";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWithAssetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaInfo WHERE downloadAssetId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertMediaInfo(OTVDownloadMediaInfo mediaInfo) {
    // The transaction is only marked successful after the insert returns. If it throws,
    // endTransaction in finally ends it without commit.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The id comes from insertAndReturnId. Because of nullif, an object with mId 0 gets whatever
      // key the database assigns rather than 0.
      final long _result = __insertionAdapterOfOTVDownloadMediaInfo.insertAndReturnId(mediaInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMediaInfos(List<OTVDownloadMediaInfo> mediaInfosList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so an exception part way undoes earlier
      // rows. Rows skipped by OR IGNORE do not raise an exception and do not stop the rest.
      __insertionAdapterOfOTVDownloadMediaInfo.insert(mediaInfosList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMediaInfo(OTVDownloadMediaInfo mediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A delete that matches no infoid changes nothing and raises no error.
      __deletionAdapterOfOTVDownloadMediaInfo.handle(mediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMediaInfos(List<OTVDownloadMediaInfo> mediaInfosList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletes in the list share one transaction, so a failure leaves every row in place.
      __deletionAdapterOfOTVDownloadMediaInfo.handleMultiple(mediaInfosList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMediaInfo(OTVDownloadMediaInfo mediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the row whose infoid equals mId; if none matches, the call completes without
      // changes.
      __updateAdapterOfOTVDownloadMediaInfo.handle(mediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMediaInfos(List<OTVDownloadMediaInfo> mediaInfosList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is updated by its own mId inside one transaction; an exception rolls back the
      // updates already applied.
      __updateAdapterOfOTVDownloadMediaInfo.handleMultiple(mediaInfosList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts. It is released in finally only
    // after endTransaction, so it returns to the shared slot even when the delete throws.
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
  public void deleteWithAssetId(long assetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithAssetId.acquire();
    int _argIndex = 1;
    // The asset id is bound before the transaction opens; every row carrying that downloadAssetId
    // is removed in one statement.
    _stmt.bindLong(_argIndex, assetId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWithAssetId.release(_stmt);
    }
  }

  @Override
  public OTVDownloadMediaInfo[] queueAllMediaInfo() {
    final String _sql = "SELECT * FROM MediaInfo";
    // The query has no parameters, so it is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once before the loop. getColumnIndexOrThrow throws if the
      // table lacks one, rather than reading a wrong index.
      final int _cursorIndexOfMId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
      final int _cursorIndexOfMDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
      final int _cursorIndexOfMBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
      final int _cursorIndexOfMResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfMTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
      final int _cursorIndexOfMTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
      final int _cursorIndexOfMNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
      final int _cursorIndexOfMSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfMURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      // The array is sized from getCount, and _index fills it in cursor order. An empty table
      // yields a zero-length array, never null.
      final OTVDownloadMediaInfo[] _result = new OTVDownloadMediaInfo[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final OTVDownloadMediaInfo _item;
        _item = new OTVDownloadMediaInfo();
        _item.mId = _cursor.getLong(_cursorIndexOfMId);
        _item.mDownloadAssetId = _cursor.getLong(_cursorIndexOfMDownloadAssetId);
        // getString returns null for a NULL column, so a null resolution or uri written by the
        // adapters reads back as null.
        _item.mBitrate = _cursor.getInt(_cursorIndexOfMBitrate);
        _item.mResolution = _cursor.getString(_cursorIndexOfMResolution);
        _item.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesEstimate);
        _item.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesDownloaded);
        _item.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfMNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMSelected);
        // Any nonzero stored value becomes true; 0 becomes false.
        _item.mSelected = _tmp != 0;
        _item.mURI = _cursor.getString(_cursorIndexOfMURI);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OTVDownloadMediaInfo queueMediaInfobyId(long id) {
    final String _sql = "SELECT * FROM MediaInfo WHERE infoid = ?";
    // One bound argument, the infoid; the query has no LIMIT, but only the first row is read
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
      final int _cursorIndexOfMDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
      final int _cursorIndexOfMBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
      final int _cursorIndexOfMResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfMTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
      final int _cursorIndexOfMTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
      final int _cursorIndexOfMNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
      final int _cursorIndexOfMSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfMURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final OTVDownloadMediaInfo _result;
      // When no row matches, moveToFirst is false and the method returns null, so callers must
      // check for null.
      if(_cursor.moveToFirst()) {
        _result = new OTVDownloadMediaInfo();
        _result.mId = _cursor.getLong(_cursorIndexOfMId);
        _result.mDownloadAssetId = _cursor.getLong(_cursorIndexOfMDownloadAssetId);
        _result.mBitrate = _cursor.getInt(_cursorIndexOfMBitrate);
        _result.mResolution = _cursor.getString(_cursorIndexOfMResolution);
        _result.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesEstimate);
        _result.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesDownloaded);
        _result.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfMNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMSelected);
        _result.mSelected = _tmp != 0;
        _result.mURI = _cursor.getString(_cursorIndexOfMURI);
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
  public List<OTVDownloadMediaInfo> getMediaInfoByDownloadAssetId(long downloadAssetId) {
    // The query has no ORDER BY, so the list order is whatever the database returns.
    final String _sql = "SELECT * FROM MediaInfo WHERE downloadAssetId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadAssetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
      final int _cursorIndexOfMDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
      final int _cursorIndexOfMBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
      final int _cursorIndexOfMResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfMTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
      final int _cursorIndexOfMTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
      final int _cursorIndexOfMNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
      final int _cursorIndexOfMSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfMURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      // getCount is only used as the starting capacity. The list is empty, not null, when the
      // asset has no rows.
      final List<OTVDownloadMediaInfo> _result = new ArrayList<OTVDownloadMediaInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OTVDownloadMediaInfo _item;
        _item = new OTVDownloadMediaInfo();
        _item.mId = _cursor.getLong(_cursorIndexOfMId);
        _item.mDownloadAssetId = _cursor.getLong(_cursorIndexOfMDownloadAssetId);
        _item.mBitrate = _cursor.getInt(_cursorIndexOfMBitrate);
        _item.mResolution = _cursor.getString(_cursorIndexOfMResolution);
        _item.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesEstimate);
        _item.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesDownloaded);
        _item.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfMNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMSelected);
        _item.mSelected = _tmp != 0;
        _item.mURI = _cursor.getString(_cursorIndexOfMURI);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMediaInfoCountWithId(long id) {
    // COUNT(*) always yields one row, so the else branch returning 0 is only a fallback. A result
    // above 0 means queueMediaInfobyId would find a row for the same id.
    final String _sql = "SELECT COUNT(*) FROM MediaInfo WHERE infoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the single COUNT(*) value.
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
}
