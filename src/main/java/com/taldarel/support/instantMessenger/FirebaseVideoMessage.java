package com.taldarel.support.instantMessenger;

/**
 * A video message as it is stored in the realtime database. It is written before its uploads, so
 * videoURL and videoThumbURL hold "uploading" until the storage URLs replace them.
 */
public class FirebaseVideoMessage {

    public String videoURL = "uploading";
    public String videoThumbURL = "uploading";
    public String date;
    public String senderId;
    public String senderName;

    public FirebaseVideoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
    }
}
