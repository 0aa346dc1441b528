/*
 * Ad screen that offers the player a rewarded video or the Tapjoy offer wall, using the settings
 * VideoAds.launch puts in the intent. onCreate reads which providers are enabled, builds the two
 * buttons, registers the AdColony reward listener and calls prepareNextAd. That method picks the
 * first AdColony zone that still has plays left, otherwise starts a Flurry fetch, otherwise opens
 * the offer wall and finishes. The chosen ad is stored as watchVideoAction and run by the watch
 * button; finished or failed videos call prepareNextAd again. Rewards go to
 * VideoAds.onAwardCurrency, and onDestroy unregisters listeners and reports the close.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.video.dependencies.Dependencies;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;
import com.medio.client.android.eventsdk.EventAPI;
import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAdsActivity extends Activity {

  public static final String ARGUMENT_ADCOLONY_ENABLED = "adcolony_enabled";
  public static final String ARGUMENT_ADCOLONY_ZONES = "adcolony_zones";

  public static final String ARGUMENT_FLURRY_ENABLED = "flurry_enabled";
  public static final String ARGUMENT_FLURRY_AD_SPACE = "flurry_ad_space";
  public static final String ARGUMENT_FLURRY_REWARD_AMOUNT = "flurry_reward_amount";

  /**
   * highlightStart fills %x with the highlight color's RGB in hex, e.g. color 0xFFFF8800 becomes
   * <font color=#ff8800>.
   */
  private static final String HIGHLIGHT_START = "<font color=#%x>";
  private static final String HIGHLIGHT_END = "</font>";

  /**
   * Static copy of the registered AdColony reward listener, so a later instance can remove a
   * listener that an earlier one left registered.
   */
  private static AdColonyV4VCListener staticAdColonyListener;

  private final XLogger log = XLoggerFactory.getXLogger(getClass());

  private boolean adColonyEnabled;
  private boolean flurryEnabled;

  private List<String> adColonyZones;
  private AdColonyV4VCListener adColonyAwardListener;
  private AdColonyVideoListener adColonyVideoFinishedListener;

  private String flurryAdSpace;
  private int flurryRewardAmount;
  private ViewGroup flurryViewGroup;

  /**
   * Set by prepareNextAd to play the chosen ad; null when no video was found.
   */
  private Runnable watchVideoAction;
  private Button watchVideoButton;

  /**
   * Set when a button acts and cleared in onResume, so further taps are ignored until the screen
   * comes back.
   */
  private boolean handlingButtons;

  @Override
  public void onBackPressed(){
    // Asks an external helper by reflection whether this is the last activity; if so, an exit
    // dialog is shown instead of going back. Otherwise default back handling runs through
    // onBackPressedTemp, because reflectively invoking onBackPressed would dispatch to this
    // override again. Any throwable, such as a missing class, is printed and the press has no
    // effect.
    try{
      Class<?> resUtils = Class.forName("com.muzhiwan.embed.ResUtils");
      Method isLastActivity = resUtils.getMethod("isLastActivity", Activity.class);
      Boolean isShowPop = (Boolean)isLastActivity.invoke(null, this);
      if(isShowPop){
        Class<?> dialogUtils = Class.forName("com.muzhiwan.embed.view.DialogUtils");
        Method showExitDialog = dialogUtils.getMethod("showExitDialog", Activity.class);
        showExitDialog.invoke(null, this);
        return;
      }
      Method onBackPressedTemp = this.getClass().getMethod("onBackPressedTemp");
      onBackPressedTemp.setAccessible(true);
      onBackPressedTemp.invoke(this);
      
   
    }catch(Throwable e){
      e.printStackTrace();
    }
 }
  /**
   * Public so getMethod can find it; it only reaches the Activity's default back handling.
   */
  public void onBackPressedTemp(){
    super.onBackPressed();
  }
  @Override
  public Resources getResources(){
     Resources res = null;
    try {
      Method method = this.getClass().getMethod("getBaseContext");
      Context context = (Context) method.invoke(this);
      res= context.getResources(); 
    } catch (Exception e) {
      e.printStackTrace();
      res = super.getResources();
    }
     return res;    
  }
  
  /**
   * Parses the HTML, upper-cases the plain text in the default locale and copies the spans back at
   * the same offsets, so the highlight color survives; the offsets match as long as upper-casing
   * keeps the text length.
   */
  private static Spanned prepareButtonText(String text) {
    Spanned html = Html.fromHtml(text);
    SpannableString ret = new SpannableString(html.toString().toUpperCase(Locale.getDefault()));
    TextUtils.copySpansFrom(html, 0, html.length(), null, ret, 0);
    return ret;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PopUtils.xiaozemaliya(this);
    SDKUtils.setUnCaughtHandler(this);
    // Layout, ids, strings and colors are all looked up by name through resourceID, so they must
    // exist in the host app's package.
    setContentView(resourceID("activity_video_ads", "layout"));

    Intent intent = getIntent();

    adColonyEnabled = intent.getBooleanExtra(ARGUMENT_ADCOLONY_ENABLED, false);
    if(adColonyEnabled) {
      List<String> zones = intent.getStringArrayListExtra(ARGUMENT_ADCOLONY_ZONES);
      // With no zone list, adColonyZones stays null and prepareNextAdColonyAd tries the default
      // zone.
      if(zones != null) adColonyZones = new ArrayList<String>(zones);
    }

    flurryEnabled = intent.getBooleanExtra(ARGUMENT_FLURRY_ENABLED, false);
    if(flurryEnabled) {
      flurryAdSpace = intent.getStringExtra(ARGUMENT_FLURRY_AD_SPACE);
      // A missing ad space or negative reward closes the screen before the UI is built; onDestroy
      // still reports the close to the game.
      if(flurryAdSpace == null) {
        log.error("Flurry ad space is not set");
        finish();
        return;
      }
      // The default of -1 makes an absent extra fail the same check as a negative amount.
      flurryRewardAmount = intent.getIntExtra(ARGUMENT_FLURRY_REWARD_AMOUNT, -1);
      if(flurryRewardAmount < 0) {
        log.error("Invalid reward amount {}", flurryRewardAmount);
        finish();
        return;
      }
      // Container handed to Flurry for both fetching and displaying the ad.
      flurryViewGroup = new FrameLayout(this);
    }

    // initUI must come before prepareNextAd, which writes to watchVideoButton.
    initUI();
    if(adColonyEnabled) initAdColony();
    if(flurryEnabled) initFlurry();
    prepareNextAd();
  }

  @Override
  public void onDestroy() {
    log.entry();
    super.onDestroy();

    if(adColonyEnabled) {
      AdColony.removeV4VCListener(adColonyAwardListener);
      adColonyAwardListener = null;
      // Clearing the static copy tells the next instance there is no listener left to remove.
      staticAdColonyListener = null;
    }
    if(flurryEnabled) FlurryAds.setAdListener(null);

    VideoAds.onCloseVideoAds();
  }

  @Override
  public void onResume() {
    super.onResume();
    PopUtils.showWindow(this);
    // Resumes AdColony, which initAdColony and onPause leave paused; clearing handlingButtons lets
    // the player choose again after returning from a video or the offer wall.
    AdColony.resume(this);
    handlingButtons = false;
  }

  @Override
  public void onPause() {
    super.onPause();
    PopUtils.hideWindow(this);
    AdColony.pause();
  }

  private void initUI() {
    Button tapjoyButton = findViewById(resourceID("video_ads_button_tapjoy_offerwall", "id"));
    tapjoyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(handlingButtons) {
          log.debug("Ignore 'Offer wall' button");
        } else {
          showOfferWall();
          handlingButtons = true;
        }
      }
    });
    String s = String.format(resourceString("video_ads_tapjoy_offer_wall"), highlightStart(),
        HIGHLIGHT_END);
    tapjoyButton.setText(prepareButtonText(s));

    this.watchVideoButton = findViewById(resourceID("video_ads_button_watch_video", "id"));
    watchVideoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(handlingButtons) {
          log.debug("Ignore 'Watch video' button");
        } else {
          // With no prepared video, the watch button falls back to the offer wall.
          if(watchVideoAction == null) {
            log.error("No video to watch");
            showOfferWall();
            handlingButtons = true;
          } else {
            watchVideoAction.run();
            handlingButtons = true;
          }
        }
      }
    });
  }

  private void onKInviteShare(View v) {
    log.entry();
    EventAPI.invite().invite(UnityPlayer.currentActivity);
  }

  private void initAdColony() {
    // Each finished AdColony video calls prepareNextAd to offer the next zone or fall through to
    // another source.
    adColonyVideoFinishedListener = new AdColonyVideoListener() {
      @Override
      public void onAdColonyVideoStarted() {
        // Do nothing
      }

      @Override
      public void onAdColonyVideoFinished() {
        prepareNextAd();
      }
    };

    // A listener still registered by an earlier instance whose onDestroy did not run is removed,
    // so rewards are not granted twice.
    if(staticAdColonyListener != null) {
      log.warn("Haven't unsubscribed from AdColony");
      AdColony.removeV4VCListener(staticAdColonyListener);
      staticAdColonyListener = null;
    }

    AdColonyV4VCListener listener = new AdColonyV4VCListener() {
      @Override
      public void onV4VCResult(boolean success, String currency, int amount) {
        // Only successful results pay: the currency name comes from the app's string resource, not
        // from AdColony, while the amount is AdColony's.
        if(success) {
          awardCurrency("adcolony", resourceString("video_ads_currency_name"), amount);
        }
      }
    };
    AdColony.addV4VCListener(listener);
    adColonyAwardListener = staticAdColonyListener = listener;
  }

  private void initFlurry() {
  }

  private void prepareNextAd() {
    log.entry();
    // Cleared first so an old ad is not replayed if no source is prepared.
    watchVideoAction = null;
    // Tries AdColony, then Flurry, then the offer wall, which also finishes the activity.
    // prepareNextFlurryAd always returns true, so the offer wall is reached here only when Flurry
    // is disabled.
    if (!adColonyEnabled || !prepareNextAdColonyAd()) {
      if (!flurryEnabled || !prepareNextFlurryAd()) {
        log.debug("No more video ads - start offer wall");
        showOfferWall();
      }
    }
  }

  private boolean prepareNextAdColonyAd() {
    boolean result = false;

    log.entry();

    AdColonyVideoAd ad = null;

    // Zones are tried in the order given, and the first one that canWatchVideoAd accepts is used.
    if (adColonyZones != null) {
      for (String zone : adColonyZones) {
        log.debug("Check AdColony zone {}", zone);
        AdColonyVideoAd zoneAd = new AdColonyVideoAd(zone);
        if (canWatchVideoAd(zoneAd)) {
          ad = zoneAd;
          log.debug("Use AdColony zone {}", zone);
          break;
        }
      }
    } else {
      log.debug("Check default AdColony zone");
      AdColonyVideoAd defaultAd = new AdColonyVideoAd();
      if (canWatchVideoAd(defaultAd)) {
        ad = defaultAd;
        log.debug("Use default AdColony zone");
      }
    }

    if (ad != null) {
      final AdColonyVideoAd finalAd = ad;
      int amount = ad.getV4VCAmount();
      String messageFormat = resourceString("video_ads_watch_video_ad_for_award");
      String message = String.format(messageFormat, highlightStart(), HIGHLIGHT_END, amount);
      watchVideoButton.setText(prepareButtonText(message));
      watchVideoAction = new Runnable() {
        @Override
        public void run() {
          // V4VC availability is checked again at tap time; if it has lapsed, the ad is shown
          // without the V4VC flow.
          if (finalAd.getV4VCAvailable())
            finalAd.showV4VC(adColonyVideoFinishedListener);
          else
            finalAd.show(adColonyVideoFinishedListener);
        }
      };
      result = true;
    }

    return result;
	}

	private boolean prepareNextFlurryAd() {
		log.entry();
		// The button shows the configured amount before any ad arrives, and true is returned while
		// the fetch result comes later through the handler.
		int amount = flurryRewardAmount;
		String messageFormat = resourceString("video_ads_watch_video_ad_for_award");
		String message = String.format(messageFormat, highlightStart(), HIGHLIGHT_END, amount);
		watchVideoButton.setText(prepareButtonText(message));

		// The handler is both the Flurry listener and the watch action, so the video plays only
		// once the fetch has succeeded and the player has tapped, in either order.
		FlurryAdHandler handler = new FlurryAdHandler();
		FlurryAds.setAdListener(handler);
		FlurryAds.fetchAd(this, flurryAdSpace, flurryViewGroup, FlurryAdSize.FULLSCREEN);

		watchVideoAction = handler;
		return true;
	}

	private boolean canWatchVideoAd(AdColonyVideoAd ad) {
		// Watchable only if an award is available and plays are below the cap, e.g. cap 5 with 4
		// plays passes but 5 plays does not.
		int caps = ad.getV4VCPlayCap();
		int count = ad.getV4VCPlays();
		boolean awardAvailable = ad.getV4VCAvailable();
		return awardAvailable && count < caps;
	}

	private void showOfferWall() {
		Dependencies.getTapjoy().showOfferWall();
		// Finishing right after opening the offer wall leads to onDestroy, and so to the close
		// message to the game.
		finish();
	}

  private void awardCurrency(String from, String currency, int amount) {
		String fmt = resourceString("video_ads_award_received");
		String message = String.format(fmt, amount);
		log.info(message);

		// The amount is logged whatever its value, but the toast and the game reward happen only
		// when it is not negative.
		if (amount >= 0) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			VideoAds.onAwardCurrency(from, currency, amount);
		}
  }

	private void disableFlurry() {
		log.entry();
		// After a Flurry failure, this keeps prepareNextAd from fetching again, so it falls
		// through to the offer wall.
		flurryEnabled = false;
	}

	/**
	 * getIdentifier returns 0 when the app package has no resource of that name and type.
	 */
	private int resourceID(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private String resourceString(String id) {
		Resources resources = getResources();
		return resources.getString(resourceID(id, "string"));
	}

	private String highlightStart() {
		int id = resourceID("video_ads_font_highlighted", "color");
		int color = getResources().getColor(id);
		// Masking with 0xFFFFFF drops the alpha byte so only RGB goes into the tag; %x does not
		// pad, so 0xFF0000FF becomes ff rather than 0000ff.
		return String.format(HIGHLIGHT_START, 0xFFFFFF & color);
	}

  /**
   * Joins Flurry's asynchronous fetch with the player's tap: spaceDidReceiveAd sets fetched, run
   * sets toShow, and tryLaunchVideo displays the ad only when both are set and no failure has
   * occurred.
   */
  private class FlurryAdHandler implements FlurryAdListener, Runnable {

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private boolean failed;
    private boolean fetched;
    private boolean toShow;
    private String adSpace;

    @Override
    public void onAdClicked(String adSpace) {
    }

    @Override
    public void onAdClosed(String adSpace) {
      // Once the ad closes, this handler is detached and the next ad is prepared.
      prepareNextAd();
    }

    @Override
    public void onAdOpened(String adSpace) {
    }

    @Override
    public void onApplicationExit(String adSpace) {
    }

    @Override
    public void onRenderFailed(String adSpace) {
      log.error("onRenderFailed({})", adSpace);
      onFailed();
    }

    @Override
    public void onVideoCompleted(String adSpace) {
      // Pays the fixed reward from the intent for each completed video.
      awardCurrency("flurry", resourceString("video_ads_currency_name"), flurryRewardAmount);
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
      return false;
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
      log.error("spaceDidFailToReceiveAd({})", adSpace);
      onFailed();
    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
      fetched = true;
      // Stored so run, which takes no argument, can display this space later.
      this.adSpace = adSpace;
      tryLaunchVideo(adSpace);
    }

    @Override
    public void run() {
      toShow = true;
      tryLaunchVideo(adSpace);
    }

    private void onFailed() {
      // Flurry is disabled before preparing again, so the next choice is AdColony or the offer
      // wall.
      failed = true;
      disableFlurry();
      prepareNextAd();
    }

    private void prepareNextAd() {
      // Detaching this handler first leaves any newly created handler as Flurry's only listener.
      FlurryAds.setAdListener(null);
      VideoAdsActivity.this.prepareNextAd();
    }

    private void tryLaunchVideo(String adSpace) {
      if (!failed && fetched && toShow) {
        FlurryAds.displayAd(VideoAdsActivity.this, adSpace, flurryViewGroup);
      }
    }

  }
}
