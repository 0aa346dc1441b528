package com.nordanix.plugins.aads.chartboost;

import android.text.TextUtils;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.nordanix.plugins.aads._amiscutils.AndroidUtils;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ChartboostGlu {

	private static final XLogger log =  XLoggerFactory.getXLogger(ChartboostGlu.class);
	private static Chartboost cb = null;
	
	public static void init(final String AppID, final String AppSecret)
	{
		// Only the AppID is logged, which keeps the secret out of the log.
		log.entry(AppID);

		// Returning here leaves cb null, so every later call logs an error and does nothing.
		if (TextUtils.isEmpty(AppID) || TextUtils.isEmpty(AppSecret)) {
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("**********                WARNING                **********");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("ChartboostGlu is disabled, because no AppID/AppSecret were passed in.");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			return;
		}

		try {
			// Blocks until setup finishes on the UI thread, so cb is assigned before init()
			// returns.
			AndroidUtils.runOnUIThreadBlocking(new Runnable() {
				@Override
				public void run() {

					// cb must be set before startSession() below, which returns early while cb is
					// null.
					cb = Chartboost.sharedChartboost();
					cb.onCreate(UnityPlayer.currentActivity, AppID, AppSecret, null);
					cb.onStart(UnityPlayer.currentActivity);
					startSession();

				}
			});
		} catch (ExecutionException e) {
			// The cause is the exception thrown inside run().
			log.error("init() failed", e.getCause());
		} catch (InterruptedException e) {
			log.error("init() was interrupted", e);
		}
	}


	public static void startSession()
	{
		log.entry();
		if (cb == null){
			log.error("ChartboostGlu.startSession() called before init()");
			return;
		}

		cb.startSession();
	}

	public static void sendEvent(final String eventID)
	{
		log.entry(eventID);
		if (cb == null){
			log.error("ChartboostGlu.sendEvent called before init()");
			return;
		}

		// Tracking goes through the shared analytics instance. The cb check only ensures init()
		// has run.
		CBAnalytics.sharedAnalytics().trackEvent(eventID);
	}

	public static void show(final String placement)
	{
		log.entry(placement);
		if (cb == null){
			log.error("ChartboostGlu.show called before init()");
			return;
		}

		cb.showInterstitial(placement);
	}

	public static void onDestroy()
	{
		log.entry();
		if (cb == null){
			log.error("ChartboostGlu.onDestroy() called before init()");
			return;
		}

		cb.onDestroy(UnityPlayer.currentActivity);
	}

	public static boolean onBackPressed()
	{
		// Returns false while init() has not run or was skipped.
		return cb != null && cb.onBackPressed();
	}

}
