/*
 * Gives the store, on each call, the Activity to launch purchase screens from.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

/**
 * Handed in by the game; gives the Activity that purchases start from.
 */
public interface AInAppPurchasePlatformEnvironment {
    Activity getCurrentActivity();
}
