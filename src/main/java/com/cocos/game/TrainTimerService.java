/*
 * Runs as a bound foreground service that keeps a one-second timer in a notification; it counts up
 * for the TRAINING_TIMING_TIPS_ID type and down for every other type. A client binds, gets the
 * instance through MyBinder, and initNotification then starts the foreground notification, the
 * timer and, when usage-stats permission is granted and not turned off, a one-second usage-polling
 * loop. While the app is not in the foreground and the usage check returns false, that loop shows
 * a full-screen overlay with its own countdown on Android Q and later, and brings the app's task
 * back to the front on older versions. The static handlers, runnables and total are shared by all
 * three loops, and total of -1 marks a stopped timer. stopForeService, or the overlay countdown
 * running out, cancels the loops.
 */
package com.cocos.game;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.cocos.game.notification.NotificationUtil;
import com.cocos.game.notification.NotifyObject;
import com.shikudo.focus.civilization.google.R;

import java.util.List;

public class TrainTimerService extends Service {

    private static final String TAG = "TrainTimerService";

    public static final int SCREEN_BROADCAST_ON_RECEIVE = 0;
    /**
     * Content prefix from the last startTrainTimer call, kept so continueToStartTrainTimer can
     * restart the timer with the same text.
     */
    private static String localContentText = "";

    /**
     * Default for currentTimerType until initNotification replaces it with the type of the
     * received NotifyObject.
     */
    public static final int TRAIN_TIMER_NOTIFICATION_ID = 2;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class;
     * handler drives the timer runnable and usageHandler drives the usage poll.
     */
    static Handler handler = new Handler();
    static Handler usageHandler = new Handler();
    private static Runnable runnable;
    public static Runnable usageRunnable;
    /**
     * Timer value in seconds, raised or lowered once per tick; -1 after a stop or an overlay
     * failure, and the overlay display methods also read it.
     */
    private static int total = 0;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder NotificationBuilder;

    // 悬浮窗
    WindowManager mWindowManager;
    /**
     * Built once by initWmParams and reused for every later overlay.
     */
    WindowManager.LayoutParams wmParams;
    /**
     * Root of the inflated overlay; non-null exactly while the view is added to the window
     * manager.
     */
    RelativeLayout mFloatLayout;
    //悬浮窗上的按钮
    Button backBtn;

    TextView popupCdText;
    TextView popupDescText;
    ImageView popupImage;

    /**
     * Set before the overlay-permission check, so the overlay, its countdown and the heads-up
     * notification start at most once until hidePopupWindow clears the flag.
     */
    boolean hadStartPopup = false;
    private static Runnable popupWindowRunnable;
    /**
     * Seconds left on the overlay countdown; once a tick finds it at zero, the failure branch of
     * startPopupWindowCd runs.
     */
    private static int popupWindowCdTime = Utils.PopupWindowLimitSeconds;
    private static Handler popupWindowHandler = new Handler();
    /**
     * Used as the foreground notification id, the PendingIntent request code and the channel id
     * suffix, and it decides whether the timer counts up or down.
     */
    int currentTimerType = TRAIN_TIMER_NOTIFICATION_ID;
    private MyBinder binder = new MyBinder();

    /**
     * Read from the binding intent; while true, startQueryUsageStatsTimer returns at once.
     */
    boolean noQueryUsage = false;
    /**
     * Set by stopForeService and by the overlay failure branch; a running usage runnable checks it
     * and ends both the usage loop and the timer loop.
     */
    boolean needStopQuery = false;

    /**
     * Returns the running service itself, so a client in the same process calls its public methods
     * directly.
     */
    public class MyBinder extends Binder {
        public TrainTimerService getService() {
            return TrainTimerService.this;
        }
    }

