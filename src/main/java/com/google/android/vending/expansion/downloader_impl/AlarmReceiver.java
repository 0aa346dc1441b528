/*
 * Restarts the expansion-file downloader service each time its broadcast arrives, so that a
 * download scheduled for later can resume.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The downloader's alarm: when it fires, GDownloaderService starts again.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, GDownloaderService.class));
	}
}
