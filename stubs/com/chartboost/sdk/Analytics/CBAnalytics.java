package com.chartboost.sdk.Analytics;

import android.util.Log;

/**
 * Stand-in for the Chartboost ad service's analytics: it logs each tracked event.
 */
public class CBAnalytics {
    private static CBAnalytics shared;

    public static synchronized CBAnalytics sharedAnalytics() {
        if (shared == null) {
            shared = new CBAnalytics();
        }
        return shared;
    }

    public void trackEvent(String eventIdentifier) {
        Log.i("CBAnalytics", "trackEvent(" + eventIdentifier + ")");
    }
}
