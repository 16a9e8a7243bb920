/*
 * Robolectric tests for NotificationUtil and the notification methods of Utils. They cover
 * immediate and alarm-scheduled posts, channel names and importance, clearing, sound and vibration
 * reminders, the Android 13 notification permission and the heads-up return check. Requests are
 * JSON strings whose type is also the notification id and selects the channel; results are read
 * from the shadow NotificationManager and AlarmManager fetched in start. Scheduled posts are shown
 * by firing the shadow alarm and then calling Host.idle(0).
 */
package com.cocos.game.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.cocos.game.AppActivity;
import com.cocos.game.Host;
import com.cocos.game.TrainTimerService;
import com.cocos.game.Utils;
import com.shikudo.focus.civilization.google.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private AppActivity activity;
    private NotificationManager mgr;
    private AlarmManager alarms;

    @Before
    public void start() {
        activity = Host.start();
        mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private long[] vibration() {
        // The last vibration pattern requested, or null when nothing has vibrated.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void notificationNowIsPostedOnItsTypesChannel() {
        Utils.pushNotificationImmediately("{\"type\":4,\"title\":\"Done\",\"content\":\"Well done\",\"remindType\":1,\"channelName\":\"Results\"}");
        Notification n = shadowOf(mgr).getNotification(4);
        assertEquals("Done", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Type 4 maps to channel my_channel_041, while type 1 maps to my_channel_01 further down.
        // The channelName field becomes the channel's visible name.
        assertEquals("my_channel_041", n.getChannelId());
        assertEquals("Results", mgr.getNotificationChannel("my_channel_041").getName().toString());

        Utils.pushNotificationImmediately("{\"type\":1,\"title\":\"Come back\",\"content\":\"Focus\"}");
        assertEquals("my_channel_01", shadowOf(mgr).getNotification(1).getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mgr.getNotificationChannel("my_channel_01").getImportance());
    }

    @Test
    public void offNotifyGivesTheRemindEffectOnly() {
        // With offNotify set, nothing is posted under id 4, but remindType 3 still gives its
        // vibration.
        Utils.pushNotificationImmediately("{\"type\":4,\"title\":\"Done\",\"content\":\"x\",\"remindType\":3,\"offNotify\":true}");
        assertNull(shadowOf(mgr).getNotification(4));
        // 200 ms delay, then 1000 ms on, 1000 ms off and 1000 ms on.
        assertArrayEquals(new long[]{200, 1000, 1000, 1000}, vibration());
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        // Shadow time stands still, so the trigger can be compared exactly: 60 delay seconds give
        // now + 60000 ms, as an RTC_WAKEUP alarm.
        long now = ShadowSystem.currentTimeMillis();
        Utils.pushNotification("{\"type\":4,\"title\":\"Later\",\"content\":\"Time is up\",\"delaySeconds\":60}");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(now + 60_000, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertNull(shadowOf(mgr).getNotification(4));

        // Firing sends the alarm's intent; the notification exists only after Host.idle(0) has run
        // what that intent queued.
        shadowOf(alarms).fireAlarm(alarm);
        Host.idle(0);
        assertEquals("Time is up", shadowOf(mgr).getNotification(4).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmPostsItsNotificationInAProcessWithoutTheActivity() {
        Utils.pushNotification("{\"type\":8,\"title\":\"Come back\",\"content\":\"Your city misses you\",\"delaySeconds\":10,\"remindType\":1}");
        // Clearing the static activity and the notification map stands for a process where the
        // activity never ran; the alarm must still post both title and content.
        Utils.appActivity = null;
        NotificationUtil.notifyObjectMap = null;

        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Host.idle(0);
        Notification n = shadowOf(mgr).getNotification(8);
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your city misses you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void timesWinOverFirstTimeAndSkipEntriesNotAboveZero() {
        long at = ShadowSystem.currentTimeMillis() + 5_000;
        // A times array overrides delaySeconds: here only one alarm is set, at the first time (now
        // + 5000 ms), and the entry of 0 is skipped.
        Utils.pushNotification("{\"type\":4,\"title\":\"T\",\"content\":\"c\",\"delaySeconds\":60,\"times\":[" + at + ",0]}");
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(at, set.get(0).getTriggerAtMs());
    }

    @Test
    public void channelsAreCreatedUnderTheirNamesInTheStyleOfTheirIds() {
        // Ids and names are semicolon lists matched by position, so "4" gets "Done".
        NotificationUtil.updateAllChannelInfo("1;2;3;4;110", "Warn;Count;Timing;Done;Popup");
        String[] ids = {"my_channel_01", "my_channel_02", "my_channel_03", "my_channel_041", "my_channel_0110"};
        String[] names = {"Warn", "Count", "Timing", "Done", "Popup"};
        // Ids 1 to 3 get low importance, 4 gets default and 110 gets high.
        int[] importance = {NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_LOW,
                NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_HIGH};
        for (int i = 0; i < ids.length; i++) {
            NotificationChannel channel = mgr.getNotificationChannel(ids[i]);
            assertEquals(names[i], channel.getName().toString());
            assertEquals(importance[i], channel.getImportance());
        }
        // Of the two low-importance channels, channel 01 vibrates and channel 02 does not.
        assertTrue(mgr.getNotificationChannel("my_channel_01").shouldVibrate());
        assertFalse(mgr.getNotificationChannel("my_channel_02").shouldVibrate());
    }

    @Test
    public void clearByIdKeepsTheAlarmWhileClearWithAlarmCancelsIt() {
        Utils.pushNotificationImmediately("{\"type\":1,\"title\":\"W\",\"content\":\"c\"}");
        Utils.pushNotification("{\"type\":4,\"title\":\"T\",\"content\":\"c\",\"delaySeconds\":60}");
        // Clearing by id removes both the posted notification and its saved entry.
        NotificationUtil.clearNotifyMsgById(1);
        assertNull(shadowOf(mgr).getNotification(1));
        assertNull(NotificationUtil.getNotifyObject(1));

        NotificationUtil.clearNotifyMsgById(4);
        assertNull(NotificationUtil.getNotifyObject(4));
        // Clearing id 4 by id removes its entry but leaves its pending alarm; only the AndAlarm
        // variant cancels the alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        NotificationUtil.clearNotifyMsgAndAlarmById(4);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void clearAllRemovesNotificationsEntriesAndAlarms() {
        Utils.pushNotificationImmediately("{\"type\":1,\"title\":\"W\",\"content\":\"c\"}");
        Utils.pushNotification("{\"type\":4,\"title\":\"T\",\"content\":\"c\",\"delaySeconds\":60}");
        // One call empties all three: posted notifications, the map and pending alarms.
        NotificationUtil.clearAllNotification();
        assertEquals(0, shadowOf(mgr).size());
        assertTrue(NotificationUtil.notifyObjectMap.isEmpty());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void clearingTheTimerIdsStopsTheTimerService() {
        // Types 2 and 3 both run TrainTimerService. Clearing either id must stop its foreground
        // state, set the last train time to -1 and remove its notification.
        for (int id : new int[]{2, 3}) {
            TrainTimerService service = Host.countDown("{\"type\":" + id + ",\"title\":\"F\",\"content\":\"c \",\"coolDownTime\":100}");
            Host.idle(2);
            NotificationUtil.clearNotifyMsgById(id);
            assertTrue(shadowOf(service).isForegroundStopped());
            assertEquals(-1, service.getLastTrainTime());
            assertNull(shadowOf(mgr).getNotification(id));
            // A fresh activity is started before the next id is tried.
            Host.start();
        }
    }

    @Test
    public void remindTypesPlayTheSoundVibrateOrBoth() {
        Uri hard = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.hard);
        // The raw "hard" sound is registered with the shadow player as 400 ms long so that it can
        // be loaded and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, hard), new ShadowMediaPlayer.MediaInfo(400, 0));
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Every player created is collected, so the test can see which sound was loaded and
        // whether it started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));

        // remindType 2 plays the sound without vibrating; remindType 4 vibrates with the same
        // pattern as 3 and still posts.
        Utils.pushNotificationImmediately("{\"type\":4,\"title\":\"T\",\"content\":\"c\",\"remindType\":2}");
        assertEquals(DataSource.toDataSource(activity, hard), played.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        assertNull(vibration());

        Utils.pushNotificationImmediately("{\"type\":4,\"title\":\"T\",\"content\":\"c\",\"remindType\":4}");
        assertArrayEquals(new long[]{200, 1000, 1000, 1000}, vibration());
        assertNotNull(shadowOf(mgr).getNotification(4));
    }

    @Test
    public void notificationPermissionIsReadRequestedAndAnswered() {
        assertFalse(Utils.checkAndroid13NotificationAuth());
        Utils.applyAndroid13NotificationAuth();
        assertEquals(Utils.REQUEST_ANDROID_13_NOTIFICATION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A grant result of 0 reaches the script as "android13NotificationAuth:0"; empty arrays
        // reach it as -1.
        activity.onRequestPermissionsResult(Utils.REQUEST_ANDROID_13_NOTIFICATION_CODE,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertTrue(Host.script().contains("android13NotificationAuth:0"));
        activity.onRequestPermissionsResult(Utils.REQUEST_ANDROID_13_NOTIFICATION_CODE, new String[0], new int[0]);
        assertTrue(Host.script().contains("android13NotificationAuth:-1"));

        // The check follows the granted POST_NOTIFICATIONS permission, not the result callbacks
        // above.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Utils.checkAndroid13NotificationAuth());

        // Opens the app's notification settings, naming the package through EXTRA_APP_PACKAGE.
        NotificationUtil.enableNotification(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void headsUpIsShownOnceAndCountsAsReturnedWithinTwentySeconds() {
        // The heads-up notification is type 110 on channel my_channel_0110, which has high
        // importance.
        NotificationUtil.initHeadsUpNotifyParams("{\"type\":110,\"title\":\"Back\",\"content\":\"Return\",\"channelName\":\"Alert\"}");
        NotificationUtil.notifyHeadsUpUseOtherApp();
        Notification n = shadowOf(mgr).getNotification(110);
        assertEquals("my_channel_0110", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, mgr.getNotificationChannel("my_channel_0110").getImportance());
        long shownAt = NotificationUtil.headsUpNotifyTime;
        Host.idle(1);
        // A second call one second later keeps the first show time, so the notice is not shown
        // again.
        NotificationUtil.notifyHeadsUpUseOtherApp();
        assertEquals(shownAt, NotificationUtil.headsUpNotifyTime);

        Host.idle(19);
        // At 20 s after showing, the check counts the user as returned and resets the show time to
        // 0. After a fresh show and 21 s, it fails.
        assertTrue(NotificationUtil.checkHeadsUpAlarmSuccess());
        assertEquals(0, NotificationUtil.headsUpNotifyTime);
        NotificationUtil.notifyHeadsUpUseOtherApp();
        Host.idle(21);
        assertFalse(NotificationUtil.checkHeadsUpAlarmSuccess());
    }
}
