/*
 * Builds, posts, updates and cancels the app's focus-training notifications on Android, and plays
 * a ringtone or vibration when a default-style notification is built. Each NotifyObject is stored
 * in notifyObjectMap under its type, and that type also serves as notification id, PendingIntent
 * request code and alarm id; getNoticeStyle turns the id into a warning, countdown, heads-up or
 * default style, which picks the channel, importance and dismiss behavior. Notifications are
 * either posted at once through initNotify and notifyMsg, or scheduled through AlarmTimerUtil by
 * notifyByAlarm and posted later by notifyByAlarmByReceiver. initCdNotification needs one of those
 * to have stored the object first; it caches a builder that updateNotification then reuses to
 * change just the text. The heads-up flow needs initHeadsUpNotifyParams before
 * notifyHeadsUpUseOtherApp, and all calls share the static remindType, headsUpNotifyTime and the
 * cached builders.
 */
package com.cocos.game.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.cocos.game.AppActivity;
import com.cocos.game.Utils;
import com.shikudo.focus.civilization.google.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 推送工具类
 */
public class NotificationUtil {


    private static final String TAG = "NotificationUtil";

    /**
     * These ids are used as NotifyObject.type keys, notification ids and request codes at once.
     * getNoticeStyle maps 1 to the warning style, 2 and 3 to countdown, 110 to the heads-up style,
     * and 4 or any other value to the default style.
     */
    public static final int TRAINING_HIDE_TIPS_ID = 1;
    public static final int TRAINING_COUNTDOWN_TIPS_ID = 2;
    public static final int TRAINING_TIMING_TIPS_ID = 3;
    public static final int TRAINING_HEADSUP_TIPS_ID = 110;
    public static final int TRAINING_SUCCESS_TIPS_ID = 4;

    /**
     * Shared by playSound. The completion listener releases it and sets it back to null, so the
     * next sound builds a new player with its data source.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Holds one object per type. initNotify and notifyByAlarm create it lazily, so it is null
     * before the first of them runs, and readers check for that. The clear methods empty it or
     * drop single ids.
     */
    public static Map<Integer, NotifyObject> notifyObjectMap;

    // 上一次完成专注后提示音乐播放类型 1 无 2 铃声专注 3 震动专注 4 震动和铃声专注
    public static int remindType = 1;
    /**
     * Zero means no heads-up reminder is pending. notifyHeadsUpUseOtherApp sets it to the posting
     * time, and checkHeadsUpAlarmSuccess sets it back to zero.
     */
    public static long headsUpNotifyTime = 0;
    /**
     * Filled by initHeadsUpNotifyParams and read by notifyHeadsUpUseOtherApp.
     */
    public static NotifyObject headsUpNotifyObject = null;
    /**
     * initCdNotification sets at most one of these two builders, chosen by API level.
     * updateNotification reuses whichever one is non-null to repost with new text.
     */
    private static Notification.Builder mNotificationBuilder;
    private static NotificationCompat.Builder mBuilder;

    /**
     * getNotificationManager returns this when it is set and otherwise looks the service up
     * through Utils.appActivity; onDestroy resets it to null.
     */
    public static NotificationManager mNotificationManager;
    // 超时时间 s
    public static final int HeadsUpReturnLimitSeconds = 20;
    /**
     * handleSuccessNotifyEffect switches on these values, and updateSuccessFocusChannelInfo loops
     * from RemindType_None to RemindType_RAndV to create one channel per value.
     */
    public static final int RemindType_None = 1;
    public static final int RemindType_Ringtone = 2;
    public static final int RemindType_Vibrate = 3;
    public static final int RemindType_RAndV = 4;
    // 通知栏权限
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * 设置通知并立即展示
     *
     * @param obj
     */
    public static void initNotify(Context context, NotifyObject obj) {
        // Any earlier object of the same type is replaced, so the map keeps one entry per type.
        // Because alertId is set to the type, posting replaces a notification already shown under
        // that id.
        if (notifyObjectMap == null) {
            notifyObjectMap = new HashMap<Integer, NotifyObject>();
        }
        if (notifyObjectMap.containsKey(obj.type))
            notifyObjectMap.remove(obj.type);
        notifyObjectMap.put(obj.type, obj);
        obj.alertId = obj.type;
        // The current time is passed as showTime, so notifyMsg's check for a positive time passes.
        notifyMsg(context, obj, obj.alertId, System.currentTimeMillis());
        // Mode 0 is MODE_PRIVATE. clearAllNotifyMsg reads the same preference file and key.
        SharedPreferences spf = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", 0);
        SharedPreferences.Editor editor = spf.edit();
        // Keeps the largest id used since the last clear, so clearAllNotifyMsg cancels alarm ids 1
        // through it. With entries for types 1 and 4 it stores 4.
        editor.putInt("KEY_MAX_ALARM_ID", Math.max(spf.getInt("KEY_MAX_ALARM_ID", 0), obj.type));
        // commit writes synchronously, so the stored maximum is on disk before the method returns.
        editor.commit();
    }

