/*
 * Keeps a static snapshot of the active status-bar notifications in slot 0 of
 * mCurrentNotifications, so other code can read it without holding the service. The first fill is
 * a message that onCreate posts to a main-looper handler. After that, every posted or removed
 * callback refreshes the snapshot and records that notification. checkContainNotification and
 * getCurrentNotifications read the shared snapshot, and they give false or null until a refresh
 * has succeeded.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NotificationMonitor extends NotificationListenerService {
    private static final String TAG = "NotificationMonitor";
    public static final String ACTION_NLS_CONTROL = "NotificationMonitor";
    private static final int EVENT_UPDATE_CURRENT_NOS = 0;
    /**
     * Set by the posted and removed callbacks after the snapshot refresh. Nothing in this class
     * reads them back.
     */
    public static StatusBarNotification mPostedNotification;
    public static StatusBarNotification mRemovedNotification;
    /**
     * Holds at most one element. Index 0 is the latest array from getActiveNotifications, and each
     * successful refresh replaces it whole.
     */
    public static List<StatusBarNotification[]> mCurrentNotifications = new ArrayList<StatusBarNotification[]>();
    /**
     * Length of the latest snapshot. A failed refresh leaves it unchanged.
     */
    public static int mCurrentNotificationsCounts = 0;


    /**
     * Bound to the main looper, so the refresh requested in onCreate runs later on the main thread
     * rather than inside onCreate.
     */
    private Handler mMonitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_UPDATE_CURRENT_NOS:
                    updateCurrentNotifications();
                    break;
            }
        }
    };


    private static void logNLS(String text) {
        Log.i(TAG, text);
    }

    /**
     * Returns true when the snapshot holds a notification from pkgName posted at most 2000 ms
     * before lastUsedTime. Any exception is logged and gives false.
     */
    public static boolean checkContainNotification(String pkgName, long lastUsedTime) {
        try {
            if (mCurrentNotifications.size() == 0) {
                return false;
            }

            StatusBarNotification[] sbnAll = mCurrentNotifications.get(0);

            long lastUsedTimeDiff = 0;

            for (int i = 0; i < sbnAll.length; i++) {
                StatusBarNotification sbn = sbnAll[i];
                String packName = sbn.getPackageName();

                // Example: a notification posted at 10000 with lastUsedTime 11500 gives 1500,
                // which matches, while lastUsedTime 12500 gives 2500, which does not. A
                // notification posted after lastUsedTime gives a negative difference and also
                // matches.
                lastUsedTimeDiff = (lastUsedTime - sbn.getPostTime());

                if (TextUtils.equals(packName, pkgName) && lastUsedTimeDiff <= 2000) {
                    return true;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "checkContainNotification error: " + e);
        }
        return false;
    }

    /**
     * Returns the shared array itself, or null before the first successful refresh.
     */
    public static StatusBarNotification[] getCurrentNotifications() {
        if (mCurrentNotifications.size() == 0) {
            logNLS("mCurrentNotifications size is ZERO!!");
            return null;
        }
        return mCurrentNotifications.get(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        logNLS("onBind...");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logNLS("onCreate...");

        // Queues the first snapshot fill instead of calling getActiveNotifications directly here.
        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(
                EVENT_UPDATE_CURRENT_NOS));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG, "Notification posted");
        // Re-reads all active notifications rather than adding or removing sbn, so slot 0 mirrors
        // getActiveNotifications after each callback.
        updateCurrentNotifications();
        mPostedNotification = sbn;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, "Notification removed");
        updateCurrentNotifications();
        mRemovedNotification = sbn;
    }

    /**
     * If getActiveNotifications throws or returns null (listener not yet connected), the previous
     * snapshot and count are kept. A null placeholder is added once so that set(0) never goes out
     * of range.
     */
    private void updateCurrentNotifications() {
        try {
            StatusBarNotification[] activeNos = getActiveNotifications();
            mCurrentNotificationsCounts = activeNos.length;
            if (mCurrentNotifications.size() == 0) {
                mCurrentNotifications.add(null);
            }
            mCurrentNotifications.set(0, activeNos);
        } catch (Exception e) {
            logNLS("Should not be here!!");
            e.printStackTrace();
        }
    }
}
