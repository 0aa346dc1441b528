/*
 * Static entry point a Unity game uses to set up rewarded video ads, open the ad screen and
 * receive that screen's reward and close events. init must come first: it stores the game object
 * name that every later callback targets, and every other entry point throws until it has run.
 * initAdColony and initFlurry are each optional and allowed once per init, and they record their
 * settings in static fields. launch copies the active settings into intent extras for
 * VideoAdsActivity, which later calls onAwardCurrency and onCloseVideoAds.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.aads._amiscutils.AndroidUtils;
import com.nordanix.plugins.aads.video.dependencies.Dependencies;
import com.google.common.base.Preconditions;
import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAds {

  private static final XLogger log = XLoggerFactory.getXLogger(VideoAds.class);

  /**
   * Name of the Unity object that receives the HandleVideoAdsReward and HandleVideoAdsClosed
   * messages; set by init.
   */
  private static String gameObject = null;

  /**
   * Zone IDs given to initAdColony; null until then, and launch forwards no zone list while it is
   * null.
   */
  private static String adColonyZones[] = null;

  private static String flurryAdSpace = null;
  private static int flurryRewardAmount;

  /**
   * initialized gates the entry points through assertInitialized; the two provider flags tell
   * launch which providers to enable.
   */
  private static boolean initialized = false;
  private static boolean adColonyInitialized = false;
  private static boolean flurryInitialized = false;

  public static void init(String gameObject) {
    log.entry(gameObject);
    // A second call is only logged, so the first game object name stays in effect until destroy.
    if(initialized) {
      log.warn("Already initialized - ignore");
    } else {
      Preconditions.checkNotNull(gameObject, "gameObject == null");
      VideoAds.gameObject = gameObject;
      // Provider state is reset here rather than in destroy, so after a re-init initAdColony and
      // initFlurry must be called again.
      adColonyZones = null;
      adColonyInitialized = false;
      flurryInitialized = false;
      initialized = true;
    }
  }

  public static void destroy() {
    log.entry();
    if(!initialized) {
      log.debug("Not initialized - ignore");
    } else {
      // Only the flag is cleared; the stored settings remain until the next init.
      initialized = false;
    }
  }

  public static void initAdColony(String appID, final String appVersion, String[] zones) {
    log.entry(appID, appVersion, zones);
    assertInitialized();
    if(adColonyInitialized) {
      RuntimeException e = new IllegalStateException("AdColony already initialized");
      log.throwing(e);
      throw e;
    }
    
    Preconditions.checkNotNull(appID, "appID == null");
    Preconditions.checkNotNull(appVersion, "appVersion == null");
    Preconditions.checkNotNull(zones, "zones == null");

    adColonyZones = zones;

    // AdColony.configure takes the app ID followed by the zone IDs in one array, e.g. app ID "a"
    // and zones {"z1","z2"} give {"a","z1","z2"}.
    final String args[] = new String[zones.length + 1];
    args[0] = appID;
    System.arraycopy(zones, 0, args, 1, zones.length);
    try {
      // configure runs on the UI thread and this call waits for it; adColonyInitialized is set
      // only if configure and pause both return normally.
      AndroidUtils.runOnUIThreadBlocking(new Runnable() {
        @Override
        public void run() {
          AdColony.configure(Dependencies.getUnity().currentActivity(), appVersion, args);
          // AdColony stays paused until VideoAdsActivity resumes it in onResume.
          AdColony.pause();
          adColonyInitialized = true;
        }
      });
    } catch(ExecutionException e) {
      log.error("initAdColony() failed", e.getCause());
    } catch(InterruptedException e) {
      // Just log
      log.error("initAdColony() was interrupted", e);
    }
  }

  public static void initFlurry(String adSpace, int rewardAmount) {
    log.entry(adSpace, rewardAmount);
    assertInitialized();
    if(flurryInitialized) {
      RuntimeException e = new IllegalStateException("Flurry already initialized");
      log.throwing(e);
      throw e;
    }
    
    Preconditions.checkNotNull(adSpace, "adSpace == null");
    // Zero is accepted; only negative amounts are rejected, matching the activity's own check on
    // this extra.
    if(rewardAmount < 0) throw new IllegalArgumentException("rewardAmount < 0");

    flurryAdSpace = adSpace;
    flurryRewardAmount = rewardAmount;
    flurryInitialized = true;
  }

  public static void launch() {
    log.entry();
    
    assertInitialized();

    Context context = Dependencies.getUnity().currentActivity();
    Intent intent = new Intent(context, VideoAdsActivity.class);
    
    // The boolean is always written, while the zone list is added only when present; the activity
    // uses AdColony's default zone when the list is absent.
    intent.putExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ENABLED, adColonyInitialized);
    if(adColonyInitialized && adColonyZones != null) {
      ArrayList<String> zones = new ArrayList<String>(Arrays.asList(adColonyZones));
      intent.putStringArrayListExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ZONES, zones);
    }

    intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_ENABLED, flurryInitialized);
    if(flurryInitialized) {
      intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_AD_SPACE, flurryAdSpace);
      intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_REWARD_AMOUNT, flurryRewardAmount);
    }
    
    context.startActivity(intent);
  }
  
  /**
   * Called by VideoAdsActivity. The message is from|currency|amount with a null currency sent as
   * empty, e.g. ("adcolony", null, 5) gives "adcolony||5"; Locale.ENGLISH keeps the number in
   * ASCII digits.
   */
  static void onAwardCurrency(String from, String currency, int amount) {
    log.entry(from, currency, amount);
    assertInitialized();
    Preconditions.checkNotNull(from, "from == null");
    if(amount < 0) throw new IllegalArgumentException("amount < 0");
    String message = String.format(Locale.ENGLISH, "%s|%s|%d", from,
        currency == null ? "" : currency, amount);
    unitySendMessage(gameObject, "HandleVideoAdsReward", message);
  }
  
  /**
   * Called from the activity's onDestroy, so the game is told about every close, including when
   * the activity finishes early in onCreate.
   */
  static void onCloseVideoAds() {
    log.entry();
    assertInitialized();
    unitySendMessage(gameObject, "HandleVideoAdsClosed", "");
  }

  private static void unitySendMessage(String gameObject, String callback, String message) {
    Dependencies.getUnity().sendMessage(gameObject, callback, message);
  }

  /**
   * Throws IllegalStateException if init has not run or destroy has run since, before any Unity
   * message is sent.
   */
  private static void assertInitialized() {
    if(!initialized) {
      String m = String.format("%s is not initialized", VideoAds.class.getSimpleName());
      RuntimeException e = new IllegalStateException(m);
      log.throwing(e);
      throw e;
    }
  }
}
