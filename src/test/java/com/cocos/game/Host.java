/*
 * Resets the Utils and NotificationUtil statics, builds the activity, and plays the system's part
 * around it. That covers binding TrainTimerService, usage stats and events, installed packages,
 * intent resolution, the usage access mode, clock advances, and reading what the script received.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.ComponentName;
import android.os.Looper;

import com.cocos.game.notification.NotificationUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would under Robolectric and plays the host's part where Robolectric
 * only records a call. Static state of the app is cleared first, as a new process would have it.
 */
public final class Host {
    /**
     * The controller of the most recently started activity, so tests can drive its lifecycle.
     */
    public static ActivityController<AppActivity> controller;

    public static AppActivity start() {
        try {
            // conn is private, so it is cleared by reflection. If the field cannot be found, the
            // test stops here rather than running with an old connection.
            Field conn = Utils.class.getDeclaredField("conn");
            conn.setAccessible(true);
            conn.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Static fields keep their values between tests in one Robolectric sandbox, so each is
        // reset.
        Utils.myService = null;
        Utils.isScreenLock = false;
        Utils.lockTimeStamp = 0L;
        Utils.popupWindowTimeStamp = 0;
        Utils.popupWindowAlreadyFail = false;
        NotificationUtil.notifyObjectMap = null;
        NotificationUtil.mNotificationManager = null;
        NotificationUtil.headsUpNotifyTime = 0;
        NotificationUtil.headsUpNotifyObject = null;
        PhoneUsageStats.wList = new ArrayList<>();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    /**
     * Starts a focus timer through Utils.pushCountDownNotification and binds the service it asks
     * for as Android would: the service is created, gets onBind with the app's intent, and its
     * binder reaches the app's connection. Each further json is asked for before it connects.
     */
    public static TrainTimerService countDown(String... json) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly, and bindService for its component is set to hand over
        // the binder from onBind.
        TrainTimerService service = Robolectric.buildService(TrainTimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrainTimerService.class), service.onBind(null));
        for (String each : json) {
            // Each request runs before any connection is delivered.
            Utils.pushCountDownNotification(each);
        }
        // getNextStartedService returns the intent the app started for the service; passing it to
        // onBind gives the service that intent.
        service.onBind(shadowOf(app).getNextStartedService());
        // Runs the posted onServiceConnected, so the binder reaches the app's connection.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The package was last used secondsAgo, with these events in order, one a millisecond. */
    public static void used(Context context, String pkg, int secondsAgo, int... eventTypes) {
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // Timestamp of the last use: now minus secondsAgo × 1000.
        long at = ShadowSystem.currentTimeMillis() - secondsAgo * 1000L;
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(at).setLastTimeUsed(at).build());
        for (int i = 0; i < eventTypes.length; i++) {
            usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                    .setTimeStamp(at - eventTypes.length + i + 1).setEventType(eventTypes[i]).build());
        }
    }

    public static void install(Context context, String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static void resolve(Context context, Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // Queries for an intent equal to this one then return pkg's activity pkg.Main.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static void usageAccess(Context context, int mode) {
        // Sets the usage-stats app op for this uid and package, for example MODE_ALLOWED.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    public static void idle(int seconds) {
        // Moves the clock on and runs every main-looper task due by then; idle(0) runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What the script received, each as "id:message" or as the evaluated statement. */
    public static List<String> script() {
        // Idling first runs posted evaluations, so their log lines exist.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these two bridge tags carry script traffic.
            if (item.tag.equals("JsbBridge") || item.tag.equals("CocosJavascriptJavaBridge")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