    /**
     * Reposts the notification of an object that initNotify or notifyByAlarm already stored, using
     * new text, and caches the builder for later updateNotification calls. If the map is still
     * null the lookup throws, and that exception, like any other here, is only logged.
     */
    public static void initCdNotification(int notifyId, String content) {
        try {
            NotifyObject obj = notifyObjectMap.get(notifyId);
            if (obj == null) {
                return;
            }
            // The new text is saved on the stored object before the activity and manager checks,
            // so it persists even when nothing gets posted.
            obj.content = content;
            if (Utils.appActivity == null) {
                return;
            }
            NotificationManager mgr = getNotificationManager();
            long when = System.currentTimeMillis();
            if (mgr == null) {
                return;
            }
            if (when <= 0) {
                return;
            }
            Intent intent = new Intent(Utils.appActivity, obj.activityClass);
            // The param extra is added only when it is non-blank, for example not for "" or "  ".
            if (obj.param != null && obj.param.trim().length() > 0) {
                intent.putExtra("param", obj.param);
            }
            PendingIntent pendingIntent = null;
            int alertId = obj.alertId;
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there. The alertId request code keeps the intents of different ids apart, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(Utils.appActivity, alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(Utils.appActivity, alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Both caches are cleared so that updateNotification afterwards reuses only the
            // builder created in this call.
            mNotificationBuilder = null;
            mBuilder = null;
            // On API 26 and up, creating the builder also creates the channel, and for
            // default-style ids it runs the sound or vibration effect again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationBuilder = getAndroidONotificationBuilder(Utils.appActivity, obj, obj.alertId, pendingIntent);
                updateNotificationByNotificationBuilder(mNotificationBuilder, obj.alertId, obj.content);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBuilder = getAndroidMNotificationBuilder(Utils.appActivity, obj, obj.alertId, pendingIntent);
                updateNotificationBuilder(mBuilder, obj.alertId, obj.content);
            } else {
                mNotificationBuilder = getLowVersionNotificationBuilder(Utils.appActivity, obj, obj.alertId, pendingIntent);
                updateNotificationByNotificationBuilder(mNotificationBuilder, obj.alertId, obj.content);
            }


        } catch (Exception e) {
            Log.e(TAG, "updateNotification失败" + e);
        }
    }

    /**
     * Returns null before any object has been stored, or when no object exists for the key.
     */
    public static NotifyObject getNotifyObject(int key) {
        if (notifyObjectMap == null) {
            return null;
        }
        return notifyObjectMap.get(key);
    }

    /***
     * 发送定时通知 List<Long> times赋值 多个时间则按多次设置处理
     *
     * @param obj
     */
    public static void notifyByAlarm(Context context, NotifyObject obj) {
        // The map setup matches initNotify: one entry per type, and the type becomes alertId.
        if (notifyObjectMap == null) {
            notifyObjectMap = new HashMap<Integer, NotifyObject>();
        }
        if (notifyObjectMap.containsKey(obj.type))
            notifyObjectMap.remove(obj.type);
        notifyObjectMap.put(obj.type, obj);

        // alertId is set before the object is serialized into the alarm data, so the receiver side
        // gets it back in the deserialized object.
        obj.alertId = obj.type;
        // With an empty times list, only firstTime is scheduled, and only if it is positive.
        // Otherwise each positive entry of times is scheduled and firstTime is ignored; for
        // example times [0, 5000] schedules just 5000. Every alarm for one object uses the same
        // alertId.
        if (obj.times.size() <= 0) {
            if (obj.firstTime > 0) {
                setAlertTimerNotify(obj, obj.firstTime, obj.alertId, context);
            }
        } else {
            for (long time : obj.times) {
                if (time > 0) {
                    setAlertTimerNotify(obj, time, obj.alertId, context);
                }
            }
        }
        // Records the largest type, like initNotify does, so clearAllNotifyMsg can cancel alarm
        // ids 1 through that value.
        SharedPreferences spf = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", 0);
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt("KEY_MAX_ALARM_ID", Math.max(spf.getInt("KEY_MAX_ALARM_ID", 0), obj.type));
        editor.commit();
    }

    /**
     * 闹钟触发时发送通知
     */
    public static void notifyByAlarmByReceiver(Context context, NotifyObject obj) {
        // Runs when an alarm fires. A null context or object posts nothing.
        if (context != null && obj != null) {
            notifyMsg(context, obj, obj.alertId, System.currentTimeMillis());
        }
    }

    /**
     * When neither builder has been cached by initCdNotification, nothing is posted and only the
     * elapsed milliseconds are logged.
     */
    public static void updateNotification(int notifyId, String content) {
        long startTime = System.currentTimeMillis();
        if (mNotificationBuilder != null) {
            updateNotificationByNotificationBuilder(mNotificationBuilder, notifyId, content);
        } else if (mBuilder != null) {
            updateNotificationBuilder(mBuilder, notifyId, content);
        }
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "updateNotification spent time: " + (endTime - startTime));
    }

    /**
     * Calling notify with an id already on screen replaces that notification in place, so just the
     * text changes.
     */
    private static void updateNotificationByNotificationBuilder(Notification.Builder builder, int notifyId, String content) {
        NotificationManager mgr = getNotificationManager();
        if (mgr == null) {
            return;
        }
        builder.setContentText(content);
        mgr.notify(notifyId, builder.build());
    }

    private static void updateNotificationBuilder(NotificationCompat.Builder builder, int notifyId, String content) {
        NotificationManager mgr = getNotificationManager();
        if (mgr == null) {
            return;
        }
        builder.setContentText(content);
        mgr.notify(notifyId, builder.build());
    }

