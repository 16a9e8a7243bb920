package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.cocos.game.notification.NotificationUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would under Robolectric and plays the host's part where Robolectric
 * only records a call. Static state of the app is cleared first, as a new process would have it.
 */
public final class Host {
    public static ActivityController<AppActivity> controller;

    public static AppActivity start() {
        try {
            Field conn = Utils.class.getDeclaredField("conn");
            conn.setAccessible(true);
            conn.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Utils.myService = null;
        Utils.isScreenLock = false;
        Utils.lockTimeStamp = 0L;
        Utils.popupWindowTimeStamp = 0;
        Utils.popupWindowAlreadyFail = false;
        NotificationUtil.notifyObjectMap = null;
        NotificationUtil.headsUpNotifyTime = 0;
        NotificationUtil.headsUpNotifyObject = null;
        PhoneUsageStats.wList = new ArrayList<>();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    /**
     * Starts a focus timer through Utils.pushCountDownNotification and binds the service it asks
     * for as Android would: the service is created, gets onBind with the app's intent, and its
     * binder reaches the app's connection.
     */
    public static TrainTimerService countDown(String json) {
        Application app = RuntimeEnvironment.getApplication();
        TrainTimerService service = Robolectric.buildService(TrainTimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrainTimerService.class), service.onBind(null));
        Utils.pushCountDownNotification(json);
        service.onBind(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What the script received, each as "id:message" or as the evaluated statement. */
    public static List<String> script() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("JsbBridge") || item.tag.equals("CocosJavascriptJavaBridge")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
