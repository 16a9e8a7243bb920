/*
 * Static bridge between the Cocos game script and the Android host, with helpers for the
 * installed-app list and icons, permission checks and settings screens, notifications, vibration,
 * store review and timed background audio. Calls from script run here; results go back through
 * InfoToJs, which queues JsbBridge.sendToScript on the game thread. init must store the activity
 * in appActivity before most methods run, because nearly all of them reach the system through it.
 * The lifecycle hooks keep isInForeground current. pushCountDownNotification binds
 * TrainTimerService into myService, and onDestroy unbinds it and stops audio. initPhoneUsageStats
 * creates phoneState, which the usage-stats helpers delegate to.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.cocos.game.notification.NotificationUtil;
import com.cocos.game.notification.NotifyObject;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.JsbBridge;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * All members are static, so the class holds one set of process-wide state shared by every caller
 * rather than per-instance data.
 */
public class Utils {
    /**
     * Request code passed with the notification permission request; onRequestPermissionsResult
     * matches it to report the outcome to script.
     */
    public static final int REQUEST_ANDROID_13_NOTIFICATION_CODE = 101;
    /**
     * Request code for the share chooser started by nativeShare; onActivityResult matches it to
     * report a successful share.
     */
    private static final int REQUEST_SHARE_CODE = 100;
    private static final String TAG = "Utils";
    /**
     * Name of the private preferences file that holds the "destroyTime" entry written by
     * saveOnDestroyLocal and read by getOnDestroyLocal.
     */
    public static final String UTIL_PREFERENCE_FILE_KEY = "com.shikudo.focusapp.util_shared_preferences";
    /**
     * Substrings that let a system app back into the app list. getPKList normally drops system
     * apps, but keeps one whose package name contains any entry here. Entries that also appear in
     * specialBlackList are still dropped later.
     */
    public static final String[] systemBlackList = {"chrome", "youtube", "snapchat", "whatsapp", "instagram", "com.zhiliaoapp.musically", "com.qihoo.magic", "com.miui.securityadd"};
    /**
     * Activity stored by init and used as the Context for system services, intents and UI-thread
     * posting; most methods dereference it without a null check.
     */
    public static AppActivity appActivity = null;
    /**
     * Set true by onStart, onResume and onRestart, false by onStop; onPause sets it to the inverse
     * of isScreenOn, so a pause with the screen off leaves it true.
     */
    private static boolean isInForeground = false;
    /**
     * Filled in asynchronously by the ServiceConnection in pushCountDownNotification and cleared
     * on disconnect; callers test for null because it is empty until the bind completes.
     */
    public static TrainTimerService myService;
    /**
     * Created once by the first pushCountDownNotification call; its non-null value marks that a
     * bind was attempted, and onDestroy uses it to unbind.
     */
    private static ServiceConnection conn;
    public static boolean isGameOnHide = false; // true切到后台

    // -------------------------------------------------- app ID ---------------------------------------------------
    public static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * In-memory cache for getUUID, so the preferences file is read at most once per process once a
     * value is found or generated.
     */
    public static String uniqueID = null;

    /**
     * Packages excluded from the app list whenever their name contains an entry, matched by
     * substring whether or not they are system apps.
     */
    private static String[] specialBlackList = {"com.qihoo.magic","com.miui.securityadd","com.sec.android.gallery3d"};

    /**
     * Reassigned from getSharedPreferences on every save or read of the destroy time rather than
     * kept from an earlier call.
     */
    private static SharedPreferences mUtilSharedPreferences;

    /**
     * Current edition, set by setEnvConfig; its default of 1 equals EDITION_PURE.
     */
    public static int appEdition = 1;
    public static final int EDITION_PURE = 1;
    public static final int EDITION_FOCUS = 2;
    public static final int EDITION_STEP = 3;

    // 提醒的文本数据
    public static String popupWindowDesc, popupWindowBtnDesc;
    /**
     * Words set by initPopupWindowDescWord; they start as empty strings rather than null.
     */
    public static String popupWindowSuccessWord = "", popupWindowFailWord = "";
    public static final int ANDROID_VERSION_POPUP_WINDOW = 29;
    /**
     * Millisecond time the popup alarm was raised; 0 means no alarm is pending, and
     * checkPopupWindowAlarmSuccess treats that as success.
     */
    public static long popupWindowTimeStamp;
    /**
     * Window in whole seconds after popupWindowTimeStamp within which checkPopupWindowAlarmSuccess
     * still reports success.
     */
    public static final int PopupWindowLimitSeconds = 20;
    public static boolean popupWindowAlreadyFail; // popupWindowAlarm之后，Focus也fail了


    public static String logFilePath = "";

