/*
 * Drives the focus timer end to end: the foreground countdown and count-up notifications, and
 * dropping repeat requests made before the service connects. It also covers what happens when the
 * user leaves for another app: the overlay with its 20 s countdown, the heads-up notification,
 * failure, and the two ways back. Notification ids equal the notify type, so shown(2) reads the
 * countdown and shown(110) the heads-up.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cocos.game.notification.NotificationUtil;
import com.shikudo.focus.civilization.google.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusJobsTest {
    private AppActivity activity;
    private NotificationManager mgr;

    @Before
    public void start() {
        activity = Host.start();
        mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Text of the posted notification with this id, or null when none is posted.
     */
    private String shown(int id) {
        Notification n = shadowOf(mgr).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The views added to the window manager that hold the overlay's layout. */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.removeIf(view -> view.findViewById(R.id.countDownText) == null);
        return views;
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    @Test
    public void countdownRunsInTheForegroundAndClearsAtZero() {
        TrainTimerService service = Host.countDown("{\"type\":2,\"title\":\"Focus\",\"content\":\"Left \",\"coolDownTime\":2}");
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.idle(1);
        // The text is the content followed by the time left as HH:MM:SS. At zero it is still
        // shown; the next tick removes it and leaves the foreground.
        assertEquals("Left 00:00:01", shown(2));
        Host.idle(1);
        assertEquals("Left 00:00:00", shown(2));
        Host.idle(1);
        assertNull(shown(2));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void countdownAskedAgainBeforeTheServiceConnectsOrAfterAFailedBindIsSkipped() {
        String json = "{\"type\":2,\"title\":\"Focus\",\"content\":\"Left \",\"coolDownTime\":5}";
        // The second request (9 s) arrives before the service connects and is dropped, so the
        // display follows the first: 5 s minus 1 gives 00:00:04.
        Host.countDown(json, json.replace(":5}", ":9}"));
        Host.idle(1);
        assertEquals("Left 00:00:04", shown(2));

        // A fresh start clears the connection. With the service unbindable, two requests leave
        // isBindService false.
        Host.start();
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, TrainTimerService.class));
        Utils.pushCountDownNotification(json);
        Utils.pushCountDownNotification(json);
        assertFalse(Utils.isBindService);
    }

    @Test
    public void countUpGoesOnFromTheUpdatedTime() {
        Host.countDown("{\"type\":3,\"title\":\"Focus\",\"content\":\"Spent \",\"coolDownTime\":3595}");
        Host.idle(6);
        // Type 3 counts up: 3595 + 6 = 3601 s, shown as 01:00:01.
        assertEquals("Spent 01:00:01", shown(3));
        Utils.updateTrainCoolDownTime(100);
        Host.idle(1);
        // After setting 100, one more second gives 101 s, shown as 00:01:41.
        assertEquals("Spent 00:01:41", shown(3));
    }

    /** Focus runs with usage access and the overlay allowed; then the user opens another app. */
    private TrainTimerService leaveForAnotherApp() {
        Host.usageAccess(activity, AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        Utils.setupPopupWindowInfo("Come back to focus", "Back");
        Utils.initPopupWindowDescWord("Well done", "Focus failed");
        NotificationUtil.initHeadsUpNotifyParams("{\"type\":110,\"title\":\"Focus\",\"content\":\"Return within 20 s\"}");
        TrainTimerService service = Host.countDown("{\"type\":2,\"title\":\"Focus\",\"content\":\"Left \",\"coolDownTime\":600}");
        // Pausing and stopping put the app in the background before the other app's foreground
        // event, placed now, is seen on the next tick.
        Host.controller.pause().stop();
        Host.used(activity, "com.other.game", 0, 1);
        Host.idle(1);
        return service;
    }

    @Test
    public void leavingShowsTheOverlayAndFailsAfterTwentySeconds() {
        TrainTimerService service = leaveForAnotherApp();
        View overlay = overlays().get(0);
        assertEquals("Come back to focus", text(overlay, R.id.descText));
        assertEquals("Back", text(overlay, R.id.backBtn));
        // The overlay's countdown starts at 20 s.
        assertEquals("00:00:20", text(overlay, R.id.countDownText));
        assertEquals("Return within 20 s", shown(110));

        Host.idle(5);
        assertEquals("00:00:15", text(overlay, R.id.countDownText));
        // Another 16 s makes 21 in all, past the 20 s allowed.
        Host.idle(16);
        assertEquals("Focus failed", text(overlay, R.id.descText));
        assertTrue(Host.script().contains("window.nativeCallback && window.nativeCallback(\"popupWindowFail\",\"\")"));
        // A failed focus reports -1 as the last train time, and the countdown notification stops
        // changing.
        assertEquals(-1, service.getLastTrainTime());
        String left = shown(2);
        Host.idle(3);
        assertEquals(left, shown(2));
    }

    @Test
    public void overlayButtonReturnsToTheApp() {
        leaveForAnotherApp();
        // The back button starts AppActivity, removes the overlay and cancels the heads-up.
        overlays().get(0).findViewById(R.id.backBtn).performClick();
        Intent back = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(overlays().isEmpty());
        assertNull(shown(110));
    }

    @Test
    public void homeHidesTheOverlay() {
        leaveForAnotherApp();
        // The system-dialogs broadcast with reason homekey, delivered by the idle, hides the
        // overlay and the heads-up without marking the focus as failed.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Host.idle(0);
        assertTrue(overlays().isEmpty());
        assertNull(shown(110));
        assertFalse(Utils.popupWindowAlreadyFail);
    }
}
