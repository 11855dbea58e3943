/*
 * Describes one row of the ImMediaUrls table: a media entry keyed by its firebaseURL string, with
 * its content type, its path on the device and its thumbnail link, each starting as an empty
 * string.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

@Entity
public class ImMediaUrls {

    @PrimaryKey
    public String firebaseURL = "";
    public String contentType = "";
    public String deviceURL = "";
    public String thumbURL = "";

    public ImMediaUrls(String firebaseURL, String contentType, String deviceURL, String thumbURL){

        this.firebaseURL = firebaseURL;
        this.contentType = contentType;
        this.deviceURL = deviceURL;
        this.thumbURL = thumbURL;
    }

    /**
     * Room does not use this constructor to build rows, and it stores an empty thumbURL for media
     * that has no thumbnail.
     */
    @Ignore
    public ImMediaUrls(String firebaseURL, String contentType, String deviceURL) {
        this(firebaseURL, contentType, deviceURL, "");
    }
}