    /**
     * Posts the message to the game thread and delivers it with JsbBridge.sendToScript under the
     * given id. Callers on any thread can use it because the work is queued. A failure in sending
     * is logged, not thrown back to the caller.
     */
    public static void InfoToJs(final String id, final String msg) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "InfoToJs method: " + id + ", value: " + msg);
                    JsbBridge.sendToScript(id, msg);
                } catch (Exception e) {
                    Log.d(TAG, "InfoToJs method failed" + e);
                }
            }
        });
    }

    /**
     * Alternative delivery that evaluates a script statement on the game thread. The
     * "window.nativeCallback &&" guard makes the call a no-op when script has not defined that
     * function.
     */
    public static void InfoToJs_evalString(final String id, final String msg) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "InfoToJs method: " + id  + ", value: " + msg);
                // id goes into a double-quoted script string unchanged; only msg passes through
                // escapeEcmaScript. An id holding a quote or a backslash would break the evaluated statement.
                CocosJavascriptJavaBridge.evalString("window.nativeCallback && window.nativeCallback(\"" + id +"\",\"" + StringEscapeUtils.escapeEcmaScript(msg) +"\")");
            }
        });
    }



    /**
     * Stores the activity for every later call and resets isBindService, so a fresh activity
     * starts with no recorded service bind.
     */
    public static void init(AppActivity activity){
        appActivity = activity;
        isBindService = false;
    }

    /**
     * Runs on the UI thread because window flags and insets must be changed there. It adds
     * translucent-status and force-not-fullscreen flags, and any exception is logged instead of
     * propagating.
     */
    public static void addWindowFlags(){
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    appActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    // From API 30 the insets controller also requests light status-bar appearance
                    // and shows the status bar; older versions get only the window flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowInsetsController windowInsetsController = appActivity.getWindow().getDecorView().getWindowInsetsController();
                        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                        windowInsetsController.show(WindowInsets.Type.statusBars());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "addWindowFlags error: "+e);
                }
            }
        });
    }

    /**
     * Clears the same two flags that addWindowFlags adds, on the UI thread; the insets-controller
     * appearance set on API 30+ is left as it is.
     */
    public static void clearWindowFlags(){
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    appActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                } catch (Exception e) {
                    Log.e(TAG, "clearWindowFlags err: "+e);
                }
            }
        });
    }

    /**
     * Records the edition number; nothing here validates it against the EDITION_ constants.
     */
    public static void setEnvConfig(int edition) {
        appEdition = edition;
    }

    /**
     * Picks a vibration by the argument: 1 plays a fixed pattern, 2 a 15 ms pulse, and any other
     * value a single pulse of value times 10 ms, so 5 gives 50 ms. A missing vibrator service
     * returns quietly, and other errors are logged.
     */
    public static void startVibrate(int countPerPeriod) {
        try {
            Vibrator vibrator = (Vibrator) Utils.appActivity.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator == null) {
                return;
            }

            switch (countPerPeriod) {
                case 1: {
                    // Pattern entries alternate off and on durations in milliseconds starting with
                    // a delay: wait 200, buzz 1000, pause 1000, buzz 1000. The -1 repeat index
                    // plays it once. From Lollipop it is tagged as alarm usage.
                    long[] pattern = {200, 1000, 1000, 1000};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        vibrator.vibrate(pattern,-1,new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
                    }else{
                        vibrator.vibrate(pattern, -1);
                    }
                    break;
                }
                case 2: {
                    vibrator.vibrate(15);
                    break;
                }
                default: {
                    vibrator.vibrate(countPerPeriod * 10);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startVibrate err = " + e);
        }
    }

    /**
     * 从原生获取手机app列表
     */
    public static void getPKList(final String language) {
        // Runs on a new background thread because scanning every installed package, loading labels
        // and writing icon files is slow. The finished list reaches script through
        // sendPkgInfoList.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Activity activity = Utils.appActivity;
                final PackageManager packageManager = activity.getPackageManager();
                List<PackageInfo> packageInfoList = activity.getPackageManager().getInstalledPackages(0);
                List<String> pkList = new ArrayList<>();

                for (PackageInfo items : packageInfoList) {
                    String itemPkName = items.packageName;

                    //应用列表中 拨号app去除
                    final List<String> dialerPackages = Utils.getPackagesOfDialerApps(activity);
                    // Any app that handles ACTION_DIAL is left out of the list; the dialer query
                    // is repeated for each package in the loop.
                    if (dialerPackages.contains(itemPkName)) {
                        continue;
                    }

                    // A system app stays in the list only if its name contains an entry of
                    // systemBlackList; any other system app is skipped.
                    if (Utils.isSystemApp(itemPkName)) {
                        boolean inBlackList = false;

                        for (String blackItem : systemBlackList) {
                            if (itemPkName.contains(blackItem)) {
                                Log.i("Focus", "in systemBlackList");
                                inBlackList = true;
                            }
                        }

                        if (!inBlackList) {
                            continue;
                        }
                    }

                    // The host app itself is never listed.
                    if (activity.getPackageName().equals(itemPkName)) {
                        continue;
                    }

                    if (checkInSpecialBlackList(itemPkName)) {
                        continue;
                    }

                    // Label in the device's current language, loaded before the icon so the entry
                    // can still be built if saving the icon fails.
                    String label = items.applicationInfo.loadLabel(packageManager).toString();
                    try {
                        // Writes the icon as a PNG into the Cocos writable path; a failure is
                        // logged and the package is still listed, just without a fresh icon file.
                        saveInternalStorage(itemPkName, appActivity.getPackageManager().getApplicationIcon(itemPkName));
                    } catch (Exception e) {
                        Log.d("Focus", "getPKList icon error = " + e);
                    }
                    // Each entry has the form "label:package"; for example
                    // "Maps:com.example.maps".
                    pkList.add(label + ":" + itemPkName);
                }

                // Sorts the entries in place with a Collator for the requested language, then
                // joins them with ";" into one string.
                List<String> sortPkList = sortStrList(pkList, getLocaleByLanguage(language));
                String pkListStr = StringUtils.join(sortPkList.toArray(), ";");
                sendPkgInfoList(pkListStr);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Logs the joined list and hands it to script under the "AppListLoadSuccess" id.
     */
    private static void sendPkgInfoList(String pkListStr) {
        Log.d("Focus", "getPKList pkList = " + pkListStr);
        InfoToJs("AppListLoadSuccess", pkListStr);
    }

    /**
     * Saves one app's icon under the same file naming used by getPKList; a missing package or draw
     * failure is only logged.
     */
    public static void getAppIconByPackageName(String packagename) {
        try {
            Drawable icon = appActivity.getPackageManager().getApplicationIcon(packagename);
            saveInternalStorage(packagename, icon);
        } catch (Exception e) {
            Log.e("Focus", "getIcon error = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Substring match, so "com.miui.securityadd.extra" would also count as listed.
     */
    private static boolean checkInSpecialBlackList(String itemPkName) {
        for (String blackItem : specialBlackList) {
            if (itemPkName.contains(blackItem)) {
                Log.i("Focus", "in specialBlackList");
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否系统app
     *
     * @return true表示系统app
     */
    public static boolean isSystemApp(final String packageName) {
        boolean isSystemApp;
        PackageInfo pInfo = null;
        // A package that cannot be looked up leaves pInfo null and counts as not a system app.
        try {
            pInfo = appActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            Log.w("Utils",e.getMessage(),e);
        }
        if (pInfo != null) {
            isSystemApp = ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) || ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1);
        } else {
            isSystemApp = false;
        }

        // System apps whose name contains "browser", "camera" or "com.android.vending" are
        // reported as non-system, so getPKList can list them.
        if (isSystemApp && (packageName.contains("browser") || packageName.contains("camera") || packageName.contains("com.android.vending"))) {
            isSystemApp = false;
        }

        return isSystemApp;
    }

    /**
     * True when the package manager knows the package; the NameNotFoundException for an unknown
     * one is printed and turned into false.
     */
    public static boolean checkAppExist(String packageName) {
        try {
            Utils.appActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void launchApp(String packageName) {
        PackageManager packageManager = appActivity.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // Null for a package without a launch activity; nothing is started then.
        if (launchIntent != null) {
            appActivity.startActivity(launchIntent);
        }
    }

    /**
     * Starts the app's launch activity with the text placed in the "params" extra; any failure to
     * find or start it is logged only.
     */
    public static void launchAppWithParams(String packageName, String params) {
        Log.d("Focus", "launchAppWithParams appPackageName: " + packageName + ", params: " + params);
        try {
            Intent launchIntent = appActivity.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.putExtra("params", params);
            appActivity.startActivity(launchIntent);
        } catch (Exception e) {
            Log.e("Focus", "launchAppWithParams err: " + e);
        }
    }


    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap. A drawable with no
     * intrinsic size reports -1, and Bitmap.createBitmap then throws for the non-positive
     * dimension.
     */
    @NonNull
    public static Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        Bitmap bRet = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bRet);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bRet;
    }

    /**
     * Posts to the UI thread and replaces the primary clip with a plain-text clip holding msg.
     */
    public static void copyTextToClipboard(final String msg) {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) appActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("simple copy", msg);
                clipboardManager.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * Uses Settings.Secure.ANDROID_ID. If that is null, empty or made only of '0' characters, it
     * falls back to the app-generated UUID from getUUID. Without an activity it returns "" rather
     * than throwing.
     */
    public static String getDeviceId() {
        if (Utils.appActivity == null) return "";
        String deviceId = Settings.Secure.getString(Utils.appActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty() || checkStrIsAllZero(deviceId)) {
            deviceId = getUUID(Utils.appActivity);
        }
        return deviceId;
    }

    /**
     * Returns true only when every character is '0'; for example "000" gives true and "0a0" false.
     */
    public static boolean checkStrIsAllZero(String str){
        int len = str.length();
        for (int index = 0; index < len; index++) {
            if (str.charAt(index) != '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports a display cutout only from API 28 and only once the decor view has root insets;
     * before attachment, or on older versions, the result is false.
     */
    public static boolean hasNotch() {
        boolean ret = false;
        View decorView = appActivity.getWindow().getDecorView();
        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    ret = windowInsets.getDisplayCutout() != null;
                }
            }
        }
        return ret;
    }

    /**
     * Requests a Play in-app review. On success it launches the review flow and only logs its
     * outcome. When the request fails and onlyInner is false, it falls back to openMarket.
     */
    public static void requestReview(boolean isChinaVersion, boolean onlyInner) {
        Log.d(TAG, "request review isChinaVersion: " + isChinaVersion + ", onlyInner: " + onlyInner);
        ReviewManager manager = ReviewManagerFactory.create(appActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(appActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Log.d(TAG, "request review flow finished: " + task2.isSuccessful());
                });
            } else {
                // With onlyInner true a failed review request ends here without opening any store
                // page.
                if (!onlyInner) {
                    Log.d(TAG, "request review requestReviewFlow: " + task.getException());
                    openMarket(isChinaVersion);
                }
            }
        });
    }

    private static void openMarket(boolean isChinaVersion) {
        String packageName = isChinaVersion ? "com.taptap" : "com.android.vending";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appActivity.getPackageName()));
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(appActivity.getPackageManager()) != null) {
            appActivity.startActivity(intent);
        } else {
            if (!isChinaVersion) {      // TapTap 跳转不了
                Log.d(TAG, "start browser to google play");
                openUrl("https://play.google.com/store/apps/details?id=" + appActivity.getPackageName());
            }
        }
    }

    /**
     * Shows another app's Play Store page. The web URL is used in a custom tab when the Play Store
     * app is missing, cannot resolve the intent or fails to start; nothing happens when
     * appActivity is null after the existence check.
     */
    public static void openMarketApp(String pkgName) {
        Log.d(TAG, "openGooglePlayApp pkgName: " + pkgName);
        String url = "https://play.google.com/store/apps/details?id=" + pkgName;
        if (!checkAppExist("com.android.vending")) {
            Log.e(TAG, "openGooglePlayApp marketApp not exist");
            openUrl(url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setPackage("com.android.vending");
        if (Utils.appActivity != null) {
            if (intent.resolveActivity(Utils.appActivity.getPackageManager()) != null) {
                try {
                    Utils.appActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "openGooglePlayApp err: " + e);
                    openUrl(url);
                }
            } else {
                Log.e(TAG, "openGooglePlayApp packageManager null");
                openUrl(url);
            }
        }
    }


    /**
     * Returns the version code as text, using the int versionCode before API 28 and
     * getLongVersionCode from then on; any lookup failure yields "".
     */
    public static String getAppVersionCode(){
        String versionCode = "";
        try {
            Context ctx = appActivity.getApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? info.versionCode : info.getLongVersionCode();
            Log.d(TAG, "getAppVersionCode: " + code);
            versionCode = Long.toString(code);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the manifest version name; a lookup failure yields "".
     */
    public static String getAppVersionName(){
        String versionName = "";
        try {
            Context ctx = appActivity.getApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
            Log.d(TAG, "getAppVersionName: " + versionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionName;
    }

    /**
     * Opens the URL in a Custom Tab with default styling; the library falls back to a browser when
     * no Custom Tabs provider is present.
     */
    public static void openUrl(String url) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.launchUrl(appActivity, Uri.parse(url));
    }

    public static String getMobileType() {
        return Build.MANUFACTURER;
    }

    public static String getMachineName() {
        return Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the flag kept by the lifecycle hooks below and onPause.
     */
    public static boolean checkIsInForeGround () {
        Log.d(TAG, "checkIsInForeGround = " + isInForeground);
        return isInForeground;
    }

    /**
     * Lifecycle hooks from the activity: start, resume and restart mark the app as in the
     * foreground.
     */
    public static void onStart() {
        isInForeground = true;
    }

    public static void onResume() {
        isInForeground = true;
    }

    // 开始锁屏状态
    public static boolean isScreenLock = false;
    public static long lockTimeStamp = 0L;

    /**
     * Notifies script first, then decides whether the pause means leaving the app. With the screen
     * still on it counts as leaving. When usage-stats permission is granted and the bound service
     * has a training time above 0, the service starts its usage-stats query timer.
     */
    public static void onPause() {
        InfoToJs("actionScreenOnPause", "");
        // A pause caused by the screen turning off keeps isInForeground true, so locking the phone
        // is not treated as leaving the app.
        isInForeground = !isScreenOn();
        Log.d(TAG, "onPause isInForeground: " + isInForeground);
        if (!isInForeground) {
            if (Utils.checkUsageStatsPermission()) {
                Log.d(TAG, "onPause haveAuth, myService: " + myService);
                if (myService != null) {
                    Log.d(TAG, "onPause haveAuth, getLastTrainTime: " + myService.getLastTrainTime());
                    if (myService.getLastTrainTime() > 0) {
                        myService.startQueryUsageStatsTimer();
                    }
                }
            }
        }
    }

    /**
     * Stop always marks the app as not in the foreground.
     */
    public static void onStop() {
        isInForeground = false;
    }

    public static void onRestart() {
        isInForeground = true;
    }

    /**
     * 保存最近一次退出app的时间
     *
     */
    public static void saveOnDestroyLocal (String currentTimeStamp) {
        // Stores the given time as text under "destroyTime". The write is asynchronous through
        // apply. It is skipped without an activity, and errors are logged.
        try {
            if (Utils.appActivity != null) {
                // After a failed popup alarm the stored time is replaced by "0", the same value
                // getOnDestroyLocal returns when nothing is stored.
                if(Utils.popupWindowAlreadyFail){
                    currentTimeStamp = "0";
                }

                mUtilSharedPreferences = Utils.appActivity.getSharedPreferences(UTIL_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor mUtilSharedPreferencesEditor = mUtilSharedPreferences.edit();
                mUtilSharedPreferencesEditor.putString("destroyTime", currentTimeStamp);
                mUtilSharedPreferencesEditor.apply();

            }
        } catch(Exception e){
            Log.e("Focus", "saveOnDestroyLocal error e:" + e);
        }
    }

    /**
     * 读取最近一次退出app的时间
     */
    public static String getOnDestroyLocal () {
        // Returns the stored destroy time, or "0" when none has been saved.
        mUtilSharedPreferences = Utils.appActivity.getSharedPreferences(UTIL_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        String destroyTime = mUtilSharedPreferences.getString("destroyTime", "0");
        Log.d("Focus", "getOnDestroyLocal destroyTime:" + destroyTime);
        return destroyTime;
    }

    /**
     * Parses the JSON into a NotifyObject and computes its fire time. It points the tap target at
     * AppActivity with an empty param, then schedules it through NotificationUtil.notifyByAlarm.
     */
    public static void pushNotification(String params){
        NotifyObject notifyObject = JSON.parseObject(params, NotifyObject.class);
        // Fire time is now plus the delay in milliseconds; for example a delaySeconds of 30 fires
        // 30000 ms from now.
        notifyObject.firstTime = System.currentTimeMillis() + notifyObject.delaySeconds * 1000;
        notifyObject.activityClass = AppActivity.class;
        notifyObject.param = "";

        Log.d(TAG, "pushNotification contentDesc = " + notifyObject.content);
        NotificationUtil.notifyByAlarm(Utils.appActivity, notifyObject);
    }
    /**
     * Same preparation as pushNotification, but hands the object to NotificationUtil.initNotify
     * instead of the alarm path.
     */
    public static void pushNotificationImmediately(String params){
        NotifyObject notifyObject = JSON.parseObject(params, NotifyObject.class);
        notifyObject.firstTime = System.currentTimeMillis() + notifyObject.delaySeconds * 1000;
        notifyObject.activityClass = AppActivity.class;
        notifyObject.param = "";

        Log.d(TAG, "pushNormalNotification contentDesc = " + notifyObject.content);
        NotificationUtil.initNotify(Utils.appActivity, notifyObject);
    }

    /**
     * Builds a countdown notification and hands it to TrainTimerService through intent extras. The
     * original content text, cooldown, no-query flag and full object are all passed, while the
     * object's content gets the formatted time appended.
     */
    public static void pushCountDownNotification (String params) {
        Log.d(TAG, "pushCountDownNotification notifyParams = " + params);
        NotifyObject notifyObject = JSON.parseObject(params, NotifyObject.class);
        Log.d(TAG, "pushCountDownNotification obj = "+notifyObject);
        long nowTime =  System.currentTimeMillis();

        String contentDesc = notifyObject.content;
        // For example content "Focus " with a coolDownTime of 90 becomes "Focus 00:01:30".
        notifyObject.content = contentDesc + stringCoolDownTime(notifyObject.coolDownTime.intValue());

        notifyObject.firstTime = nowTime + notifyObject.delaySeconds * 1000;
        notifyObject.activityClass = AppActivity.class;
        notifyObject.param = "";

        Log.d(TAG, "pushCountDownNotification contentDesc = " + contentDesc);

        Intent trainTimerService = new Intent(Utils.appActivity, TrainTimerService.class);
        trainTimerService.putExtra("KEY_TIMER_CD_TIME", notifyObject.coolDownTime);
        trainTimerService.putExtra("KEY_TIMER_NO_QUERY_USAGE", notifyObject.noQueryUsage);
        trainTimerService.putExtra("KEY_TIMER_CONTENT_DESC", contentDesc);
        trainTimerService.putExtra("KEY_TIMER_OBJ", notifyObject);

        // The first call binds the service. myService is filled in later, asynchronously, by
        // onServiceConnected. Later calls reuse the bound service instead of binding again; while
        // it is not connected (bind pending, failed or disconnected) they are skipped.
        if (conn == null) {
            conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected name = " + name);
                    myService = ((TrainTimerService.MyBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected name = " + name);
                    myService = null;
                }
            };
            isBindService = Utils.appActivity.bindService(trainTimerService, conn, Context.BIND_AUTO_CREATE);
        } else if (myService != null) {
            myService.initNotification(trainTimerService);
        }
    }

    /**
     * Splits a second count into hours, minutes and seconds, padding each part below 10 with a
     * leading zero. For example 3725 gives 1 h, 62 min... rather 3725 - 3600 = 125, 2 min, 5 s,
     * giving "01:02:05". Hours of 100 or more print with three digits.
     */
    private static String stringCoolDownTime(long cdTime) {
        int second;
        int min;
        int hour;
        hour = (int) (cdTime / (60 * 60));
        cdTime = cdTime - (hour * (60 * 60));
        min = (int) (cdTime / 60);
        cdTime = cdTime - (min * 60);
        second = (int) cdTime;

        String hourStr = hour < 10 ? "0" + hour : hour + "";
        String minStr = min < 10 ? "0" + min : min + "";
        String secondStr = second < 10 ? "0" + second : second + "";
        return hourStr + ":" + minStr + ":" + secondStr;
    }

    //是否绑定service
    public static boolean isBindService;

    /**
     * Forwards the new cooldown to the bound service; it does nothing until the service is
     * connected.
     */
    public static void updateTrainCoolDownTime (int cdTime) {
        if (myService != null) {
            myService.updateTrainCoolDownTime(cdTime);
        }
    }

    /**
     * Starts the service's query timer only when the service is connected; otherwise the call has
     * no effect.
     */
    public static void startQueryUsageStatsTimer() {
        if (myService != null) {
            myService.startQueryUsageStatsTimer();
        }
    }

    /**
     * Teardown for the activity's destruction. It unbinds the timer service when bound, clears all
     * notifications, stops the focus music and lets NotificationUtil release its own state.
     * Without an activity it does nothing.
     */
    public static void onDestroy() {

        if (Utils.appActivity == null) {
            return;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound. For
        // that reason it is called only after a successful bind, connected yet or not.
        if (conn != null && isBindService) {
            Utils.appActivity.unbindService(conn);
        }

        NotificationUtil.clearAllNotifyMsg(Utils.appActivity);

        stopLoopMusic();
        NotificationUtil.onDestroy();
    }


    /**
     * Collects the packages of every activity that handles the HOME intent, that is, the installed
     * launchers.
     */
    private static List<String> getLauncherPackageNames(Context context) {
        List<String> pks = new ArrayList<String>();
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo item : resolveInfoList) {
            pks.add(item.activityInfo.packageName);
        }
        return pks;
    }

    /**
     * Returns a fixed substring that isHome uses to match the recents screen by package name.
     */
    private static String getRecentPackageNames(Context context) {
        return "systemui";
    }

    /**
     * The screen counts as on when any display reports STATE_ON or STATE_UNKNOWN; all displays
     * off, dozing or similar gives false.
     */
    public static boolean isScreenOn() {
        // 我们这里直接判断android底层的显示状态，来判断手机是否开屏
        DisplayManager displayManager = (DisplayManager) appActivity.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the package is a launcher or its name contains "systemui", so both the home screen
     * and the recents screen count as home.
     */
    public static boolean isHome(String packageName) {
        boolean isLauncher = getLauncherPackageNames(Utils.appActivity).contains(packageName);
        boolean isRecent = packageName.contains(getRecentPackageNames(Utils.appActivity)); // xiaomi: systemui
        Log.d("Focus", "isHome: " + isLauncher);
        Log.d("Focus", "isRecent: " + isRecent);
        return isLauncher || isRecent;
    }

    /**
     * Returns the cached id, or the one stored in its preferences file. If neither exists, it
     * generates a random UUID and saves it with apply, so later runs return the same value.
     */
    public static String getUUID(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }

        return uniqueID;
    }

    /**
     * Shares an image found under the app's files directory, resolved as filesDir + "/" + path,
     * through a chooser. The result comes back to onActivityResult under REQUEST_SHARE_CODE.
     */
    public static void nativeShare(String path) {
        File imagePath = new File(appActivity.getFilesDir() + "/" + path);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // 由文件得到uri
        Uri imageUri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(appActivity, appActivity.getPackageName() + ".fileprovider", imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            // Below API 24 a plain file URI is shared without extra permission flags.
            imageUri = Uri.fromFile(imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        Intent chooserIntent = Intent.createChooser(shareIntent, "");
        appActivity.startActivityForResult(chooserIntent, Utils.REQUEST_SHARE_CODE);
    }

    /**
     * Both notification-permission helpers delegate to NotificationUtil; the request's result
     * arrives in onRequestPermissionsResult.
     */
    public static boolean checkAndroid13NotificationAuth(){
        return NotificationUtil.checkAndroid13NotificationAuth();
    }

    public static void applyAndroid13NotificationAuth(){
        NotificationUtil.requestNotificationPermission();
    }

    /**
     * 有悬浮窗权限返回true，否则false
     *
     */
    public static boolean checkPopupWindowPermission() {
        // Returns whether the app may draw overlays. Below API 23 there is no such permission, so
        // the result is true, and an exception is also treated as granted.
        try {
            boolean hasOverlayPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasOverlayPermission = Settings.canDrawOverlays(appActivity);
            }
            return hasOverlayPermission;
        } catch (Exception e) {
            Log.e("Focus", "checkPopupWindowPermission error: " + e);
            return true;
        }
    }

    /**
     * Opens the system overlay-permission screen for this package on API 23+; below that it does
     * nothing.
     */
    public static void applyPopupWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + appActivity.getPackageName()));
            appActivity.startActivityForResult(intent, 0);
        }
    }

    /**
     * 申请原生权限
     *
     * @param reqCode
     */
    public static void applyUsageStatsPermission(int reqCode){
        // Delegates to phoneState, so initPhoneUsageStats must have run first.
        phoneState.applyPermission(reqCode);
    }

    /**
     * Asks the system to exempt this package from battery optimization on API 23+; if starting
     * that request fails, it falls back to the general battery-optimization settings list.
     */
    public static void applyBatteryOptimizePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + appActivity.getPackageName()));
                appActivity.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(TAG, "applyBatteryOptimizePermission ex " + ex.getMessage());
            applyBatteryOptimizeSetting();
        }
    }

    /**
     * Opens the list of battery-optimization settings on API 23+; errors are only logged.
     */
    public static void applyBatteryOptimizeSetting() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                appActivity.startActivity(intent);
            }
        } catch (Exception err) {
            Log.e("Focus", "applyBatteryOptimizeSetting error: " + err);
        }
    }

    /**
     * True only on API 23+ when the power manager reports the package as ignoring battery
     * optimizations; older versions and errors give false.
     */
    public static boolean checkBatteryOptimizePermission() {
        boolean has = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) appActivity.getSystemService(Context.POWER_SERVICE);
                has = powerManager.isIgnoringBatteryOptimizations(appActivity.getPackageName());
                Log.e(TAG, "checkBatteryOptimizePermission hasIgnored " + has);
            }

        } catch (Exception ex) {
            Log.e(TAG, "checkBatteryOptimizePermission ex " + ex.getMessage());
        }
        return has;
    }

    /**
     * The three query helpers take seconds and pass milliseconds to phoneState; for example 60
     * becomes 60000.
     */
    public static boolean handleQueryUsageStats(int durationSeconds){
        return phoneState.handleQueryUsageStats(1000 * durationSeconds);
    }

    public  static boolean handleQueryUseWhiteList(int durationSeconds){
        return phoneState.handleQueryUseWhiteList(1000 * durationSeconds);
    }

    /**
     * Without phoneState this one reports true rather than querying.
     */
    public  static boolean handleLoginQueryUsageStats(int durationSeconds){
        if (phoneState == null) {
            return true;
        }
        return phoneState.handleLoginQueryUsageStats(1000 * durationSeconds);
    }

    /**
     * Replaces the shared white list with the ";"-separated entries. Arrays.asList gives a
     * fixed-size list, and an empty input yields one empty entry.
     */
    public static void saveNativeWhiteList(String  data){
       PhoneUsageStats.wList = Arrays.asList(data.split(";"));
    }

    /**
     * Plays an asset track so that playback ends exactly needFocusSecond seconds after starting.
     * It starts part-way into the first pass and then replays whole passes. The work runs on the
     * UI thread, and setup failures release the player through stopLoopMusic.
     */
    public static void playLoopMusic (final String musicPath, final int needFocusSecond) {
        Log.d(TAG, "playLoopMusic needFocusSecond = " + needFocusSecond);
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A second call while a player exists is ignored, so only one track plays at a
                    // time.
                    if (focusMediaPlayer == null) {
                        Log.d("Focus", "playLoopMusic path = " + musicPath + ", thread: " + Thread.currentThread().getName());
                        focusMediaPlayer = new MediaPlayer();
                        AssetFileDescriptor assetFD = Utils.appActivity.getAssets().openFd(musicPath);
                        try {
                            focusMediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                        } finally {
                            // MediaPlayer keeps its own reference to the data source, so the asset
                            // descriptor can be closed once setDataSource returns or throws.
                            assetFD.close();
                        }
                        focusMediaPlayer.setLooping(false);
                        focusMediaCurrentTimes = 0;
                        focusMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                Log.d("Focus", "playLoopMusic onPrepared, thread: " + Thread.currentThread().getName());
                                // Duration in whole seconds; getDuration is in milliseconds and
                                // the integer division drops the remainder.
                                int dura = mp.getDuration() / 1000;
                                Log.d("Focus", "playLoopMusic dura = " + dura);
                                // sec
                                float loop = (float)needFocusSecond / (float)dura;
                                Log.d("Focus", "playLoopMusic loop = " + loop);
                                // Number of full replays after the first pass. For example with
                                // needFocusSecond 250 and dura 100: loop is 2.5, ceil gives 3,
                                // loopTimes is 2, and startPosition is 3 * 100 - 250 = 50, so 50 s
                                // plus two 100 s passes make 250 s.
                                int loopTimes = (int)Math.ceil(loop) - 1;
                                Log.d("Focus", "playLoopMusic loopTimes = " + loopTimes);
                                if (loopTimes < 0) {
                                    loopTimes = 0;
                                }
                                // 计算起始播放位置
                                int startPosition = (loopTimes + 1) * dura - needFocusSecond;

                                Log.d("Focus", "playLoopMusic startPosition = " + startPosition);

                                int lastLoop = loopTimes;
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        // Each completion replays from the start until lastLoop
                                        // replays have run, then stops and releases the player.
                                        if (focusMediaCurrentTimes < lastLoop) {
                                            focusMediaCurrentTimes ++;
                                            Log.d("Focus", "playLoopMusic onCompletion count = " + focusMediaCurrentTimes + ", thread: " + Thread.currentThread().getName());
                                            try {
                                                mediaPlayer.seekTo(0);
                                                mediaPlayer.start();
                                            } catch (Exception e) {
                                                Log.e("Focus", "playLoopMusic start error = " + e);
                                            }
                                        } else {
                                            stopLoopMusic();
                                        }
                                    }
                                });
                                // millisecond
                                mp.seekTo( startPosition * 1000);
                                mp.start();
                            }
                        });
                        // Preparation is asynchronous; seeking and starting happen in onPrepared
                        // once the duration is known.
                        focusMediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    Log.e("Focus", "playLoopMusic setDataSource error = " + e);
                    stopLoopMusic();
                }
            }
        });

    }
    /**
     * Safe to call when nothing is playing, since it does nothing when the player field is null.
     */
    public static void stopLoopMusic () {
        Log.d("Focus", "stopLoopMusic focusMediaPlayer : " + focusMediaPlayer);
        if (focusMediaPlayer != null) {
            try {
                // stop, reset and release run in this order, and then the field is cleared. stop
                // throws on a player that never started (its source failed); it is still released
                // and cleared, so playLoopMusic can create a new one.
                focusMediaPlayer.stop();
                focusMediaPlayer.reset();
            } catch (Exception e) {
                Log.e(TAG, "stopLoopMusic error: " + e);
            }
            focusMediaPlayer.release();
            focusMediaPlayer = null;
        }
    }

    /**
     * Current focus-music player; null means none, which lets playLoopMusic create a new one.
     */
    private static MediaPlayer focusMediaPlayer = null;
    /**
     * Replays done so far for the current track, reset to 0 when a new player is created.
     */
    private static int focusMediaCurrentTimes = 0;

    /**
     * Sorts the given list in place and returns the same list.
     */
    private static List<String> sortStrList(List<String> list, Locale locale){
        Collections.sort(list, Collator.getInstance(locale));
        return list;
    }

    /**
     * Maps the script's language code to a Locale for collation. Codes are matched exactly, so
     * "zh-tw" must be lower case, and any other code falls back to English.
     */
    private static Locale getLocaleByLanguage(String language){
        switch (language){
            case "en":
                return Locale.ENGLISH;
            case "zh":
                return Locale.SIMPLIFIED_CHINESE;
            case "zh-tw":
                return Locale.TRADITIONAL_CHINESE;
            case "de":
                return Locale.GERMAN;
            case "it":
                return Locale.ITALIAN;
            case "fr":
                return Locale.FRENCH;
            case "ko":
                return Locale.KOREAN;
            case "ja":
                return Locale.JAPAN;
        }
        return Locale.ENGLISH;
    }

    /**
     * Lists the package of each activity that handles ACTION_DIAL, including duplicates when one
     * package has several.
     */
    public static List<String> getPackagesOfDialerApps(Context context) {
        List<String> packages = new ArrayList<>();
        Intent dialerIntent = new Intent();
        dialerIntent.setAction(Intent.ACTION_DIAL);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(dialerIntent, 0);
        for (ResolveInfo info : resolveInfos) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            packages.add(packageName);
        }
        return packages;
    }

    /**
     * From Lollipop, returns the package with the latest last-used time among daily usage stats in
     * the last second. It returns "" when there are none and null when the service is unavailable;
     * older versions read the top running task.
     */
    public static String getTopApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (mUsageStatsManager != null) {
                long time = System.currentTimeMillis();
                // The one-second window asks for stats touched just now; without usage-access
                // permission the list comes back empty and the result is "".
                List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000, time);
                Log.d("Focus", "getTopApp app packagename: " + stats.size());
                String pkgName = "";
                // Find the most recently used app
                int recentIndex = 0;
                if (!stats.isEmpty()) {
                    for (int i = 0; i < stats.size(); i++) {
                        if (stats.get(i).getLastTimeUsed() > stats.get(recentIndex).getLastTimeUsed()) {
                            recentIndex = i;
                        }
                    }
                    pkgName = stats.get(recentIndex).getPackageName();
                }
                Log.d("Focus", "getTopApp app packagename: " + pkgName);
                return pkgName;
            }
            return null;
        }
        else {
            // Before Lollipop, getRunningTasks(1) returns the foreground task first, and its top
            // activity gives the package.
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1) ;
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0) ;
            return runningTaskInfo.topActivity.getPackageName();
        }
    }

    /**
     * Success when no alarm is pending or when the current time is within PopupWindowLimitSeconds
     * of popupWindowTimeStamp.
     */
    public static boolean checkPopupWindowAlarmSuccess () {
        Log.d("Focus", "checkPopupWindowAlarmSuccess popupWindowTime = " + popupWindowTimeStamp);
        if (popupWindowTimeStamp == 0) {
            // 没有召唤通讯
            return true;
        }

        long deltaTime = System.currentTimeMillis() - popupWindowTimeStamp;
        // The elapsed time is truncated to whole seconds, so 20999 ms gives 20 and passes, while
        // 21000 ms gives 21 and fails.
        boolean result = deltaTime / 1000 <= PopupWindowLimitSeconds;
        Log.d("Focus", "checkPopupWindowAlarmSuccess result = " + result);
        return result;
    }

    /**
     * Clearing the timestamp makes later checks report success until a new alarm time is stored.
     */
    public static void resetPopupWindowTime (){
        popupWindowTimeStamp = 0;
    }

    /**
     * Stores the popup text and button text for later use by other classes.
     */
    public static void setupPopupWindowInfo(final String desc, final String btnDesc){
        Utils.popupWindowDesc = desc;
        Utils.popupWindowBtnDesc = btnDesc;
    }


    /**
     * 打开各厂商的自启动/后台运行设置页
     */
    public static void allowInBackground() {
        // Chooses a manufacturer's auto-start screen by exact, case-sensitive comparison with
        // Build.MANUFACTURER. Unknown manufacturers get the app details page, and any failure to
        // start the screen is swallowed.
        Intent intent = new Intent();
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("Focus", "******************MANUFACTURER："+Utils.getMobileType());
            ComponentName cn = null;

            if (Utils.getMobileType().equals("Xiaomi")) {
                cn = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (Utils.getMobileType().equals("Letv")) {
                intent.setAction("com.letv.android.permissionautoboot");
            } else if (Utils.getMobileType().equals("samsung")) {
                cn = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            } else if (Utils.getMobileType().equals("HUAWEI")) {
                cn = getHuaWeiComponentName();
            } else if (Utils.getMobileType().equals("vivo")) {
                cn = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (Utils.getMobileType().equals("Meizu")) {
                cn = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            } else if (Utils.getMobileType().equals("OPPO")) {
                cn = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (Utils.getMobileType().equals("ulong")) {
                cn = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {
                // app 详情页
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", Utils.appActivity.getPackageName(), null);
                intent.setData(uri);
            }
            // Branches that set only an action leave cn null, and setComponent(null) keeps the
            // intent resolved by its action.
            intent.setComponent(cn);
            Utils.appActivity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Picks the Huawei settings component by API level; below Lollipop it returns null, so
     * allowInBackground then starts an intent with neither component nor action.
     */
    private static ComponentName getHuaWeiComponentName() {
        // 华为 目前接口
        Log.i("Focus", "allowInBackground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ComponentName.unflattenFromString("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ComponentName.unflattenFromString("com.huawei.systemmanager/com.huawei.permissionmanager.ui.MainActivity");
        }
        return null;
    }

    /**
     * Saves the icon as "<package with dots replaced by underscores>.png" in the Cocos writable
     * path. For example "com.foo.bar" becomes "com_foo_bar.png". Errors are logged and not thrown.
     */
    private static void saveInternalStorage(String imgName, Drawable drawable) {
        String modifyName = imgName.replace(".", "_");
        try {
            File path = new File(CocosHelper.getWritablePath() + "/" + modifyName + ".png");
            // createNewFile does nothing when the file exists; the stream below then overwrites it
            // with the new image.
            path.createNewFile();

            // Made before the stream is opened, so a drawable that gives no bitmap leaves no
            // stream open.
            Bitmap bitmap = getBitmapFromDrawable(drawable);

            FileOutputStream out = new FileOutputStream(path);

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.e("Focus", "saveInternalStorage error = " + e);
        }
    }

    /**
     * Reports only the notification request to script; results for other request codes are logged
     * and ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult :" + requestCode + ";" + Arrays.toString(permissions) + ";" + Arrays.toString(grantResults));
        switch (requestCode) {
            case Utils.REQUEST_ANDROID_13_NOTIFICATION_CODE: {
                // Only the first result is sent, as text: "0" means granted (PERMISSION_GRANTED)
                // and "-1" means denied. An interrupted request has no results and counts as denied.
                InfoToJs("android13NotificationAuth", (grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED) + "");
                break;
            }
        }
    }

    /**
     * Reports a completed share to script. For any other code on API 23+, when it matches
     * phoneState's request code and usage access is still not granted, it sends the denied
     * permission name to script.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult : " + requestCode + ";" + resultCode + ";" + data);
        switch (requestCode) {
            case Utils.REQUEST_SHARE_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // 成功
                    InfoToJs("nativeShareSuccess", "");
                }
                break;
            }
            default: {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (phoneState != null && phoneState.getRequestCode() == requestCode) {
                        if (!phoneState.checkForPermission()) {
                            // 未允许
                            InfoToJs("onRequestPermissionsDenied", Manifest.permission.PACKAGE_USAGE_STATS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Usage-stats helper created by initPhoneUsageStats; several methods check it for null and
     * others call it directly.
     */
    public static PhoneUsageStats phoneState;

    /**
     * True when this package is among the enabled notification listeners.
     */
    public static boolean checkNotificationUsePermission() {
        Set<String> set = NotificationManagerCompat.getEnabledListenerPackages(appActivity);
        return set.contains(appActivity.getPackageName());
    }

    /**
     * Opens the notification-listener settings screen, using the action string directly below API
     * 22; failures are printed only.
     */
    public static void applyNotificationUsePermission() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent= new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            } else {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            }
            Utils.appActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when phoneState has not been created yet.
     */
    public static boolean checkUsageStatsPermission() {
        if (phoneState == null) {
            return false;
        }
        return phoneState.checkForPermission();
    }

    /**
     * Reads the system 12/24-hour setting. It returns true for "24", false for any other stored
     * value, and true when the setting is unset or there is no activity.
     */
    public static boolean is24HourFormat () {
        if (Utils.appActivity == null) {
            return true;
        }
        String strTimeFormat = Settings.System.getString(Utils.appActivity.getContentResolver(), Settings.System.TIME_12_24);
        if (strTimeFormat != null) {
            return strTimeFormat.equals("24");
        }
        return true;
    }


    /**
     * Must run after init, since the helper is built with appActivity.
     */
    public static void initPhoneUsageStats(){
        phoneState = new PhoneUsageStats(appActivity);
    }

    /**
     * Stores the two texts; the fields start as empty strings until this runs.
     */
    public static void initPopupWindowDescWord (String success, String fail) {
        popupWindowSuccessWord = success;
        popupWindowFailWord = fail;
    }

    /**
     * Checks only whether the battery-optimization query can be called without throwing, not its
     * answer. It returns false below API 23 or on an exception.
     */
    public static boolean checkBatteryPermissionValid (){
        try {
            boolean valid = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 只检查接口能否调用，不关心返回结果
                PowerManager powerManager = (PowerManager) appActivity.getSystemService(Context.POWER_SERVICE);
                powerManager.isIgnoringBatteryOptimizations(appActivity.getPackageName());
                valid = true;
            }
            return valid;
        } catch (Exception ex) {
            Log.e("Focus", "checkBatteryPermissionValid ex " + ex.getMessage());
            return false;
        }
    }
}
