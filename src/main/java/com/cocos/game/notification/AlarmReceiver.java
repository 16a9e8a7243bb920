package com.cocos.game.notification;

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
            NotificationUtil.notifyByAlarmByReceiver(context, obj);
        } catch (Exception e) {
            Log.e("AlarmReceiver", "onReceive error = " + e);
        }
    }
}
