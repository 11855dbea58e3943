/*
 * Holds one chat message for the chatkit list: its id, text, author, creation time, group flag,
 * seen flag and three media locations. The photo and video getters share one local device path,
 * which stands for whichever media the message carries. Both report "NOTSET" while a remote URL is
 * known but no local path is. The creation time defaults to when the object is built and can be
 * replaced from a numeric timestamp string.
 */
package com.taldarel.support.instantMessenger;

import com.taldarel.support.TimeHelper;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * Only the image content type is declared; a video message is recognised by its separate video
 * URL.
 */
public class ImMessage implements IMessage, MessageContentType.Image, MessageContentType /*and can also be video and other mediatypes... better use our own flag */ {

    String idKey = "";
    String text = "";
    String photoURL = null;
    String videoURL = null;
    String mediaDeviceURL = null;
    ImAuthor author;
    Date createdAt;
    Boolean isForGroupChannel = false;
    Boolean seenByCounterparty = false;

    public ImMessage(ImAuthor author) {
        this.author = author;
        // This stays the creation time unless setCreatedAtFromTimestampString later receives a
        // non-null string.
        createdAt = new Date();
    }

    @Override
    public String getId() {
        return idKey;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public ImAuthor getUser() {
        return author;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public Boolean getSeenByCounterparty() {
        return seenByCounterparty;
    }

    public void setKey(String id) {
        idKey = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSeenByCounterparty(Boolean seen) {
        seenByCounterparty = seen;
    }

    public Boolean getForGroupChannel() {
        return isForGroupChannel;
    }

    public void setForGroupChannel(Boolean forGroupChannel) {
        isForGroupChannel = forGroupChannel;
    }

    public void setCreatedAtFromTimestampString(String timeStampStr) {
        // A null string leaves the current createdAt unchanged.
        if (timeStampStr != null) {
            createdAt = timestampStringToDate(timeStampStr);
        }
    }

    public static Date timestampStringToDate(String timeStampStr) {
        TimeHelper timeHelper = new TimeHelper();
        Long timeStampLong;
        try {
            // A null, empty or non-numeric string makes Long.parseLong throw
            // NumberFormatException, so 0 is passed to TimeHelper instead.
            timeStampLong = Long.parseLong(timeStampStr);
        } catch (NumberFormatException e) {
            timeStampLong = new Long(0);
        }
        return timeHelper.timeSince1970ToDate(timeStampLong);
    }

    /**
     * Returns null when there is no photo URL, "NOTSET" when a photo URL exists without a local
     * path, and otherwise the local device path. The remote photoURL itself is never returned
     * here.
     */
    @Override
    public String getImageUrl() {
        if (photoURL == null) {
            return null;
        }
        if (mediaDeviceURL == null) {
            return "NOTSET";
        } else {
            return mediaDeviceURL;
        }
    }

    /**
     * Follows the same three outcomes as getImageUrl, keyed on videoURL; the view holders compare
     * the result against "NOTSET".
     */
    public String getVideoMediaUrl() {
        if (videoURL == null) {
            return null;
        }
        if (mediaDeviceURL == null) {
            return "NOTSET";
        } else {
            return mediaDeviceURL;
        }
    }


    public void setphotoURL(String phURL) {
        photoURL = phURL;
    }

    /**
     * Both getImageUrl and getVideoMediaUrl return this path, so setting it resolves whichever of
     * photoURL or videoURL is non-null.
     */
    public void setMediaDeviceURL(String mediaDeviceURL) {
        this.mediaDeviceURL = mediaDeviceURL;
    }

    public String getMediaDeviceURL() {
        return mediaDeviceURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }
}
