package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the Play expansion-file downloader library's service, which no registry serves.
 * Before any download it checks the app's licence with Google Play's licensing server. That server
 * is not here: the check always refuses, so the service logs the refusal and stops, downloading
 * nothing.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public abstract String[] getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!checkLicence(getPublicKey(), getSALT())) {
            Log.w(TAG, "Licence check refused: no expansion file is downloaded");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Stands for the request to Google Play's licensing server, which always refuses here. */
    private boolean checkLicence(String[] publicKeys, byte[] salt) {
        Log.i(TAG, "Licence check with " + publicKeys.length + " public key(s) and a " + salt.length + "-byte salt");
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gets null here, so a client cannot connect. The library's service returns a
        // messenger binder that its download clients use.
        return null;
    }
}
