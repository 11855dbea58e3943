/*
 * Room data access for ImChannelsDb rows. Lookups return lists, so a channel never saved comes
 * back as an empty list, not null.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ImChannelsDbDAO {

    /**
     * REPLACE makes a row with an existing id overwrite the old one, which ImChannel.saveToFile
     * relies on.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addImChannel(ImChannelsDb imChannel);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateImChannels(ImChannelsDb imChannel);

    @Query("delete from ImChannelsDb")
    void removeAllChannels();

    @Query("select * from ImChannelsDb")
    List<ImChannelsDb> getAllChannels();

    /**
     * At most one row, as id is the primary key; ImChannel uses the first.
     */
    @Query("select * from ImChannelsDb where id = :id")
    List<ImChannelsDb> getChannel(String id);
}
