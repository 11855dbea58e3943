package com.taldarel.roomSql;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

/**
 * Stores a Date as its milliseconds since 1970; null stays null both ways.
 */
public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
