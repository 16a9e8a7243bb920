/*
 * Each alarm is built from an intent aimed at AlarmReceiver with the given action, and a broadcast
 * PendingIntent with the id as request code. Setting uses FLAG_UPDATE_CURRENT, so new extras
 * replace the old ones. Cancelling builds the same intent without extras, which still matches
 * because extras take no part in intent matching.
 */
package com.cocos.game.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Map;

/**
 * Exact wall-clock alarms whose broadcast reaches AlarmReceiver. An alarm is known by its action
 * and id, so setting the same pair again replaces it.
 */
public class AlarmTimerUtil {

    /**
     * time is wall-clock milliseconds, and the alarm wakes the device; extras must not be null.
     */
    public static void setAlarmTimer(Context context, int id, long time, String action, Map<String, Serializable> extras) {
        Intent intent = getIntent(context, action);
        for (Map.Entry<String, Serializable> entry : extras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context, id, intent));
    }

    public static void cancelAlarmTimer(Context context, String action, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, id, getIntent(context, action)));
    }

    private static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        return intent;
    }

    private static PendingIntent getPendingIntent(Context context, int id, Intent intent) {
        // Recent Android versions require an explicit mutability flag on a PendingIntent.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
