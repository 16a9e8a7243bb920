/*
 * Hosts the game and ties it to Utils: onCreate binds Utils to this activity, sets up its usage
 * helper and registers a screen receiver. Each lifecycle callback, activity result and permission
 * result then goes to the matching Utils method, after the superclass has handled it. The receiver
 * shares the static fields isScreenLock, lockTimeStamp and myService with Utils. Through them, the
 * running timer service is told how long the screen was off.
 */
package com.cocos.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;

/**
 * The app's start: binds Utils to itself and hands its lifecycle and results to Utils.
 */
public class AppActivity extends CocosActivity {

    /**
     * Screen off stops the timer's tick chain; coming back resumes it with the seconds that
     * passed. lockTimeStamp is cleared once handed on, so screen on and unlock resume only once.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off only records the moment and returns, so the hand-on below never runs with
            // a stamp it has just set.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Utils.isScreenLock = true;
                Utils.lockTimeStamp = System.currentTimeMillis();
                return;
            }
            // Screen on alone leaves isScreenLock true; only unlocking clears it.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Utils.isScreenLock = false;
            }
            // A zero stamp means there is nothing to hand on. With no service, the stamp is kept
            // for a later event.
            if (Utils.lockTimeStamp != 0 && Utils.myService != null) {
                // Whole seconds, truncated: off at 10 000 ms and back at 12 900 ms gives 2.
                int diffSeconds = (int) ((System.currentTimeMillis() - Utils.lockTimeStamp) / 1000);
                Utils.lockTimeStamp = 0L;
                Utils.myService.continueToStartTrainTimer(diffSeconds);
                Utils.myService.continueToQueryUsageStatsTimer(diffSeconds);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(this);
        Utils.initPhoneUsageStats();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(screenReceiver);
        Utils.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Utils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
