/*
 * Builds the SQLite database behind PTDDatabase at schema version 2, with the tables ImMediaUrls
 * and ImChannelsDb. createOpenHelper supplies callbacks that create or drop those tables and store
 * an identity hash in room_master_table. The callbacks also start change tracking when the
 * database opens. After a migration they compare each table's real columns with the expected
 * layout and throw if they differ. The two DAO accessors each create their DAO lazily, at most
 * once per database object, using double-checked locking on volatile fields.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class PTDDatabase_Impl extends PTDDatabase {
  /**
   * volatile lets the unlocked first null check in the accessor see a fully built DAO that another
   * thread published.
   */
  private volatile ImMediaUrlsDAO _imMediaUrlsDAO;

  private volatile ImChannelsDbDAO _imChannelsDbDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version. The hash passed as the last argument of this constructor is the
    // same string written to room_master_table below, so the two must change together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ImMediaUrls` (`firebaseURL` TEXT, `contentType` TEXT, `deviceURL` TEXT, `thumbURL` TEXT, PRIMARY KEY(`firebaseURL`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ImChannelsDb` (`id` TEXT, `name` TEXT, `lastMessageTime` INTEGER, `unseenMessageKeysImploded` TEXT, `enabled` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE  INDEX `index_ImChannelsDb_id` ON `ImChannelsDb` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This stored row is what the hash given to RoomOpenHelper is compared with when the
        // database is opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"32decaa97816c1a44c6793a230bd7ff3\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ImMediaUrls`");
        _db.execSQL("DROP TABLE IF EXISTS `ImChannelsDb`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored for the base class before change tracking is set up on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each expected column is given by name, SQL type, notNull (false for every column) and
        // primary-key position, which is 1 for the key column and 0 for the others. Because whole
        // TableInfo objects are compared with equals, any missing, extra or retyped column counts
        // as a mismatch.
        final HashMap<String, TableInfo.Column> _columnsImMediaUrls = new HashMap<String, TableInfo.Column>(4);
        _columnsImMediaUrls.put("firebaseURL", new TableInfo.Column("firebaseURL", "TEXT", false, 1));
        _columnsImMediaUrls.put("contentType", new TableInfo.Column("contentType", "TEXT", false, 0));
        _columnsImMediaUrls.put("deviceURL", new TableInfo.Column("deviceURL", "TEXT", false, 0));
        _columnsImMediaUrls.put("thumbURL", new TableInfo.Column("thumbURL", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImMediaUrls = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoImMediaUrls = new TableInfo("ImMediaUrls", _columnsImMediaUrls, _foreignKeysImMediaUrls);
        final TableInfo _existingImMediaUrls = TableInfo.read(_db, "ImMediaUrls");
        // On a mismatch the open stops with an IllegalStateException that prints both the expected
        // and the found layouts, instead of running on a wrong schema.
        if (! _infoImMediaUrls.equals(_existingImMediaUrls)) {
          throw new IllegalStateException("Migration didn't properly handle ImMediaUrls(com.taldarel.roomSql.ImMediaUrls).\n"
                  + " Expected:\n" + _infoImMediaUrls + "\n"
                  + " Found:\n" + _existingImMediaUrls);
        }
        // lastMessageTime and enabled are INTEGER because the channel DAO writes the Date as a
        // long timestamp and the Boolean as 0 or 1.
        final HashMap<String, TableInfo.Column> _columnsImChannelsDb = new HashMap<String, TableInfo.Column>(5);
        _columnsImChannelsDb.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsImChannelsDb.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsImChannelsDb.put("lastMessageTime", new TableInfo.Column("lastMessageTime", "INTEGER", false, 0));
        _columnsImChannelsDb.put("unseenMessageKeysImploded", new TableInfo.Column("unseenMessageKeysImploded", "TEXT", false, 0));
        _columnsImChannelsDb.put("enabled", new TableInfo.Column("enabled", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImChannelsDb = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoImChannelsDb = new TableInfo("ImChannelsDb", _columnsImChannelsDb, _foreignKeysImChannelsDb);
        final TableInfo _existingImChannelsDb = TableInfo.read(_db, "ImChannelsDb");
        if (! _infoImChannelsDb.equals(_existingImChannelsDb)) {
          throw new IllegalStateException("Migration didn't properly handle ImChannelsDb(com.taldarel.roomSql.ImChannelsDb).\n"
                  + " Expected:\n" + _infoImChannelsDb + "\n"
                  + " Found:\n" + _existingImChannelsDb);
        }
      }
    }, "32decaa97816c1a44c6793a230bd7ff3");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration builds the real helper, using the database name and
    // the callback set up above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here are watched for changes, so a table left out of this list is not
    // tracked.
    return new InvalidationTracker(this, "ImMediaUrls","ImChannelsDb");
  }

  @Override
  public ImMediaUrlsDAO ImMediaUrlsModel() {
    // The fast path returns without taking the lock. Inside the lock the null check is repeated,
    // so that two threads racing here create only one DAO.
    if (_imMediaUrlsDAO != null) {
      return _imMediaUrlsDAO;
    } else {
      synchronized(this) {
        if(_imMediaUrlsDAO == null) {
          _imMediaUrlsDAO = new ImMediaUrlsDAO_Impl(this);
        }
        return _imMediaUrlsDAO;
      }
    }
  }

  @Override
  public ImChannelsDbDAO ImChannelsDbModel() {
    // This accessor uses the same double-checked creation as ImMediaUrlsModel, so it returns one
    // shared ImChannelsDbDAO_Impl per database object.
    if (_imChannelsDbDAO != null) {
      return _imChannelsDbDAO;
    } else {
      synchronized(this) {
        if(_imChannelsDbDAO == null) {
          _imChannelsDbDAO = new ImChannelsDbDAO_Impl(this);
        }
        return _imChannelsDbDAO;
      }
    }
  }
}
