package com.muzhiwan.embed.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a third-party pop-up SDK: it shows no pop-up window and logs each call.
 */
public class PopUtils {
    private static final String TAG = "PopUtils";

    public static void xiaozemaliya(Activity activity) {
        Log.d(TAG, "xiaozemaliya(" + activity + ")");
    }

    public static void showWindow(Activity activity) {
        Log.d(TAG, "showWindow(" + activity + ")");
    }

    public static void hideWindow(Activity activity) {
        Log.d(TAG, "hideWindow(" + activity + ")");
    }
}
