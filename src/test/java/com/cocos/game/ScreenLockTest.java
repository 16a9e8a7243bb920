/*
 * Robolectric test of the countdown notification across a screen lock. It starts a type-2
 * countdown through Host.countDown and reads the text of notification 2 through shown. It then
 * sends screen-off, screen-on and user-present broadcasts, setting the default display's state to
 * match each one. The expected texts show that the time spent locked is taken off when the screen
 * returns, that ticking goes on afterwards, and that Utils.isScreenLock ends false.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {

    /**
     * Notification id 2 is the one the type-2 countdown posts; its text is the content prefix
     * followed by the time left.
     */
    private static String shown(AppActivity activity) {
        NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(mgr).getNotification(2);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void countdownResumesWithTheSecondsThatPassedWhileLocked() {
        AppActivity activity = Host.start();
        Host.countDown("{\"type\":2,\"title\":\"Focus\",\"content\":\"Left \",\"coolDownTime\":120}");
        Host.idle(5);
        // 120 s less 5 s gives 115 s, shown as 00:01:55.
        assertEquals("Left 00:01:55", shown(activity));

        // The display state is set alongside each broadcast, so both say the same thing when the
        // screen changes.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(30);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.idle(1);
        // One tick ran as the screen went off, then 30 s are taken off once, then one more tick.
        assertEquals("Left 00:01:23", shown(activity));
        Host.idle(3);
        // Three more seconds take 83 s down to 80 s, one second per tick.
        assertEquals("Left 00:01:20", shown(activity));
        assertEquals(false, Utils.isScreenLock);
    }
}
