package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad service's SDK: no ads are served. It keeps the app's credentials
 * and session state and logs each call that reaches it.
 */
public class Chartboost {
    private static final String TAG = "Chartboost";
    private static Chartboost shared;

    private String appId;
    private boolean started;
    private int sessions;

    public static synchronized Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        this.appId = appId;
        Log.i(TAG, "onCreate(" + activity + ", " + appId + ")");
    }

    public void onStart(Activity activity) {
        started = true;
        Log.i(TAG, "onStart(" + activity + ")");
    }

    public void startSession() {
        sessions++;
        Log.i(TAG, "startSession() app " + appId + ", session " + sessions);
    }

    public void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial(" + location + "): no ad");
    }

    public void onDestroy(Activity activity) {
        started = false;
        Log.i(TAG, "onDestroy(" + activity + ")");
    }

    /** Gives true only when an ad is on screen to close; this stand-in never shows one. */
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed() started=" + started);
        return false;
    }
}
