package com.cocos.game.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarms set by AlarmTimerUtil and posts the notification carried in KEY_NOTIFY.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotifyObject obj = NotifyObject.from(intent.getStringExtra("KEY_NOTIFY"));
            // The app's process may have been ended since the alarm was set, leaving no activity.
            NotificationUtil.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationUtil.notifyByAlarmByReceiver(context, obj);
        } catch (Exception e) {
            Log.e("AlarmReceiver", "onReceive error = " + e);
        }
    }
}
