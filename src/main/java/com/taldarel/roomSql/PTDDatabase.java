package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

/**
 * The app's local database. One shared instance; callers query it on the main thread.
 */
@Database(entities = {ImMediaUrls.class, ImChannelsDb.class}, version = 2)
@TypeConverters(Converters.class)
public abstract class PTDDatabase extends RoomDatabase {

    private static PTDDatabase INSTANCE;

    public abstract ImMediaUrlsDAO ImMediaUrlsModel();

    public abstract ImChannelsDbDAO ImChannelsDbModel();

    public static synchronized PTDDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), PTDDatabase.class, "ptd_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }

    /**
     * Drops the shared instance without closing it: other screens and helpers may still hold it,
     * and the next getDatabase opens a fresh one.
     */
    public static synchronized void destroyInstance() {
        INSTANCE = null;
    }

    /**
     * RoomDatabase declares this abstract and PTDDatabase_Impl does not implement it.
     */
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `ImMediaUrls`");
            db.execSQL("DELETE FROM `ImChannelsDb`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
}
