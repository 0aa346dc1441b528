package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for part of the Play expansion-file downloader library, which no registry serves.
 */
public class Helpers {
    /** The application's manifest meta-data value for key, or null. */
    public static String GetProperty(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