    /**
     * Each call with a non-null intent reads the timer setup from that intent's extras before the
     * shared binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        if (intent != null) {
            initNotification(intent);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    //初始化Notification
    public void initNotification(Intent data) {
        Log.d(TAG, "initNotification");
        try {
            // Clears the failure flags left by a previous overlay timeout, so a new session can
            // poll usage again.
            Utils.popupWindowAlreadyFail = false;
            needStopQuery = false;
            int cdTime = data.getIntExtra("KEY_TIMER_CD_TIME", 0);
            String contentDesc = data.getStringExtra("KEY_TIMER_CONTENT_DESC");
            noQueryUsage = data.getBooleanExtra("KEY_TIMER_NO_QUERY_USAGE", false);
            NotifyObject notifyObject = (NotifyObject) data.getSerializableExtra("KEY_TIMER_OBJ");
            // Must come before setUpNotification, which uses currentTimerType for the channel id
            // and the PendingIntent request code.
            notifyObject.alertId = currentTimerType = notifyObject.type;
            // setUpNotification needs this manager on Android O and later to create the channel.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = setUpNotification(notifyObject);
            startForeground(currentTimerType, notification);
            NotificationUtil.initNotify(Utils.appActivity, notifyObject);
            startTrainTimer(notifyObject.alertId, cdTime, contentDesc);
            boolean haveAuth = Utils.checkUsageStatsPermission();
            Log.d(TAG, "haveAuth : " + haveAuth);
            Log.d(TAG, "noQueryUsage : " + noQueryUsage);
            if (haveAuth && !noQueryUsage) {
                Utils.popupWindowTimeStamp = 0;
                // Cancels an overlay countdown left from an earlier session before the new poll
                // starts.
                popupWindowHandler.removeCallbacks(popupWindowRunnable);
                startQueryUsageStatsTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared total, which is -1 after a stop or an overlay failure.
     */
    public int getLastTrainTime() {
        return total;
    }

    /**
     * needStopQuery is set first, so a usage runnable that still runs exits instead of posting
     * itself again. total of -1 makes a later continueToStartTrainTimer clear a count-up
     * notification rather than resume it. Only the foreground state and its notification are
     * dropped here; the service itself keeps running.
     */
    public void stopForeService() {
        try {
            needStopQuery = true;
            handler.removeCallbacks(runnable);
            usageHandler.removeCallbacks(usageRunnable);
            total = -1;
            popupWindowCdTime = 0;
            hidePopupWindow();
            Log.d(TAG, ">>>>stopForeService total: " + total + ", popupWindowCdTime: " + popupWindowCdTime);
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The running runnable reads the new value on its next tick; no new runnable is posted.
     */
    public void updateTrainCoolDownTime(int time) {
        Log.d(TAG, ">>>>updateTrainCoolDownTime total = " + total);
        total = time;
    }

    /**
     * The runnable posts itself again at each whole second, but only while the screen is on. With
     * the screen off the chain ends and has to be restarted, for example by
     * continueToStartTrainTimer with the elapsed seconds.
     */
    public void startTrainTimer(final int type, final int time, final String contentText) {
        total = time;
        localContentText = contentText;
        Log.e(TAG, ">>>>startPopupWindowCd total: " + total + ",type: " + type);
        try {
            // removeCallbacks matches by instance, so the old runnable must be removed before the
            // field is replaced, or both chains would keep ticking.
            handler.removeCallbacks(runnable);
            NotificationUtil.initCdNotification(type, contentText);
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The count-up branch has no end condition; it stops only when its callbacks
                    // are removed or the screen is off.
                    if (type == NotificationUtil.TRAINING_TIMING_TIPS_ID) {
                        total++;
                        NotificationUtil.updateNotification(type, contentText + stringCoolDownTime(total));
                        if (Utils.isScreenOn()) {
                            handler.postAtTime(runnable, getTimerPostAtNextTime());
                        }
                    } else {
                        // The countdown goes on while total is positive and NotificationUtil still
                        // holds an entry for the type. Starting from 2, the ticks show 00:00:01
                        // and then 00:00:00, and the third tick clears the notification.
                        if (total > 0 && NotificationUtil.notifyObjectMap.containsKey(type)) {
                            total--;
                            NotificationUtil.updateNotification(type, contentText + stringCoolDownTime(total));
                            if (Utils.isScreenOn()) {
                                handler.postAtTime(runnable, getTimerPostAtNextTime());
                            }
                        } else {
                            NotificationUtil.clearNotifyMsgById(type);
                        }
                    }
                }
            };
            handler.removeCallbacks(runnable);
            // The first tick lands on the next whole second of uptime, not a full second from now.
            handler.postAtTime(runnable, getTimerPostAtNextTime());
        } catch (Exception e) {
            Log.e(TAG, "startTrainTimer e = " + e);
        }
    }

