package com.taldarel.support.instantMessenger;

/**
 * A photo message as it is stored in the realtime database. It is written before its upload, so
 * photoURL holds "uploading" until the storage URL replaces it.
 */
public class FirebasePhotoMessage {

    public String photoURL = "uploading";
    public String date;
    public String senderId;
    public String senderName;

    public FirebasePhotoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
    }
}
