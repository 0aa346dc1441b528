package com.muzhiwan.embed;

import android.app.Activity;

/**
 * Stand-in for a third-party pop-up SDK: it has no exit dialog to show, so back is never taken over.
 */
public class ResUtils {
    public static boolean isLastActivity(Activity activity) {
        return false;
    }
}
