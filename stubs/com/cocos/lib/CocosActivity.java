// Stand-in for the Cocos engine's activity: here a plain Activity that AppActivity extends. It
// renders nothing; it only tells CocosHelper which activity is running.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosHelper.activity = this;
    }
}
