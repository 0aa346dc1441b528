package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flurry ad service's SDK. An ad space has ads only where a test's or a run's own
 * call to giveAds gave it some. A fetch answers later on the main looper; each display uses an ad.
 */
public class FlurryAds {
    private static final String TAG = "FlurryAds";
    private static final Map<String, Integer> ads = new HashMap<>();
    private static FlurryAdListener listener;

    /** For tests and runs only: the ad space gets count more video ads. */
    public static void giveAds(String adSpace, int count) {
        ads.put(adSpace, adCount(adSpace) + count);
    }

    private static int adCount(String adSpace) {
        Integer count = ads.get(adSpace);
        return count == null ? 0 : count;
    }

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        Log.d(TAG, "fetchAd(" + adSpace + ", " + size + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (adCount(adSpace) > 0) {
                    listener.spaceDidReceiveAd(adSpace);
                } else {
                    listener.spaceDidFailToReceiveAd(adSpace);
                }
            }
        });
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        FlurryAdListener current = listener;
        if (adCount(adSpace) == 0 || current == null) {
            Log.w(TAG, "displayAd(" + adSpace + "): no ad");
            return;
        }
        ads.put(adSpace, adCount(adSpace) - 1);
        Log.i(TAG, "Playing video of ad space " + adSpace);
        // Here all three calls reach the listener at once, inside displayAd. In Flurry's SDK the
        // ad is shown on screen, and onAdClosed comes only when the user closes it.
        current.onAdOpened(adSpace);
        current.onVideoCompleted(adSpace);
        current.onAdClosed(adSpace);
    }
}
