package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class FocusChecksTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Host.start();
        Host.idle(10);
    }

    /** The package was last used secondsAgo, with these events in order, one a millisecond. */
    static void used(Context context, String pkg, int secondsAgo, int... eventTypes) {
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        long at = ShadowSystem.currentTimeMillis() - secondsAgo * 1000L;
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(at).setLastTimeUsed(at).build());
        for (int i = 0; i < eventTypes.length; i++) {
            usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                    .setTimeStamp(at - eventTypes.length + i + 1).setEventType(eventTypes[i]).build());
        }
    }

    static void install(Context context, String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static void resolve(Context context, Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void anotherAppFailsTheChecksUntilWhiteListed() {
        used(activity, "com.other.game", 5, 1);
        assertFalse(Utils.handleQueryUsageStats(60));
        assertFalse(Utils.handleLoginQueryUsageStats(60));
        assertFalse(Utils.handleQueryUseWhiteList(60));
        assertTrue(Utils.handleQueryUsageStats(3));

        Utils.saveNativeWhiteList("com.note;com.other.game");
        assertTrue(Utils.handleQueryUsageStats(60));
        assertTrue(Utils.handleLoginQueryUsageStats(60));
        assertTrue(Utils.handleQueryUseWhiteList(60));
    }

    @Test
    public void notificationEventsAloneDoNotCountAsOpening() {
        used(activity, "com.chat", 5, 10, 12);
        assertTrue(Utils.handleQueryUsageStats(60));
        assertTrue(Utils.handleLoginQueryUsageStats(60));
    }

    @Test
    public void openingAnAppAfterItsNotificationCounts() {
        used(activity, "com.chat", 5, 12, 1);
        assertFalse(Utils.handleQueryUsageStats(60));
        assertFalse(Utils.handleLoginQueryUsageStats(60));
    }

    @Test
    public void systemAppsPassUnlessBlackListed() {
        install(activity, "com.android.settings", true);
        used(activity, "com.android.settings", 5, 1);
        assertTrue(Utils.handleQueryUsageStats(60));

        install(activity, "com.google.android.youtube", true);
        used(activity, "com.google.android.youtube", 2, 1);
        assertFalse(Utils.handleQueryUsageStats(60));
        assertFalse(Utils.handleLoginQueryUsageStats(60));
    }

    @Test
    public void dialersAndHomeAreExempt() {
        resolve(activity, new Intent(Intent.ACTION_DIAL), "com.phone");
        Utils.initPhoneUsageStats();
        used(activity, "com.phone", 5, 1);
        assertTrue(Utils.handleQueryUsageStats(60));
        assertTrue(Utils.handleLoginQueryUsageStats(60));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        resolve(activity, home, "com.launcher");
        used(activity, "com.launcher", 2, 2, 1);
        assertTrue(Utils.handleQueryUsageStats(60));
    }

    @Test
    public void topAppIsTheMostRecentlyUsed() {
        used(activity, "com.first", 5);
        used(activity, "com.second", 1);
        used(activity, "com.third", 3);
        assertEquals("com.second", Utils.getTopApp(activity));
    }

    @Test
    public void popupCountsAsAnsweredUpToTwentySeconds() {
        assertTrue(Utils.checkPopupWindowAlarmSuccess());
        Utils.popupWindowTimeStamp = ShadowSystem.currentTimeMillis();
        Host.idle(20);
        assertTrue(Utils.checkPopupWindowAlarmSuccess());
        Host.idle(1);
        assertFalse(Utils.checkPopupWindowAlarmSuccess());
    }
}
