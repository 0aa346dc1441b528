package com.muzhiwan.embed.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a third-party pop-up SDK: it installs no crash handler and logs the call.
 */
public class SDKUtils {
    public static void setUnCaughtHandler(Activity activity) {
        Log.d("SDKUtils", "setUnCaughtHandler(" + activity + ")");
    }
}
