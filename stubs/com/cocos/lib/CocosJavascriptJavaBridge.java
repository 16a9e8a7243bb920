// Stand-in for the Cocos engine's script evaluator: no script engine here, so the statement the
// script would run is written to android.util.Log under the tag "CocosJavascriptJavaBridge".
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("CocosJavascriptJavaBridge", script);
    }
}
