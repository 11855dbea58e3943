/*
 * Room data access for the ImMediaUrls table, looked up by firebaseURL and implemented by
 * ImMediaUrlsDAO_Impl.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ImMediaUrlsDAO {

    /**
     * A row that clashes with an existing one replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addImMediaUrls(ImMediaUrls imMediaUrls);

    @Query("select * from ImMediaUrls where firebaseURL = :firebaseURL")
    List<ImMediaUrls> getImMediaUrls(String firebaseURL);
}
