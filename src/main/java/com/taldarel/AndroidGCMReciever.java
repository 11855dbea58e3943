package com.taldarel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each to its service under a wake lock: a "colors" push to
 * UpdateColors, every other push to NotificationService. The services release the wake lock.
 */
public class AndroidGCMReciever extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<?> service = "colors".equals(intent.getStringExtra("push_type"))
                ? UpdateColors.class : NotificationService.class;
        ComponentName comp = new ComponentName(context.getPackageName(), service.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
