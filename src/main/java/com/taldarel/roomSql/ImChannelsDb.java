/*
 * Room entity holding one messenger channel's saved state. ImChannel copies a row into its fields
 * when built, and saveToFile writes a fresh row that replaces the old one.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

/**
 * One saved messenger channel per id. The unseen message keys are kept joined with ",".
 */
@Entity(indices = {@Index("id")})
public class ImChannelsDb {

    // Primary key, so a lookup by id finds at most one row.
    @PrimaryKey
    public String id;
    public String name;
    // Stored through Converters as milliseconds since 1970; a null here makes ImChannel keep its
    // own default.
    public Date lastMessageTime;
    public String unseenMessageKeysImploded;
    public Boolean enabled;

    public ImChannelsDb(String id, String name, Date lastMessageTime, String unseenMessageKeysImploded, Boolean enabled) {
        this.id = id;
        this.name = name;
        this.lastMessageTime = lastMessageTime;
        this.unseenMessageKeysImploded = unseenMessageKeysImploded;
        this.enabled = enabled;
    }
}
