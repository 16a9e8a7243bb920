// Stand-in for the Cocos engine's helper: no game thread here, so runnables are queued on the
// main looper; the writable path is the running activity's files directory.
package com.cocos.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    static Activity activity;

    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String getWritablePath() {
        return activity.getFilesDir().getAbsolutePath();
    }
}
