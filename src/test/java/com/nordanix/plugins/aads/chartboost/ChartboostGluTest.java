/*
 * Checks that ChartboostGlu ignores every call until it has both an app ID and a secret, then
 * starts a session and passes events, interstitials, back presses and destroy through. Every step
 * is observed in the log.
 */
package com.nordanix.plugins.aads.chartboost;

import static com.nordanix.plugins.HostHelpers.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartboostGluTest {

    /** One test, because ChartboostGlu keeps its session for the life of the game. */
    @Test
    public void offWithoutIdOrSecretThenInitStartsASessionThatCallsReach() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // An empty secret leaves the plug-in off, so none of the next three calls may write to the
        // log.
        ChartboostGlu.init("app", "");
        ChartboostGlu.sendEvent("level_up");
        ChartboostGlu.show("menu");
        assertFalse(ChartboostGlu.onBackPressed());
        assertFalse(logged("onCreate"));
        assertFalse(logged("trackEvent"));
        assertFalse(logged("showInterstitial"));

        ChartboostGlu.init("app", "secret");
        // The log line contains the Activity's toString, so the Activity set above must still be
        // current when init runs.
        assertTrue(logged("onCreate(" + UnityPlayer.currentActivity + ", app)"));
        assertTrue(logged("onStart("));
        assertTrue(logged("startSession() app app, session 1"));

        ChartboostGlu.sendEvent("level_up");
        ChartboostGlu.show("menu");
        ChartboostGlu.onBackPressed();
        ChartboostGlu.onDestroy();
        assertTrue(logged("trackEvent(level_up)"));
        assertTrue(logged("showInterstitial(menu)"));
        assertTrue(logged("onBackPressed() started=true"));
        assertTrue(logged("onDestroy("));
    }
}