    /**
     * Each tick with the app out of the foreground calls Utils.handleQueryUsageStats. On a false
     * result, Q and later shows the overlay and polls again, while older versions look for this
     * app's task. On a true result, polling goes on unless the screen is locked and off. A tick
     * that finds the app in the foreground does not post again, so polling ends until it is
     * started again.
     */
    public void startQueryUsageStatsTimer() {
        if (noQueryUsage || needStopQuery) {
            Log.d(TAG, "startQueryUsageStatsTimer noQueryUsage: " + noQueryUsage + ", needStopQuery" + needStopQuery);
            return;
        }
        try {
            usageHandler.removeCallbacks(usageRunnable);
            usageRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "startQueryUsageStatsTimer");
                    if (noQueryUsage || needStopQuery) {
                        Log.d(TAG, "startQueryUsageStatsTimer noQueryUsage: " + noQueryUsage + ", needStopQuery" + needStopQuery);
                        // Stopping here also cancels the timer loop, not only the usage loop.
                        handler.removeCallbacks(runnable);
                        usageHandler.removeCallbacks(usageRunnable);
                    } else {
                        if (!Utils.checkIsInForeGround()) {
                            // Seconds passed to Utils.handleQueryUsageStats: 3600 from Android Q
                            // on, 2 before it.
                            int secondTime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 3600 : 2;
                            if (!Utils.handleQueryUsageStats(secondTime)) {
                                Log.d(TAG, "openOtherApp");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    createFloatView();
                                    // The overlay stays up and polling goes on each second; a
                                    // later foreground tick hides it.
                                    usageHandler.postAtTime(usageRunnable, getTimerPostAtNextTime());
                                } else {
                                    ActivityManager am = (ActivityManager) Utils.appActivity.getSystemService(Context.ACTIVITY_SERVICE);
                                    // get the info from the currently running task
                                    List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
                                    Log.d(TAG, "taskList = " + taskList);
                                    for (ActivityManager.RunningTaskInfo rti : taskList) {
                                        if (rti.topActivity.getPackageName().equals(Utils.appActivity.getPackageName())) {
                                            // Brings the app's task back, tells the script side
                                            // through onReturnFromOtherApp and checks again after
                                            // 2000 ms.
                                            am.moveTaskToFront(rti.id, 0);
                                            Utils.InfoToJs_evalString("onReturnFromOtherApp", "");
                                            usageHandler.postDelayed(usageRunnable, 2000);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG, "AppActivity.isScreenLock = " + Utils.isScreenLock);
                                // Leaving this branch empty ends the polling chain while the
                                // screen is locked and off.
                                if (Utils.isScreenLock && !Utils.isScreenOn()) { // 锁屏, 熄屏都返回false，亮屏解锁才执行usage
                                } else {
                                    Log.d(TAG, "not openOtherApp handler.postDelayed");
                                    usageHandler.postAtTime(usageRunnable, getTimerPostAtNextTime());
                                }
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Hiding the overlay here has no matching repost, so polling stops
                                // once the app is back in front.
                                hidePopupWindow();
                            }
                        }
                    }
                }
            };
            usageHandler.postAtTime(usageRunnable, getTimerPostAtNextTime());
        } catch (Exception e) {
            Log.e(TAG, "startQueryUsageStatsTimer e = " + e);
        }
    }

    /**
     * Resumes the timer after a gap of diffSeconds seconds. With total 120 and diffSeconds 30, a
     * countdown restarts at 90 and a type 3 count-up restarts at 150.
     */
    public void continueToStartTrainTimer(int diffSeconds) {
        Log.d(TAG, ">>>>continueToStartTrainTimer total: " + total + ", diffSeconds: " + diffSeconds);
        // For the count-up type, -1 means stopped, so its notification is cleared instead of
        // resuming from -1 plus the gap. For a countdown, the same -1 with a gap of 5 gives -6,
        // which is clamped to 0, and the first tick then clears the notification.
        if (currentTimerType == NotificationUtil.TRAINING_TIMING_TIPS_ID && total == -1) {
            NotificationUtil.clearNotifyMsgById(NotificationUtil.TRAINING_TIMING_TIPS_ID);
            return;
        }
        int tempTrainCdTime;
        if (currentTimerType == NotificationUtil.TRAINING_TIMING_TIPS_ID) {
            tempTrainCdTime = total + diffSeconds;
        } else {
            tempTrainCdTime = total - diffSeconds;
        }
        // A countdown of 30 after a 45-second gap would give -15, which is clamped to 0.
        if (tempTrainCdTime < 0) {
            tempTrainCdTime = 0;
        }
        startTrainTimer(currentTimerType, tempTrainCdTime, localContentText);
    }

    /**
     * diffSeconds is only logged. Polling restarts only when total is positive, so a stopped timer
     * (-1) or a finished countdown (0) stays unpolled.
     */
    public void continueToQueryUsageStatsTimer(int diffSeconds) {
        Log.d(TAG, ">>>>continueToQueryUsageStatsTimer total: " + total + ", delayMillis: " + diffSeconds);
        int trainCd = getLastTrainTime();
        if (trainCd > 0) {
            startQueryUsageStatsTimer();
        }
    }

    /**
     * Splits whole seconds into zero-padded h:m:s; 3725 gives 1 hour, then 125 seconds gives 2
     * minutes, leaving 5, so "01:02:05". The hour field is not capped, so 360000 gives
     * "100:00:00".
     */
    private static String stringCoolDownTime(long seconds) {
        long second = seconds;
        long hour = second / 3600;
        second = second - hour * 3600;
        long minute = second / 60;
        second = second - minute * 60;
        return (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" + second);
    }

    /**
     * Builds the ongoing, non-cancelable notification that opens AppActivity when tapped. Each of
     * the three API ranges uses its own builder; below JELLY_BEAN no branch matches and null is
     * returned.
     */
    private Notification setUpNotification(NotifyObject obj) {
        Log.d(TAG, "setUpNotification");
        Intent notificationIntent = new Intent(this, AppActivity.class);
        String title = obj.title, subText = obj.subText, contentText = obj.content;
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Using the type as request code keeps separate PendingIntents per type. From Android
            // S a mutability flag must be given, hence FLAG_IMMUTABLE.
            pendingIntent = PendingIntent.getActivity(this, currentTimerType,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, currentTimerType,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification mNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Type 2 gives the channel id "my_channel_02"; each type gets its own channel.
            String CHANNEL_ID = "my_channel_0" + currentTimerType;
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
            String channelNameInfo = obj.channelName;
            // An empty channel name falls back to the channel id.
            if (channelNameInfo.isEmpty()) {
                channelNameInfo = CHANNEL_ID;
            }
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelNameInfo, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setWhen(System.currentTimeMillis());
            if (subText != null && subText.trim().length() > 0) builder.setSubText(subText);
            mNotification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String CHANNEL_ID = "my_channel_0" + currentTimerType;
            // The channel id is passed to the compat builder, but channels only exist from Android
            // O, so it has no effect here.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(title)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis());
            if (subText != null && subText.trim().length() > 0) builder.setSubText(subText);
            mNotification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setWhen(System.currentTimeMillis());
            if (subText != null && subText.trim().length() > 0) builder.setSubText(subText);
            mNotification = builder.build();
        }
        return mNotification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    /**
     * Returns the next whole second of uptime for postAtTime. At uptime 12345, 12345 % 1000 is
     * 345, so the delay is 655 and the result is 13000. Exactly at 13000 the result is 14000, so
     * it never returns the current time.
     */
    private long getTimerPostAtNextTime() {
        long time = SystemClock.uptimeMillis();
        long delayMillis = 1000;
        return (time + (delayMillis - time % 1000));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The handlers are static, so their runnables must be cancelled here or they would keep
        // running after the service is gone.
        stopForeService();
        super.onDestroy();
    }

    /**
     * Uses Utils.checkPopupWindowAlarmSuccess to set the countdown length. When it returns false
     * the countdown starts at 0, and its first tick goes straight to the failure branch. The
     * countdown and heads-up notification start even without overlay permission; only the view
     * itself needs it.
     */
    private void createFloatView() {
        if ((mWindowManager != null && mFloatLayout != null) || hadStartPopup) {
            Log.i(TAG, "already have popupWindow");
            return;
        }
        boolean alarmSuccess = Utils.checkPopupWindowAlarmSuccess();
        if (alarmSuccess) {
            Utils.popupWindowTimeStamp = System.currentTimeMillis();
            Log.i(TAG, "createFloatView popupWindowTimeStamp: " + Utils.popupWindowTimeStamp);
            popupWindowCdTime = Utils.PopupWindowLimitSeconds;
        } else {
            popupWindowCdTime = 0;
        }
        Log.i(TAG, "createFloatView popupWindowCdTime: " + popupWindowCdTime);
        startPopupWindowCd();
        hadStartPopup = true;
        NotificationUtil.notifyHeadsUpUseOtherApp();
        if (Utils.checkPopupWindowPermission()) {
            // initWmParams reads the display from mWindowManager, so the manager must be set
            // first.
            mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Log.i(TAG, "mWindowManager--->" + mWindowManager);
            if (wmParams == null) {
                initWmParams();
            }
            mFloatLayout = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_popupwindow, null);
            mWindowManager.addView(mFloatLayout, wmParams);
            // The receiver is registered only after the view is added, matching hidePopupWindow,
            // which unregisters it only when it removes a view.
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Registered each time an overlay is added; hidePopupWindow unregisters it when the
            // overlay is removed.
            getApplicationContext().registerReceiver(homeListenerReceiver, filter);
            if (mFloatLayout != null) {
                try {
                    backBtn = mFloatLayout.findViewById(R.id.backBtn);
                    backBtn.setText(Utils.popupWindowBtnDesc);
                    String mobileType = Utils.getMobileType();
                    // On the three listed device types the button opens AppActivity and leaves the
                    // overlay up; on all others it also hides the overlay.
                    switch (mobileType.toLowerCase()) {
                        case "oppo":
                        case "vivo":
                        case "xiaomi":
                            try {
                                backBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent activityIntent = new Intent(getApplicationContext(), AppActivity.class);
                                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(activityIntent);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "backBtn click error: " + e);
                            }
                            break;
                        default:
                            //增加手动返回
                            backBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent activityIntent = new Intent(getApplicationContext(), AppActivity.class);
                                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(activityIntent);
                                    hidePopupWindow();
                                }
                            });
                            break;
                    }
                    setPopupDescText(Utils.popupWindowDesc);
                } catch (Exception e) {
                    Log.e(TAG, "FloatLayout findViewById error: " + e);
                }
            }
            // Shows the starting countdown and image at once instead of waiting for the first
            // tick.
            showPopupWindowCdDesc();
            showPopupWindowImage();
        } else {
            Log.i(TAG, "no popupWindow auth");
        }
    }

    /**
     * Can be called with no overlay showing; then only the countdown removal, timestamp reset,
     * heads-up cancel and flag reset take effect. mWindowManager is kept, so createFloatView's
     * guard depends on mFloatLayout being null.
     */
    public void hidePopupWindow() {
        if (popupWindowHandler != null) {
            popupWindowHandler.removeCallbacks(popupWindowRunnable);
        }
        if (Utils.checkPopupWindowAlarmSuccess()) {
            Utils.popupWindowTimeStamp = 0;
        }
        NotificationUtil.cancelHeadsUpUseOtherApp();
        if (mWindowManager != null) {
            if (mFloatLayout != null) {
                mWindowManager.removeView(mFloatLayout);
                mFloatLayout = null;
                getApplicationContext().unregisterReceiver(homeListenerReceiver);
            }
        }
        hadStartPopup = false;
    }

    /**
     * Sizes the overlay to the real display size, which includes the system bars, anchored at the
     * top-left. It uses TYPE_APPLICATION_OVERLAY from Android O on and TYPE_SYSTEM_ALERT before
     * it. FLAG_NOT_FOCUSABLE keeps key input away from the overlay.
     */
    private void initWmParams() {
        wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        //设置背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        //设置区域之外可点击
        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //从Android P开始，刘海屏全面屏的手机，默认是不允许app占用那一块区域，
        // 需设置layoutInDisplayCutoutMode为LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES，才能占用那一块区
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        Point p = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(p);
        Log.d(TAG, "p.y: layout, " + p.y);
        wmParams.width = p.x;
        wmParams.height = p.y;
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Each tick lowers popupWindowCdTime and, while the overlay is attached, refreshes its text
     * and image. With a limit of n seconds, the failure branch runs on tick n+1.
     */
    private void startPopupWindowCd() {
        try {
            popupWindowHandler.removeCallbacks(popupWindowRunnable);
            popupWindowRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "startPopupWindowCd popupWindowTime: " + popupWindowCdTime);
                    if (popupWindowCdTime > 0) {
                        popupWindowCdTime--;
                        if (mFloatLayout != null) {
                            // When the timer has reached 0 and the alarm check passes, the success
                            // text is shown, but the countdown keeps running.
                            if (total == 0) {
                                if (Utils.checkPopupWindowAlarmSuccess()) {
                                    Utils.popupWindowTimeStamp = 0;
                                    NotificationUtil.headsUpNotifyTime = 0;
                                    setPopupDescText(Utils.popupWindowSuccessWord);
                                }
                            }
                            showPopupWindowCdDesc();
                            showPopupWindowImage();
                        }
                        popupWindowHandler.postAtTime(popupWindowRunnable, getTimerPostAtNextTime());
                    } else {
                        // The failure branch runs even with no overlay view, so the script side
                        // still gets popupWindowFail. It stops the timer and usage loops and sets
                        // total to -1.
                        Utils.popupWindowAlreadyFail = true;
                        needStopQuery = true;
                        Utils.InfoToJs_evalString("popupWindowFail", "");
                        handler.removeCallbacks(runnable);
                        usageHandler.removeCallbacks(usageRunnable);
                        total = -1;
                        if (mFloatLayout != null) {
                            setPopupDescText(Utils.popupWindowFailWord);
                        }
                        showPopupWindowImage();
                        popupWindowHandler.removeCallbacks(popupWindowRunnable);
                    }
                }
            };
            popupWindowHandler.removeCallbacks(popupWindowRunnable);
            popupWindowHandler.postAtTime(popupWindowRunnable, getTimerPostAtNextTime());
        } catch (Exception e) {
            Log.e(TAG, "startPopupWindowCd error: " + e);
        }
    }

    /**
     * 监听home事件
     */
    private final BroadcastReceiver homeListenerReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKey = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null) {
                    if (reason.equals(homeKey)) {
                        Log.i(TAG, "home press--->");
                        // Also unregisters this receiver.
                        hidePopupWindow();
                    }
                }
            }
        }
    };

    /**
     * Needs mFloatLayout to be non-null; every caller checks it first. The scrolling movement lets
     * long text scroll inside the view.
     */
    private void setPopupDescText(String desc) {
        popupDescText = mFloatLayout.findViewById(R.id.descText);
        popupDescText.setMovementMethod(ScrollingMovementMethod.getInstance());
        popupDescText.setText(desc);
    }

    /**
     * From 20 seconds up, and always for the count-up type, the overlay's own countdown is shown.
     * Below 20 the remaining timer is shown: a countdown at 15 shows 00:00:15, while one at 25
     * shows popupWindowCdTime.
     */
    private void showPopupWindowCdDesc() {
        if (mFloatLayout == null) return;
        popupCdText = mFloatLayout.findViewById(R.id.countDownText);
        if (total >= 20 || currentTimerType == NotificationUtil.TRAINING_TIMING_TIPS_ID) {
            popupCdText.setText(stringCoolDownTime(popupWindowCdTime));
        } else {
            popupCdText.setText(stringCoolDownTime(total));
        }
    }

    private void showPopupWindowImage() {
        Log.d(TAG, "showPopupWindowImage ");
        if (mFloatLayout == null) return;
        popupImage = mFloatLayout.findViewById(R.id.cloudPic);
        Log.d(TAG, "showPopupWindowImage total: " + total + ", popupWindowCdTime: " + popupWindowCdTime);
        // total of 0 to 20 picks the first drawable; -1 or anything above 20 picks the second. A
        // count-up timer switches to the second drawable after 20 seconds.
        if (total <= 20 && total != -1) {
            popupImage.setImageDrawable(getResources().getDrawable(R.drawable.xunhuanzhong));
        } else {
            popupImage.setImageDrawable(getResources().getDrawable(R.drawable.zanting));
        }
    }

}
