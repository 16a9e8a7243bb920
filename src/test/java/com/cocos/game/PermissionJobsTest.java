/*
 * Robolectric tests that drive Utils's permission checks and request methods against shadowed
 * system services, then read back either the answer or the settings screen the activity was asked
 * to open. Each test gets a fresh AppActivity from Host.start in start, and reads the screens in
 * the order they were requested. Some cases register only the general settings list through
 * Host.resolve and turn on checkActivities(true), so that the app-specific screen cannot open and
 * Utils has to take its second route. Refusals are checked through the text collected by
 * Host.script.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Host.start();
    }

    private Intent nextScreen() {
        // Returns and removes the oldest started intent not yet read, so each request in a test
        // must be followed by exactly one read.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void usageStatsPermissionIsReadAskedForAndItsRefusalReported() {
        // MODE_DEFAULT for the usage-stats op must read as not granted; only MODE_ALLOWED further
        // down turns the check true.
        Host.usageAccess(activity, AppOpsManager.MODE_DEFAULT);
        assertFalse(Utils.checkUsageStatsPermission());
        Utils.applyUsageStatsPermission(1234);
        Intent page = nextScreen();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, page.getAction());
        // The first try targets this app's own page through a package: URI.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), page.getData());

        // Where the app's own page does not exist, the general list opens for a result.
        Host.resolve(activity, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "com.android.settings");
        // With checkActivities on, starting an intent that nothing resolves throws. The
        // package-specific intent has data that the registered list intent lacks, so only the
        // general list can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Utils.applyUsageStatsPermission(1234);
        // The general list is started for a result, unlike the first page, so the user's return
        // reaches the activity's result handling.
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(list.getData());
        shadowOf(activity).receiveResult(list, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data must reach the script as a denial naming
        // PACKAGE_USAGE_STATS.
        assertTrue(Host.script().contains("onRequestPermissionsDenied:" + Manifest.permission.PACKAGE_USAGE_STATS));

        Host.usageAccess(activity, AppOpsManager.MODE_ALLOWED);
        assertTrue(Utils.checkUsageStatsPermission());
    }

    @Test
    public void notificationListenerMirrorsTheActiveNotifications() {
        // The notification list is static and outlives a test, so it is emptied first; an empty
        // list must read back as null, not as an empty array.
        NotificationMonitor.mCurrentNotifications.clear();
        assertNull(NotificationMonitor.getCurrentNotifications());
        ServiceController<NotificationMonitor> controller = Robolectric.buildService(NotificationMonitor.class);
        Notification chat = new Notification.Builder(activity, "c").setContentTitle("Hi").build();
        // The notification is added before create, so it is already active when the listener
        // starts.
        shadowOf(controller.get()).addActiveNotification("com.chat", 1, chat);
        controller.create();
        Host.idle(0);

        StatusBarNotification[] active = NotificationMonitor.getCurrentNotifications();
        assertEquals(1, active.length);
        long posted = active[0].getPostTime();
        // A notification matches when its package is the same and its post time is at most 2000 ms
        // before the given time: posted + 2000 passes, posted + 2001 does not.
        assertTrue(NotificationMonitor.checkContainNotification("com.chat", posted + 2000));
        assertFalse(NotificationMonitor.checkContainNotification("com.chat", posted + 2001));
        assertFalse(NotificationMonitor.checkContainNotification("com.mail", posted));

        shadowOf(controller.get()).addActiveNotification("com.mail", 2, chat);
        // The posted argument is null, yet the count goes to 2, so a post rereads the whole active
        // list instead of adding the one it is given.
        controller.get().onNotificationPosted(null);
        assertEquals(2, NotificationMonitor.getCurrentNotifications().length);
    }

    @Test
    public void notificationAccessIsReadAndItsScreenOpened() {
        assertFalse(Utils.checkNotificationUsePermission());
        // Notification access is read from the enabled_notification_listeners secure setting,
        // which must hold NotificationMonitor's flattened component name.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationMonitor.class).flattenToString());
        assertTrue(Utils.checkNotificationUsePermission());
        Utils.applyNotificationUsePermission();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextScreen().getAction());
    }

    @Test
    public void overlayPermissionIsReadAndItsScreenOpened() {
        // ShadowSettings decides what Settings.canDrawOverlays returns, so the check can be seen
        // to follow it both ways.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(Utils.checkPopupWindowPermission());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(Utils.checkPopupWindowPermission());
        Utils.applyPopupWindowPermission();
        Intent page = nextScreen();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), page.getData());
    }

    @Test
    public void batteryOptimisationIsReadAndItsScreensOpened() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        assertFalse(Utils.checkBatteryOptimizePermission());
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(Utils.checkBatteryOptimizePermission());
        // Once the app is ignoring battery optimisations, the validity check agrees with the plain
        // check.
        assertTrue(Utils.checkBatteryPermissionValid());

        Utils.applyBatteryOptimizePermission();
        // The request opens the system's direct prompt for this app, while the setting method
        // opens the full optimisation list.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen().getAction());
        Utils.applyBatteryOptimizeSetting();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextScreen().getAction());
        // Where the direct request cannot open, the settings list opens in its place.
        Host.resolve(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), "com.android.settings");
        shadowOf(activity.getApplication()).checkActivities(true);
        Utils.applyBatteryOptimizePermission();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextScreen().getAction());
    }

    @Test
    public void backgroundSettingsFollowTheMaker() {
        // With the default maker, the app's details page opens for this package; the data is
        // compared as a string here.
        Utils.allowInBackground();
        Intent details = nextScreen();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());

        // With the maker set to Xiaomi, the screen opened is a component in the
        // com.miui.securitycenter package instead of the details page.
        ShadowBuild.setManufacturer("Xiaomi");
        Utils.allowInBackground();
        assertEquals("com.miui.securitycenter", nextScreen().getComponent().getPackageName());
    }
}
