/*
 * Checks that creating the activity binds Utils and that lifecycle callbacks reach it. The
 * foreground flag follows pause and restart, pause sends a message to the script, and destroying
 * the activity clears a posted notification.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startBindsUtilsAndMakesUsageStatsHelper() {
        // setup drives create, start and resume, so onCreate has run.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, Utils.appActivity);
        assertNotNull(Utils.phoneState);
    }

    @Test
    public void lifecycleReachesUtils() {
        AppActivity activity = Host.start();
        assertTrue(Utils.checkIsInForeGround());
        Host.controller.pause();
        assertTrue(Host.script().contains("actionScreenOnPause:"));
        assertFalse(Utils.checkIsInForeGround());
        Host.controller.stop().restart();
        assertTrue(Utils.checkIsInForeGround());

        // A type 4 notification is posted at once; the full cycle ending in destroy below is
        // expected to cancel it.
        Utils.pushNotificationImmediately("{\"type\":4,\"title\":\"T\",\"content\":\"c\"}");
        NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(mgr).size());
        Host.controller.start().resume().pause().stop().destroy();
        assertEquals(0, shadowOf(mgr).size());
    }
}
