package com.taldarel.support.instantMessenger;

/**
 * A text message as it is stored in the realtime database (its public fields are the children).
 */
public class FirebaseTextMessage {

    public String text;
    public String date;
    public String senderId;
    public String senderName;

    public FirebaseTextMessage(String text, String date, String senderId, String senderName) {
        this.text = text;
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
    }
}
