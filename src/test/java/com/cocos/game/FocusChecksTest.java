/*
 * Exercises the usage-stats checks Utils uses to judge focus. Each handle method takes a window in
 * seconds and is expected to pass only when no counted app was opened within it. Host.used places
 * stats and events; the event types are UsageEvents.Event constants: 1 is MOVE_TO_FOREGROUND, 2 is
 * MOVE_TO_BACKGROUND, and 10 and 12 are notification events.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class FocusChecksTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Host.start();
        Host.idle(10);
    }

    @Test
    public void anotherAppFailsTheChecksUntilWhiteListed() {
        Host.used(activity, "com.other.game", 5, 1);
        assertFalse(Utils.handleQueryUsageStats(60));
        assertFalse(Utils.handleLoginQueryUsageStats(60));
        assertFalse(Utils.handleQueryUseWhiteList(60));
        // A 3 s window misses the use 5 s ago, so the check passes.
        assertTrue(Utils.handleQueryUsageStats(3));

        // The white list is semicolon-separated.
        Utils.saveNativeWhiteList("com.note;com.other.game");
        assertTrue(Utils.handleQueryUsageStats(60));
        assertTrue(Utils.handleLoginQueryUsageStats(60));
        assertTrue(Utils.handleQueryUseWhiteList(60));
    }

    @Test
    public void notificationEventsAloneDoNotCountAsOpening() {
        Host.used(activity, "com.chat", 5, 10, 12);
        assertTrue(Utils.handleQueryUsageStats(60));
        assertTrue(Utils.handleLoginQueryUsageStats(60));
    }

    @Test
    public void openingAnAppAfterItsNotificationCounts() {
        // A notification event followed by a foreground event still counts as opening the app.
        Host.used(activity, "com.chat", 5, 12, 1);
        assertFalse(Utils.handleQueryUsageStats(60));
        assertFalse(Utils.handleLoginQueryUsageStats(60));
    }

    @Test
    public void systemAppsPassUnlessBlackListed() {
        Host.install(activity, "com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        Host.used(activity, "com.android.settings", 5, 1);
        assertTrue(Utils.handleQueryUsageStats(60));

        Host.install(activity, "com.google.android.youtube", "YouTube", ApplicationInfo.FLAG_SYSTEM);
        Host.used(activity, "com.google.android.youtube", 2, 1);
        // YouTube is a system app yet fails, so some system apps are held to the check.
        assertFalse(Utils.handleQueryUsageStats(60));
        assertFalse(Utils.handleLoginQueryUsageStats(60));
    }

    @Test
    public void dialersAndHomeAreExempt() {
        Host.resolve(activity, new Intent(Intent.ACTION_DIAL), "com.phone");
        // Run again after the resolve, so the dialer is known to the checks.
        Utils.initPhoneUsageStats();
        Host.used(activity, "com.phone", 5, 1);
        assertTrue(Utils.handleQueryUsageStats(60));
        assertTrue(Utils.handleLoginQueryUsageStats(60));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Host.resolve(activity, home, "com.launcher");
        Host.used(activity, "com.launcher", 2, 2, 1);
        // The home app's foreground event 2 s ago still passes.
        assertTrue(Utils.handleQueryUsageStats(60));
    }

    @Test
    public void topAppIsTheMostRecentlyUsed() {
        Host.used(activity, "com.first", 5);
        Host.used(activity, "com.second", 1);
        Host.used(activity, "com.third", 3);
        // com.second, used 1 s ago, is the latest.
        assertEquals("com.second", Utils.getTopApp(activity));
    }

    @Test
    public void popupCountsAsAnsweredUpToTwentySeconds() {
        // A zero stamp passes; 20 s after a stamp still passes, and 21 s fails.
        assertTrue(Utils.checkPopupWindowAlarmSuccess());
        Utils.popupWindowTimeStamp = ShadowSystem.currentTimeMillis();
        Host.idle(20);
        assertTrue(Utils.checkPopupWindowAlarmSuccess());
        Host.idle(1);
        assertFalse(Utils.checkPopupWindowAlarmSuccess());
    }
}
