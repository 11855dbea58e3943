/*
 * Implements ImMediaUrlsDAO over a RoomDatabase. Inserts go through one prepared INSERT OR REPLACE
 * statement inside a transaction. The lookup binds its argument to a pooled query, turns each
 * cursor row into a new ImMediaUrls, and frees the cursor and query whether or not reading
 * succeeds.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the ImMediaUrls table, written in the way of ImChannelsDbDAO_Impl.
 */
@SuppressWarnings("unchecked")
public class ImMediaUrlsDAO_Impl implements ImMediaUrlsDAO {
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert; it holds the insert statement and binds an entity's
   * four fields.
   */
  private final EntityInsertionAdapter __insertionAdapterOfImMediaUrls;

  public ImMediaUrlsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImMediaUrls = new EntityInsertionAdapter<ImMediaUrls>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ImMediaUrls`(`firebaseURL`,`contentType`,`deviceURL`,`thumbURL`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImMediaUrls value) {
        // Each column binds SQL NULL for a null field rather than passing null to bindString;
        // positions 1 to 4 follow the column order in createQuery.
        if (value.firebaseURL == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.firebaseURL);
        }
        if (value.contentType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentType);
        }
        if (value.deviceURL == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceURL);
        }
        if (value.thumbURL == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbURL);
        }
      }
    };
  }

  @Override
  public void addImMediaUrls(ImMediaUrls imMediaUrls) {
    // The insert is kept only if setTransactionSuccessful runs before endTransaction; an exception
    // skips it and the insert is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImMediaUrls.insert(imMediaUrls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ImMediaUrls> getImMediaUrls(String firebaseURL) {
    final String _sql = "select * from ImMediaUrls where firebaseURL = ?";
    // A pooled statement with one argument slot; it must be released afterwards, which the finally
    // block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null url binds NULL, and since "= NULL" matches no row in SQL the result is then an empty
    // list.
    if (firebaseURL == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, firebaseURL);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are found by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfFirebaseURL = _cursor.getColumnIndexOrThrow("firebaseURL");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfDeviceURL = _cursor.getColumnIndexOrThrow("deviceURL");
      final int _cursorIndexOfThumbURL = _cursor.getColumnIndexOrThrow("thumbURL");
      // Sized from the row count; no match gives an empty list, never null.
      final List<ImMediaUrls> _result = new ArrayList<ImMediaUrls>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImMediaUrls _item;
        final String _tmpFirebaseURL;
        _tmpFirebaseURL = _cursor.getString(_cursorIndexOfFirebaseURL);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpDeviceURL;
        _tmpDeviceURL = _cursor.getString(_cursorIndexOfDeviceURL);
        final String _tmpThumbURL;
        _tmpThumbURL = _cursor.getString(_cursorIndexOfThumbURL);
        // Values are passed to the constructor in the same order as the table's columns.
        _item = new ImMediaUrls(_tmpFirebaseURL,_tmpContentType,_tmpDeviceURL,_tmpThumbURL);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
