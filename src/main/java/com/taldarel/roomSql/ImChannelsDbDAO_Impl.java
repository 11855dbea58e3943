/*
 * Stores channel records in the SQLite table ImChannelsDb and reads them back through Room. The
 * constructor builds three reusable statements on the shared RoomDatabase: an insert-or-replace,
 * an update keyed on id, and a delete of every row. Each write method runs its statement inside a
 * transaction, which commits only if the statement finishes without throwing. The two read methods
 * turn each cursor row into a new ImChannelsDb, converting the stored long back to a Date through
 * Converters and the stored integer back to a Boolean, with NULL kept as null.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class ImChannelsDbDAO_Impl implements ImChannelsDbDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfImChannelsDb;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfImChannelsDb;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllChannels;

  public ImChannelsDbDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImChannelsDb = new EntityInsertionAdapter<ImChannelsDb>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes addImChannel an upsert: adding a channel whose id already exists
        // overwrites that row instead of failing on the primary key.
        return "INSERT OR REPLACE INTO `ImChannelsDb`(`id`,`name`,`lastMessageTime`,`unseenMessageKeysImploded`,`enabled`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImChannelsDb value) {
        // Parameter numbers follow the column order in the INSERT, and each nullable field is
        // bound with bindNull when it is absent, so a missing value is stored as SQL NULL.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        // The Date is stored as the INTEGER that Converters returns, and a null result is stored
        // as NULL, so reading the row back can give a null date again.
        final Long _tmp = Converters.dateToTimestamp(value.lastMessageTime);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.unseenMessageKeysImploded == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.unseenMessageKeysImploded);
        }
        // enabled has three states: true is stored as 1, false as 0, and null stays NULL, so an
        // unset flag can be told apart from false.
        final Integer _tmp_1;
        if (value.enabled == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.enabled ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfImChannelsDb = new EntityDeletionOrUpdateAdapter<ImChannelsDb>(__db) {
      @Override
      public String createQuery() {
        // The SET list writes every column, including id, and OR REPLACE lets a clash with another
        // row's key replace that row instead of aborting the update.
        return "UPDATE OR REPLACE `ImChannelsDb` SET `id` = ?,`name` = ?,`lastMessageTime` = ?,`unseenMessageKeysImploded` = ?,`enabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImChannelsDb value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        final Long _tmp = Converters.dateToTimestamp(value.lastMessageTime);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.unseenMessageKeysImploded == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.unseenMessageKeysImploded);
        }
        final Integer _tmp_1;
        if (value.enabled == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.enabled ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // Parameter 6 is the WHERE key and takes the same value.id as parameter 1, so the row is
        // found by its current id and the id itself never changes. A null id gives WHERE id =
        // NULL, which matches no row, so nothing is updated.
        if (value.id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.id);
        }
      }
    };
    // One delete statement is shared by all calls to removeAllChannels, which acquires it and
    // hands it back each time.
    this.__preparedStmtOfRemoveAllChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from ImChannelsDb";
        return _query;
      }
    };
  }

  @Override
  public void addImChannel(ImChannelsDb imChannel) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImChannelsDb.insert(imChannel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateImChannels(ImChannelsDb imChannel) {
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this entity, and an id that matches no row changes nothing and
      // raises no error.
      __updateAdapterOfImChannelsDb.handle(imChannel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAllChannels() {
    // The statement is acquired before the transaction begins and released only after
    // endTransaction, inside finally, so it goes back to the shared statement even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllChannels.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllChannels.release(_stmt);
    }
  }

  @Override
  public List<ImChannelsDb> getAllChannels() {
    final String _sql = "select * from ImChannelsDb";
    // The 0 means this query has no bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name, before the loop, and getColumnIndexOrThrow
      // fails at once if the table lacks one of the five columns.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final int _cursorIndexOfUnseenMessageKeysImploded = _cursor.getColumnIndexOrThrow("unseenMessageKeysImploded");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      // The list is sized to the row count, so an empty table returns an empty list, never null.
      final List<ImChannelsDb> _result = new ArrayList<ImChannelsDb>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImChannelsDb _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpLastMessageTime;
        final Long _tmp;
        // isNull is checked first so that a NULL time stays null instead of being read as a number
        // and turned into a Date.
        if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastMessageTime);
        }
        _tmpLastMessageTime = Converters.fromTimestamp(_tmp);
        final String _tmpUnseenMessageKeysImploded;
        _tmpUnseenMessageKeysImploded = _cursor.getString(_cursorIndexOfUnseenMessageKeysImploded);
        final Boolean _tmpEnabled;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
        }
        // The integer becomes a Boolean as follows: 0 gives false, 1 or any other nonzero value
        // such as 5 gives true, and NULL gives null.
        _tmpEnabled = _tmp_1 == null ? null : _tmp_1 != 0;
        _item = new ImChannelsDb(_tmpId,_tmpName,_tmpLastMessageTime,_tmpUnseenMessageKeysImploded,_tmpEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query is released in finally, so both are freed even if
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImChannelsDb> getChannel(String id) {
    // The result is a list, but id is the primary key, so a non-null id matches at most one row.
    final String _sql = "select * from ImChannelsDb where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id is bound as NULL, and id = NULL is never true in SQL, so getChannel(null) returns
    // an empty list.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final int _cursorIndexOfUnseenMessageKeysImploded = _cursor.getColumnIndexOrThrow("unseenMessageKeysImploded");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      final List<ImChannelsDb> _result = new ArrayList<ImChannelsDb>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImChannelsDb _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpLastMessageTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastMessageTime);
        }
        _tmpLastMessageTime = Converters.fromTimestamp(_tmp);
        final String _tmpUnseenMessageKeysImploded;
        _tmpUnseenMessageKeysImploded = _cursor.getString(_cursorIndexOfUnseenMessageKeysImploded);
        final Boolean _tmpEnabled;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
        }
        _tmpEnabled = _tmp_1 == null ? null : _tmp_1 != 0;
        _item = new ImChannelsDb(_tmpId,_tmpName,_tmpLastMessageTime,_tmpUnseenMessageKeysImploded,_tmpEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
