// Stand-in for the Cocos engine's script bridge: no script engine here, so what the script would
// receive is written to android.util.Log under the tag "JsbBridge" as "id:message".
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static void sendToScript(String id, String message) {
        Log.i("JsbBridge", id + ":" + message);
    }
}