    /**
     * Opens the system notification settings page for this app, passing both the platform extras
     * and the app_package and app_uid keys. If starting that screen throws, it falls back to the
     * app details settings page for the same package.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void enableNotification(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);

            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }

    /**
     * ids and names are parallel lists separated by semicolons. For example ids "1;2;4" with names
     * "A;B;C" creates or renames the channels for ids 1, 2 and 4. The loop runs over the names, so
     * each name needs a numeric id at the same index.
     */
    public static void updateAllChannelInfo(String ids, String names) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (Utils.appActivity == null) {
            Log.e(TAG, "updateAllChannelInfo context null");
            return;
        }
        String[] idArray = ids.split(";");
        String[] nameArray = names.split(";");
        NotificationManager mgr = getNotificationManager();
        if (mgr == null) {
            Log.e(TAG, "updateAllChannelInfo NotificationManager null");
            return;
        }
        for (int i = 0, length = nameArray.length; i < length; i++) {
            updateChannelInfo(nameArray[i], Integer.parseInt(idArray[i]), mgr);
        }
    }

    /**
     * Ids that are not listed, including 4, get the default style.
     */
    private static NoticeStyle getNoticeStyle(int alertId) {
        NoticeStyle noticeStyle;
        switch (alertId) {
            case TRAINING_HIDE_TIPS_ID:
                noticeStyle = NoticeStyle.WARNING;
                break;
            case TRAINING_COUNTDOWN_TIPS_ID:
            case TRAINING_TIMING_TIPS_ID:
                noticeStyle = NoticeStyle.COUNTDOWN;
                break;
            case TRAINING_HEADSUP_TIPS_ID:
                noticeStyle = NoticeStyle.SUSPEND;
                break;
            default:
                noticeStyle = NoticeStyle.DEFAULT;
        }
        return noticeStyle;
    }

    /**
     * Sends each id to the channel creator that matches its style. For the default style this
     * means four channels, one per remind type.
     */
    private static void updateChannelInfo(String name, int id, NotificationManager mgr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        switch (getNoticeStyle(id)) {
            case WARNING:
                updateNoticeChannelInfo(name, id, mgr);
                break;
            case COUNTDOWN:
                updateStartFocusChannelInfo(name, id, mgr);
                break;
            case DEFAULT:
                updateSuccessFocusChannelInfo(name, id, mgr);
                break;
            case SUSPEND:
                updateFocusPopupChannelInfo(name, id, mgr);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the high-importance channel, for example "my_channel_0110" for id 110, with a red
     * light, vibration and the default notification sound. High importance is what lets the system
     * show it as a heads-up. Creating a channel whose id already exists only updates its name and
     * description, so the light, vibration and sound settings take effect only the first time.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void updateFocusPopupChannelInfo(String name, int id, NotificationManager mgr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = "my_channel_0" + id;
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // The pattern alternates off and on times in milliseconds: wait 1000, vibrate 1000, wait
        // 2000, vibrate 50.
        channel.setVibrationPattern(new long[]{1000, 1000, 2000, 50});
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
        mgr.createNotificationChannel(channel);
    }

    /**
     * Creates the low-importance warning channel with a green light, a vibration pattern and a
     * sound. Low importance keeps the notification from making sound or showing as a heads-up.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void updateNoticeChannelInfo(String name, int id, NotificationManager mgr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = "my_channel_0" + id;
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
        mgr.createNotificationChannel(channel);
    }

    /**
     * Creates a bare low-importance channel for the ongoing countdown notifications of ids 2 and
     * 3.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void updateStartFocusChannelInfo(String name, int id, NotificationManager mgr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = "my_channel_0" + id;
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
        mgr.createNotificationChannel(channel);
    }

    /**
     * Creates four channels that all carry the same visible name; for example id 4 gives
     * "my_channel_041" through "my_channel_044".
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void updateSuccessFocusChannelInfo(String name, int id, NotificationManager mgr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // notifyMsg and getAndroidONotificationBuilder post default-style notifications to
        // "my_channel_0" + id + remindType, so the channel of each remind type is set up.
        for (int type = RemindType_None; type <= RemindType_RAndV; type++) {
            String channelId = "my_channel_0" + id + type;
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            mgr.createNotificationChannel(channel);
        }
    }


    /**
     * 发送通知
     *
     * @param notify
     */
    private static void notifyMsg(Context context, NotifyObject notify, int cid, long showTime) {
        // Builds and posts one notification under id cid, choosing its channel and behavior from
        // getNoticeStyle(cid) and the API level. For default-style ids the remind effect runs
        // first, and offNotify then returns before posting, so the sound or vibration can happen
        // without any notification showing.
        Log.d(TAG, "notifyMsg = " + notify);
        if (context == null || notify == null) {
            return;
        }
        NotificationManager mgr = getNotificationManager();
        if (mgr == null) {
            return;
        }
        // Callers pass System.currentTimeMillis(), so this returns early only on a clock at or
        // before the epoch.
        if (showTime <= 0) {
            return;
        }
        Intent intent = new Intent(context, notify.activityClass);
        if (notify.param != null && notify.param.trim().length() > 0) {
            intent.putExtra("param", notify.param);
        }
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, cid, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, cid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification nt = null;
        // On API 26 and up the channel is created again on every post, right before the builder
        // that uses it is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "notifyMsg cid = " + cid);
            String channelId;
            String channelLabel;
            Notification.Builder builder;
            // The heads-up style has no case of its own here and goes to default. So cid 110 with
            // remindType 2 posts on channel "my_channel_01102", not on the high-importance
            // channel.
            switch (getNoticeStyle(cid)) {
                case WARNING:
                    channelId = "my_channel_0" + cid;
                    builder = new Notification.Builder(context, channelId);
                    // notify.channelName must not be null here. An empty name falls back to the
                    // channel id as the label.
                    channelLabel = notify.channelName.isEmpty() ? channelId : notify.channelName;
                    NotificationChannel warningChannel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_LOW);
                    warningChannel.enableLights(true);
                    warningChannel.setLightColor(Color.GREEN);
                    warningChannel.enableVibration(true);
                    warningChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    warningChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build());
                    mgr.createNotificationChannel(warningChannel);
                    // Auto-cancel removes the notification when it is tapped, and ongoing false
                    // lets the user swipe it away.
                    builder.setAutoCancel(true).setContentIntent(pendingIntent)
                            .setContentTitle(notify.title).setContentText(notify.content).setOngoing(false)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                            .setWhen(System.currentTimeMillis());
                    if (notify.subText != null && notify.subText.trim().length() > 0) {
                        builder.setSubText(notify.subText);
                    }
                    nt = builder.build();
                    break;
                case COUNTDOWN:
                    channelId = "my_channel_0" + cid;
                    builder = new Notification.Builder(context, channelId);
                    channelLabel = notify.channelName.isEmpty() ? channelId : notify.channelName;
                    NotificationChannel channel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_LOW);
                    mgr.createNotificationChannel(channel);
                    // Ongoing with no auto-cancel keeps the countdown on screen until
                    // clearNotifyMsgById or a clear-all cancels it.
                    builder.setAutoCancel(false).setContentIntent(pendingIntent)
                            .setContentTitle(notify.title).setContentText(notify.content).setOngoing(true)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                            .setWhen(System.currentTimeMillis());
                    if (notify.subText != null && notify.subText.trim().length() > 0) {
                        builder.setSubText(notify.subText);
                    }
                    nt = builder.build();
                    break;
                default:
                    // The remind type is added to the id, so cid 4 with remindType 3 posts to
                    // "my_channel_043", one of the four channels that
                    // updateSuccessFocusChannelInfo creates.
                    channelId = "my_channel_0" + cid + notify.remindType;
                    builder = new Notification.Builder(context, channelId);
                    channelLabel = notify.channelName.isEmpty() ? channelId : notify.channelName;
                    NotificationChannel defaultChannel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_DEFAULT);
                    defaultChannel.enableLights(true);
                    defaultChannel.setLightColor(Color.GREEN);
                    Log.d(TAG, "notifyMsg obj.remindType = " + notify.remindType);
                    // The shared remindType is updated and the effect plays before the offNotify
                    // check, so both happen even when the notification is suppressed.
                    remindType = notify.remindType;
                    handleSuccessNotifyEffect(remindType);
                    // A null offNotify counts as false.
                    if (notify.offNotify != null && notify.offNotify == true) {
                        return;
                    }
                    mgr.createNotificationChannel(defaultChannel);
                    builder.setAutoCancel(true).setContentIntent(pendingIntent)
                            .setContentTitle(notify.title).setContentText(notify.content).setOngoing(false)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                            .setWhen(System.currentTimeMillis());
                    if (notify.subText != null && notify.subText.trim().length() > 0) {
                        builder.setSubText(notify.subText);
                    }
                    nt = builder.build();
                    break;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_0" + cid);
            switch (getNoticeStyle(cid)) {
                case WARNING:
                    builder.setContentTitle(notify.title).setContentText(notify.content)
                            .setSmallIcon(R.drawable.ic_stat_name).setContentIntent(pendingIntent)
                            .setAutoCancel(true).setOngoing(false).setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(Color.GREEN, 3000, 3000);
                    break;
                case COUNTDOWN:
                    builder.setContentTitle(notify.title).setContentText(notify.content)
                            .setSmallIcon(R.drawable.ic_stat_name).setContentIntent(pendingIntent)
                            .setAutoCancel(false).setOngoing(true).setWhen(System.currentTimeMillis());
                    break;
                case DEFAULT:
                    builder.setContentTitle(notify.title).setContentText(notify.content)
                            .setSmallIcon(R.drawable.ic_stat_name).setContentIntent(pendingIntent)
                            .setAutoCancel(true).setOngoing(false).setWhen(System.currentTimeMillis())
                            .setLights(Color.GREEN, 3000, 3000);
                    remindType = notify.remindType;
                    handleSuccessNotifyEffect(remindType);
                    break;
                default:
                    break;
            }
            // This check comes after the switch, so for the default style the remind effect has
            // already run.
            if (notify.offNotify != null && notify.offNotify == true) {
                return;
            }
            if (notify.subText != null && notify.subText.trim().length() > 0) {
                builder.setSubText(notify.subText);
            }
            nt = builder.build();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            Notification.Builder builder = new Notification.Builder(context);
            switch (getNoticeStyle(cid)) {
                case WARNING:
                    builder.setAutoCancel(true).setContentIntent(pendingIntent)
                            .setContentTitle(notify.title).setContentText(notify.content)
                            .setOngoing(false).setSmallIcon(R.drawable.ic_stat_name)
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(Color.GREEN, 3000, 3000);
                    break;
                case COUNTDOWN:
                    builder.setAutoCancel(false).setContentIntent(pendingIntent)
                            .setContentTitle(notify.title).setContentText(notify.content)
                            .setOngoing(true).setSmallIcon(R.drawable.ic_stat_name)
                            .setWhen(System.currentTimeMillis());
                    break;
                case DEFAULT:
                    builder.setAutoCancel(true).setContentIntent(pendingIntent)
                            .setContentTitle(notify.title).setContentText(notify.content)
                            .setOngoing(false).setSmallIcon(R.drawable.ic_stat_name)
                            .setWhen(System.currentTimeMillis()).setLights(Color.GREEN, 3000, 3000);
                    remindType = notify.remindType;
                    handleSuccessNotifyEffect(remindType);
                    break;
                default:
                    break;
            }
            if (notify.offNotify != null && notify.offNotify == true) {
                return;
            }
            if (notify.subText != null && notify.subText.trim().length() > 0) {
                builder.setSubText(notify.subText);
            }
            nt = builder.build();
        }
        Log.d(TAG, "notifyMsg notification = " +nt);
        // nt is null only when no API branch matched.
        if (nt != null) {
            mgr.notify(cid, nt);
        }
    }

    /**
     * The runtime notification permission exists from API 33 on; lower levels report true. Any
     * state other than PERMISSION_DENIED counts as granted.
     */
    public static boolean checkAndroid13NotificationAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(Utils.appActivity, POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_DENIED;
        }
        return true;
    }

    /**
     * 通知权限，Android13
     */
    public static void requestNotificationPermission() {
        // Both branches ask with REQUEST_ANDROID_13_NOTIFICATION_CODE, and the answer arrives in
        // the activity's onRequestPermissionsResult under that code. Neither branch shows
        // rationale UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 this method does nothing.
            boolean isGranted = (ContextCompat.checkSelfPermission(Utils.appActivity, POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_DENIED);
            if (!isGranted) {
                Log.d(TAG, "requestNotificationPermission no auth, request");
                // The rationale flag is false both before the first request and after a permanent
                // denial; in the latter case the system returns a denial without showing a dialog.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Utils.appActivity, POST_NOTIFICATIONS)) {
                    Log.d(TAG, "requestNotificationPermission no auth, not shouldShowRequestPermissionRationale");
                    Utils.appActivity.requestPermissions(new String[]{POST_NOTIFICATIONS}, Utils.REQUEST_ANDROID_13_NOTIFICATION_CODE);
                } else {
                    Log.d(TAG, "requestNotificationPermission no auth, shouldShowRequestPermissionRationale");
                    ActivityCompat.requestPermissions(Utils.appActivity, new String[]{POST_NOTIFICATIONS}, Utils.REQUEST_ANDROID_13_NOTIFICATION_CODE);
                }

            } else {
                Log.d(TAG, "requestNotificationPermission have auth");
            }
        }
    }

    /**
     * 按照上一次完成的专注的提示规则 进行震动和或者闹铃的提醒
     *
     * @param remindType
     */
    private static void handleSuccessNotifyEffect(int remindType) {
        // Unknown values are ignored. Utils.startVibrate is called with 1 in both vibrate cases.
        switch (remindType) {
            case RemindType_None:
                break;
            case RemindType_Ringtone:
                // 铃声专注
                playSound();
                break;
            case RemindType_Vibrate:
                // 震动专注
                Utils.startVibrate(1);
                break;
            case RemindType_RAndV:
                // 震动和铃声专注
                Utils.startVibrate(1);
                playSound();
                break;
            default:
                break;
        }
    }

    /***
     * 播放成功铃声
     */

    private static void playSound() {
        try {
            Uri myUri = Uri.parse("android.resource://" + Utils.appActivity.getPackageName() + "/" + R.raw.hard);// 获取资源文件
            // When a player is left from an earlier sound that has not completed yet, it is reused
            // without setting the data source again.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();// 建立一个MediaPlayer对象
                mediaPlayer.setDataSource(Utils.appActivity, myUri);// 设置音频源
            }
            // prepare is synchronous and blocks the calling thread until the file is ready. Any
            // exception here is printed, and the sound is skipped.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Stops and releases the player and clears the shared field, so the next
                    // playSound starts with a new player.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
            mediaPlayer.start();// 播放音频
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a JSON string with fastjson and copies selected fields into a new heads-up object.
     * The target activity is fixed to AppActivity and param is cleared; fields that are not
     * copied, such as remindType and offNotify, are left out. A null channelName would later make
     * notifyHeadsUpUseOtherApp throw.
     */
    public static void initHeadsUpNotifyParams(String params) {
        Log.d(TAG, "initHeadsUpNotifyParams notifyParams = " + params);

        NotifyObject obj = JSON.parseObject(params, NotifyObject.class);
        long curTime = System.currentTimeMillis();
        NotificationUtil.headsUpNotifyObject = new NotifyObject();
        NotificationUtil.headsUpNotifyObject.type = obj.type;
        NotificationUtil.headsUpNotifyObject.title = obj.title;
        NotificationUtil.headsUpNotifyObject.subText = obj.subText;
        NotificationUtil.headsUpNotifyObject.content = obj.content;
        // The delay becomes an absolute time: called at time T with delaySeconds 30, firstTime is
        // T + 30000 milliseconds.
        NotificationUtil.headsUpNotifyObject.firstTime = curTime + obj.delaySeconds * 1000;
        NotificationUtil.headsUpNotifyObject.activityClass = AppActivity.class;
        NotificationUtil.headsUpNotifyObject.param = "";
        NotificationUtil.headsUpNotifyObject.channelName = obj.channelName;
        Log.d(TAG, "initHeadsUpNotifyParams obj = " + NotificationUtil.headsUpNotifyObject);

    }

    public static void notifyHeadsUpUseOtherApp() {

        // Heads-up reminders are posted only on API 29 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // 一次最多只会提示一次
        if (headsUpNotifyTime != 0) {
            return;
        }
        // 记录本次需要提醒的时间点
        headsUpNotifyTime = System.currentTimeMillis();
        Log.d(TAG, "headsUpNotifyTime = " + headsUpNotifyTime);
        // Only an object of type 110 is posted; any other type ends the call after the time has
        // been set.
        if (NotificationUtil.headsUpNotifyObject == null || NotificationUtil.headsUpNotifyObject.type != TRAINING_HEADSUP_TIPS_ID) {
            return;
        }
        Intent intent = new Intent(Utils.appActivity, NotificationUtil.headsUpNotifyObject.activityClass);
        if (NotificationUtil.headsUpNotifyObject.param != null && NotificationUtil.headsUpNotifyObject.param.trim().length() > 0) {
            intent.putExtra("param", NotificationUtil.headsUpNotifyObject.param);
        }
        PendingIntent pendingIntent = null;
        // The type, 110, is used as the request code and, later, as the notification id.
        int cid = NotificationUtil.headsUpNotifyObject.type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(Utils.appActivity, cid, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(Utils.appActivity, cid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification nt = null;

        NotificationManager mgr = getNotificationManager();
        if (mgr == null) {
            Log.e(TAG, "notifyHeadsUpUseOtherApp NotificationManager err");
            return;
        }
        // The same channel, e.g. "my_channel_0110", that updateFocusPopupChannelInfo sets up.
        // IMPORTANCE_HIGH is what lets the notification show as a heads-up.
        String channelId = "my_channel_0" + NotificationUtil.headsUpNotifyObject.type;
        Notification.Builder builder = new Notification.Builder(Utils.appActivity, channelId);
        // channelName must not be null here. When it is empty, the channel id is used as the
        // label.
        String channelLabel = NotificationUtil.headsUpNotifyObject.channelName.isEmpty() ? channelId
                : NotificationUtil.headsUpNotifyObject.channelName;
        NotificationChannel channel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{1000, 1000, 2000, 50});
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
        mgr.createNotificationChannel(channel);
        // Ongoing with no auto-cancel keeps the reminder on screen until cancelHeadsUpUseOtherApp
        // removes it.
        builder.setAutoCancel(false).setContentIntent(pendingIntent)
                .setContentTitle(NotificationUtil.headsUpNotifyObject.title).setContentText(NotificationUtil.headsUpNotifyObject.content).setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(Icon.createWithResource(Utils.appActivity, R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis());
        if (NotificationUtil.headsUpNotifyObject.subText != null && NotificationUtil.headsUpNotifyObject.subText.trim().length() > 0) {
            builder.setSubText(NotificationUtil.headsUpNotifyObject.subText);
        }
        nt = builder.build();

        Log.d(TAG, "notifyMsg notification = " +nt);
        if (nt != null) {
            // Posts under id 110, the same id that cancelHeadsUpUseOtherApp cancels.
            mgr.notify(NotificationUtil.headsUpNotifyObject.type, nt);
        }
    }

    /**
     * On API 29 and up, removes the heads-up notification and then evaluates the timer.
     * checkHeadsUpAlarmSuccess resets headsUpNotifyTime to zero whatever its result, so the next
     * notifyHeadsUpUseOtherApp call can post again.
     */
    public static void cancelHeadsUpUseOtherApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 清理悬浮提示
            NotificationUtil.clearNotifyMsgById(TRAINING_HEADSUP_TIPS_ID);
            //判断alarm 是否成功，成功 则清理限时计时
            if (checkHeadsUpAlarmSuccess()) {
                headsUpNotifyTime = 0;
            }
        }
    }


    /**
     * 计算当前时间，如果在规定时间内，则认为提醒成功；
     * 如果在限定时间外，则认为alarm提醒失败
     */
    public static boolean checkHeadsUpAlarmSuccess() {
        // With no reminder pending there is nothing to time, so this counts as success.
        if (headsUpNotifyTime == 0) {
            return true;
        }
        long curTime = System.currentTimeMillis();
        // Integer division cuts off fractions. Posted at 100000 ms and checked at 120900 ms gives
        // 20 seconds, which is within the limit; checked at 121000 ms gives 21, which fails.
        long space = (curTime - headsUpNotifyTime) / 1000;
        boolean result = space <= HeadsUpReturnLimitSeconds;
        Log.d(TAG, "checkHeadsUpAlarmSuccess result = " + result);
        // The time is reset on every checked path, so one reminder is judged once.
        headsUpNotifyTime = 0;
        return result;
    }

    /***
     * 清理所有通知，通知栏和闹钟
     *
     * @param context
     */
    public static void clearAllNotifyMsg(Context context) {
        // Stops the foreground service, cancels every shown notification, empties the map and
        // cancels alarm ids 1 through the stored maximum. An exception at any step skips the
        // remaining steps and is only logged.
        try {
            if (Utils.myService != null) {
                Utils.myService.stopForeService();
            }
            NotificationManager mgr = getNotificationManager();
            if (mgr != null) {
                mgr.cancelAll();
            }
            if (notifyObjectMap != null) {
                notifyObjectMap.clear();
            }
            SharedPreferences spf = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", 0);
            int ct = spf.getInt("KEY_MAX_ALARM_ID", 0);
            // Ids from 1 up to the largest stored id are reached.
            for (int i = 1; i <= ct; i++) {
                AlarmTimerUtil.cancelAlarmTimer(context, "TIMER_ACTION", i);
            }
            // Removing the key lets the next initNotify or notifyByAlarm start the maximum again
            // from its own type. apply writes asynchronously.
            spf.edit().remove("KEY_MAX_ALARM_ID").apply();
        } catch (Exception e) {
            Log.e(TAG, "取消通知失败", e);
        }
    }

    /**
     * 取消所有通知
     */
    public static void clearAllNotification() {
        // Uses the activity as the context for the preference file and for cancelling the alarms.
        clearAllNotifyMsg(Utils.appActivity);
    }

    /**
     * 清除对应id的通知栏
     *
     * @param id
     */
    public static void clearNotifyMsgById(int id) {
        try {
            Log.d(TAG, "clearNotifyMsgById" );
            Log.d(TAG, "clearNotifyMsgById alertId = " + id );
            // The countdown ids 2 and 3 also stop the foreground service. Scheduled alarms are
            // left alone here; clearNotifyMsgAndAlarmById also cancels those.
            if (id == TRAINING_COUNTDOWN_TIPS_ID || id == TRAINING_TIMING_TIPS_ID) {
                if (Utils.myService != null) {
                    Utils.myService.stopForeService();
                }
            }
            NotificationManager mgr = getNotificationManager();
            if (mgr != null) {
                mgr.cancel(id);
            }
            if (notifyObjectMap != null) {
                notifyObjectMap.remove(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "取消单个通知失败" + e);
        }
    }

    /***
     * 取消对应id的通知和alarm提醒
     *
     * @param id
     */
    public static void clearNotifyMsgAndAlarmById(int id) {
        try {
            Log.d(TAG, "clearNotifyMsgAndAlarmById" );
            Log.d(TAG, "clearNotifyMsgAndAlarmById alertId = " + id );
            if (id == TRAINING_COUNTDOWN_TIPS_ID || id == TRAINING_TIMING_TIPS_ID) {
                if (Utils.myService != null) {
                    Utils.myService.stopForeService();
                }
            }
            NotificationManager mgr = getNotificationManager();
            if (mgr != null) {
                mgr.cancel(id);
            }
            if (notifyObjectMap != null) {
                notifyObjectMap.remove(id);
            }
            // Cancels with the same "TIMER_ACTION" and id that setAlertTimerNotify passes to
            // setAlarmTimer.
            AlarmTimerUtil.cancelAlarmTimer(Utils.appActivity, "TIMER_ACTION", id);
        } catch (Exception e) {
            Log.e(TAG, "取消单个通知和alarm失败" + e);
        }
    }

    public static NotificationManager getNotificationManager() {
        // The manager that is looked up is not stored, so each call without a cached one asks the
        // activity again. It returns null when neither a cached manager nor the activity is
        // available.
        NotificationManager mgr = null;
        if (mNotificationManager != null) {
            mgr = mNotificationManager;
        } else if (Utils.appActivity == null) {
            return null;
        } else {
            mgr = (NotificationManager) Utils.appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mgr;
    }

    /**
     * 设置定时任务
     *
     * @param obj
     * @param time
     * @param cid
     */
    private static void setAlertTimerNotify(NotifyObject obj, Long time, int cid, Context context) {
        try {
            // The alarm data carries the id and the serialized object. notifyByAlarmByReceiver
            // later receives an object rebuilt from that serialized form. If serialization throws
            // IOException, the error is logged and no alarm is set for this time.
            HashMap<String, Serializable> data = new HashMap<String, Serializable>();
            data.put("KEY_NOTIFY_ID", cid);
            data.put("KEY_NOTIFY", NotifyObject.to(obj));
            AlarmTimerUtil.setAlarmTimer(context, cid, time, "TIMER_ACTION", data);
        } catch (IOException e) {
            Log.e(TAG, "setAlertTimerNotify error = " + e);
            e.printStackTrace();
        }
    }

    /**
     * 8.0以后直接 采用返回的Notification.Builder进行支持
     *
     * @param context
     * @param obj
     * @param notifyId
     * @param pendingIntent
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification.Builder getAndroidONotificationBuilder(Context context, NotifyObject obj, int notifyId, PendingIntent pendingIntent) {
        // Sets up the same channels as the API 26 branch of notifyMsg, but returns the builder
        // instead of posting it. It returns null when there is no manager, or when offNotify is
        // set for the default or heads-up style; there the heads-up style shares the default
        // remind-type channel.
        NotificationManager mgr = getNotificationManager();
        if (mgr == null) {
            Log.e(TAG, "getNotificationBuilder mNotifyMgr null");
            return null;
        }
        String channelId;
        String channelLabel;
        Notification.Builder builder;
        NotificationChannel channel;
        Log.d(TAG, "notifyMsg notifyId = " + notifyId);
        switch (getNoticeStyle(notifyId)) {
            case WARNING:
                channelId = "my_channel_0" + notifyId;
                builder = new Notification.Builder(context, channelId);
                channelLabel = obj.channelName.isEmpty() ? channelId : obj.channelName;
                channel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                mgr.createNotificationChannel(channel);
                builder.setAutoCancel(true).setContentIntent(pendingIntent)
                .setContentTitle(obj.title).setContentText(obj.content).setOngoing(false)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis());
                if (obj.subText != null && obj.subText.trim().length() > 0) {
                    builder.setSubText(obj.subText);
                }
                break;

            case COUNTDOWN:
                channelId = "my_channel_0" + notifyId;
                builder = new Notification.Builder(context, channelId);
                channelLabel = obj.channelName.isEmpty() ? channelId : obj.channelName;
                channel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_LOW);
                mgr.createNotificationChannel(channel);
                builder.setAutoCancel(false).setContentIntent(pendingIntent)
                .setContentTitle(obj.title).setContentText(obj.content).setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis());
                if (obj.subText != null && obj.subText.trim().length() > 0) {
                    builder.setSubText(obj.subText);
                }
                break;
            case SUSPEND:
            case DEFAULT:
                channelId = "my_channel_0" + notifyId + obj.remindType;
                builder = new Notification.Builder(context, channelId);
                channelLabel = obj.channelName.isEmpty() ? channelId : obj.channelName;
                channel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                Log.d(TAG, "notifyMsg obj.remindType = " + obj.remindType);
                // The shared remindType is updated and the effect plays before the offNotify
                // check, so a null return still comes with sound or vibration.
                remindType = obj.remindType;
                handleSuccessNotifyEffect(remindType);
                if (obj.offNotify != null && obj.offNotify == true) {
                    return null;
                }

                mgr.createNotificationChannel(channel);
                builder.setAutoCancel(true).setContentIntent(pendingIntent)
                .setContentTitle(obj.title).setContentText(obj.content).setOngoing(false)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis());
                if (obj.subText != null && obj.subText.trim().length() > 0) {
                    builder.setSubText(obj.subText);
                }
                break;
            default:
                return null;

        }
        return builder;
    }

    /**
     * Compat builder for API 23 through 25, matching that branch of notifyMsg. The heads-up style
     * reaches the default case and returns null, and so does offNotify, which is checked after the
     * remind effect of the default style has run.
     */
    public static NotificationCompat.Builder getAndroidMNotificationBuilder(Context context, NotifyObject obj, int notifyId, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_0" + notifyId);
        switch (getNoticeStyle(notifyId)) {
            case WARNING:
                builder.setContentTitle(obj.title).setContentText(obj.content)
                .setSmallIcon(R.drawable.ic_stat_name).setContentIntent(pendingIntent)
                .setAutoCancel(true).setOngoing(false).setWhen(System.currentTimeMillis())
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.GREEN, 3000, 3000);
                break;
            case COUNTDOWN:
                builder.setContentTitle(obj.title).setContentText(obj.content)
                .setSmallIcon(R.drawable.ic_stat_name).setContentIntent(pendingIntent)
                .setAutoCancel(false).setOngoing(true).setWhen(System.currentTimeMillis());
                break;
            case DEFAULT:
                builder.setContentTitle(obj.title).setContentText(obj.content)
                .setSmallIcon(R.drawable.ic_stat_name).setContentIntent(pendingIntent)
                .setAutoCancel(true).setOngoing(false).setWhen(System.currentTimeMillis())
                .setLights(Color.GREEN, 3000, 3000);
                remindType = obj.remindType;
                handleSuccessNotifyEffect(remindType);
                break;
            default:
                return null;
        }
        if (obj.offNotify != null && obj.offNotify == true) {
            return null;
        }
        if (obj.subText != null && obj.subText.trim().length() > 0) {
            builder.setSubText(obj.subText);
        }
        return builder;
    }

    /**
     * Platform builder without a channel for API levels below 23. Style handling and the offNotify
     * null return match getAndroidMNotificationBuilder.
     */
    public static Notification.Builder getLowVersionNotificationBuilder(Context context, NotifyObject obj, int notifyId, PendingIntent pendingIntent) {
        Notification.Builder builder = new Notification.Builder(context);
        switch (getNoticeStyle(notifyId)) {
            case WARNING:
                builder.setAutoCancel(true).setContentIntent(pendingIntent)
                .setContentTitle(obj.title).setContentText(obj.content)
                .setOngoing(false).setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.GREEN, 3000, 3000);
                break;
            case COUNTDOWN:
                builder.setAutoCancel(false).setContentIntent(pendingIntent)
                .setContentTitle(obj.title).setContentText(obj.content)
                .setOngoing(true).setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis());
                break;
            case DEFAULT:
                builder.setAutoCancel(true).setContentIntent(pendingIntent)
                .setContentTitle(obj.title).setContentText(obj.content)
                .setOngoing(false).setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis()).setLights(Color.GREEN, 3000, 3000);
                remindType = obj.remindType;
                handleSuccessNotifyEffect(remindType);
                break;
            default:
                return null;
        }
        if (obj.offNotify != null && obj.offNotify == true) {
            return null;
        }
        if (obj.subText != null && obj.subText.trim().length() > 0) {
            builder.setSubText(obj.subText);
        }
        return builder;
    }

    /**
     * After this, getNotificationManager looks the service up through Utils.appActivity on each
     * call.
     */
    public static void onDestroy() {
        mNotificationManager = null;
    }
}
