package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AdColony ad service's SDK. It holds no ads until a test's or a run's own call
 * to giveAward gives a zone one; each award is shown through AdColonyVideoAd.
 */
public class AdColony {
    static final String TAG = "AdColony";

    static final Map<String, AdColonyVideoAd.Zone> zones = new HashMap<>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<>();
    static String defaultZone;

    /** args: the app ID, then the zone IDs; the first zone is the default one. */
    public static void configure(Activity activity, String clientOptions, String... args) {
        defaultZone = args.length > 1 ? args[1] : null;
        Log.i(TAG, "configure(" + clientOptions + ", app " + args[0] + ", " + (args.length - 1) + " zones)");
    }

    /** For tests and runs only: the zone offers an award of amount currency, up to playCap plays. */
    public static void giveAward(String zone, String currency, int amount, int playCap) {
        zones.put(zone, new AdColonyVideoAd.Zone(currency, amount, playCap));
    }

    /**
     * pause and resume only log here. AdColony's own SDK uses these calls, made from the
     * activity's onPause and onResume, to pause and resume its work.
     */
    public static void pause() {
        Log.d(TAG, "pause()");
    }

    public static void resume(Activity activity) {
        Log.d(TAG, "resume(" + activity + ")");
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.remove(listener);
    }
}
