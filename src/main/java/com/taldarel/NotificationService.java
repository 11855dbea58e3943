package com.taldarel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImHelper;

/**
 * Runs on the IntentService worker thread and turns incoming cloud messages into a status bar
 * notification.
 */
public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }
    Context mContext;
    TimeHelper timeHelper;
    FileHelper fileHelper;
    ImHelper imHelper;

    /**
     * A fixed id, so each new notification replaces the one already showing.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    @Override
    protected void onHandleIntent(Intent intent) {
        mContext = this;
        timeHelper = new TimeHelper();
        fileHelper = new FileHelper(mContext);
        imHelper = new ImHelper(mContext);
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only extras of message type become a notification; send errors and deletions produce
        // nothing.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }

        // Called for every intent, empty or ignored ones too, so the receiver's wakeful hold is
        // always released.
        AndroidGCMReciever.completeWakefulIntent(intent);

    }


    private void sendNotification(Bundle extras) {
        String title = extras.getString("title");
        String text = extras.getString("text");
        String tickerText = extras.getString("ticker_text");
        String sound = extras.getString("sound");
        String vibrate = extras.getString("vibrate");
        String lights = extras.getString("lights");
        String link = extras.getString("link");
        String dialogContent = extras.getString("dialog_content");
        String dialogTitle = extras.getString("dialog_title");
        String channelId = extras.getString("channel_id");
        String message = extras.getString("message");

        // The first value is a delay: wait 500 ms, buzz 500 ms, wait 500 ms, buzz 500 ms. That is
        // two buzzes over 2 seconds.
        long[] pattern = {500, 500, 500, 500};

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text)) //expanding notification
                        .setContentText(text)
                        .setAutoCancel(true);

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Tapping the notification opens the messenger, unless there is a link or a dialog to show
        Intent notifyIntent = new Intent(this, InstantMessengerMain.class);
        notifyIntent.putExtra("channelId", channelId);
        // The last content intent set wins. A link overrides a dialog, and either overrides
        // opening the messenger.
        mBuilder.setContentIntent(
                PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (!link.equals("")) { //if there is a link, ignore the dialog info
            notifyIntent =
                    new Intent(Intent.ACTION_VIEW);
            notifyIntent.setData(Uri.parse(link));
            mBuilder.setContentIntent(
                    PendingIntent.getActivity(this, 0, notifyIntent, 0));
        } else if (!dialogContent.equals("")) { //show dialog if there's a dialog to show
            notifyIntent =
                    new Intent(getBaseContext(), NotifyDialog.class);
            notifyIntent.putExtra("content", dialogContent);
            notifyIntent.putExtra("title", dialogTitle);
            mBuilder.setContentIntent(
                    PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (!tickerText.equals("")) {
            mBuilder.setTicker(tickerText);
        }
        // Vibration, sound and lights are each turned on only by the exact string "1".
        if (vibrate.equals("1")) {
            mBuilder.setVibrate(pattern);
        }
        if (sound.equals("1")) {
            mBuilder.setSound(notificationSound);
        }
        if (lights.equals("1")) {
            // Blue light, 500 ms on and 500 ms off.
            mBuilder.setLights(Color.BLUE, 500, 500);
        }

        //set badge count
        imHelper.setBadgeToUnreadMessagesNumber();

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }



}
