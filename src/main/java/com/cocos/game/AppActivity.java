package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;

/**
 * The app's start: binds Utils to itself and hands its lifecycle and results to Utils.
 */
public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(this);
        Utils.initPhoneUsageStats();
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
