package com.google.android.vending.expansion.downloader_impl;

import android.app.Service;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GDownloaderService extends DownloaderService {
	/**
	 * Holds the most recently created instance. It stays null until onCreate runs.
	 */
	public static Service INJECT_SERVICE;
	
	private static final String KEY_APP_PUBLIC_KEY = "APP_PUBLIC_KEY";

	// Fallback licensing public keys, used when the manifest doesn't provide one
	private static final String[] BASE64_PUBLIC_KEY = {
		"YOUR_BASE64_PUBLIC_KEY_1",
		"YOUR_BASE64_PUBLIC_KEY_2",
	};

	// You must use a salt value that is the same on all devices so the hashing is consistent on all devices
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		GDownloaderService.INJECT_SERVICE = this;
	}
	
	@Override
	public String[] getPublicKey() {
		// A non-empty APP_PUBLIC_KEY manifest property takes priority over the built-in array.
		String keyFromAndroidManifest = Helpers.GetProperty(this, KEY_APP_PUBLIC_KEY);

		String [] publicKeys = null;

		if (keyFromAndroidManifest != null && !keyFromAndroidManifest.equals(""))
			publicKeys = new String[] {keyFromAndroidManifest };
		else
			publicKeys = GDownloaderService.BASE64_PUBLIC_KEY;

		return publicKeys;
	}

	@Override
	public byte[] getSALT() {
		// Every call returns the same static array, so changes made by a caller persist across
		// calls.
		return GDownloaderService.SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}
}
