/*
 * Handles GCM intents passed on by a wakeful receiver, one at a time on the IntentService worker
 * thread. For ordinary messages, the extras bundle goes to CustomColors.updateFromBundle, and a
 * notification is posted only if that call reports a change. Send-error and deleted messages are
 * ignored. The receiver's wake lock is released after every intent, whatever its type.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class UpdateColors extends IntentService {
    /**
     * A fixed id means each new colors notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
	CustomColors colors;

    public UpdateColors() {
        super("UpdateColors");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
				
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
            	updateColors(extras);
            }
        }
        
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AndroidGCMReciever.completeWakefulIntent(intent);
}
    
    private void updateColors(Bundle colorList){
    	
    	// A new CustomColors is created for every message, so nothing is kept between intents.
    	colors = new CustomColors(this);
    	
    	// The user is notified only when updateFromBundle returns true.
    	if (colors.updateFromBundle(colorList)){
    		notifyUser();
    	}
    	
    }
	
    public void notifyUser(){
    	Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// The vibration pattern waits 500 ms, vibrates 500 ms, pauses 500 ms and vibrates 500 ms
    	// again. The light blinks blue, 500 ms on and 500 ms off.
    	NotificationCompat.Builder  notifyBuilder = new NotificationCompat.Builder
    			(this).setSmallIcon(R.drawable.ic_notification)
    			.setContentTitle("Colors Updated")
    			.setSound(notificationSound)
                .setStyle(new NotificationCompat
	                .BigTextStyle().bigText("The app's colors have been updated"))
	            .setContentText("The app's colors have been updated")
	            .setTicker("Colors Updated")
	            .setVibrate(new long[] {500,500,500,500})
	            .setSound(notificationSound)
                .setLights(Color.BLUE, 500, 500);
    	
    	mNotificationManager.notify(NOTIFICATION_ID, notifyBuilder.build());
    	
    }
}
