/*
 * Runs one scripted play session under Robolectric. It sets up the game's Activity and its Unity
 * and Tapjoy bridges, then in turn drives Chartboost, the video-ads screen, a Fortumo purchase
 * through its payment screen, Kontagent parameters and the downloader service. The output is the
 * Android log streamed to standard out plus the lines PrintingCallbacks prints. Order matters: the
 * bridges must be set before VideoAds is used, and the store must be running before a purchase is
 * requested.
 */
package com.nordanix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fortumo.android.PaymentActivity;
import com.google.android.vending.expansion.downloader_impl.GDownloaderService;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsActivity;
import com.nordanix.plugins.aads.video.dependencies.Dependencies;
import com.nordanix.plugins.aads.video.dependencies.TapjoyInterface;
import com.nordanix.plugins.aads.video.dependencies.UnityInterface;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoIAP;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoItemInfo;
import com.nordanix.plugins.astats.kontagent.KontagentUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's part, with Robolectric as Android's host: it loads each plug-in as the Unity game does
 * and prints what reaches the game. No ad inventory and no payment is given, so what comes back is
 * what the stand-ins answer. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The game's Activity: it hands activity results on to the in-app purchase plug-in. */
    public static class GameActivity extends Activity {
        /**
         * Must be set before any purchase, because onActivityResult dereferences it.
         */
        FortumoIAP iap;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result reaches the plug-in unfiltered, together with its request code.
            iap.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        // Sends Robolectric's captured log to standard out, so the plug-ins' log lines appear
        // alongside the game's prints.
        ShadowLog.stream = System.out;
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Set before any plug-in runs, for code that reads the current Activity from UnityPlayer,
        // as ChartboostGluTest also does.
        UnityPlayer.currentActivity = game;
        Dependencies.setUnity(new UnityInterface() {
            public Activity currentActivity() { return game; }
            // Forwards messages to UnityPlayer.UnitySendMessage instead of recording them, unlike
            // GameBridges in the video tests.
            public void sendMessage(String gameObject, String methodName, String message) {
                UnityPlayer.UnitySendMessage(gameObject, methodName, message);
            }
        });
        Dependencies.setTapjoy(new TapjoyInterface() {
            public void showOfferWall() { System.out.println("Game: Tapjoy offer wall shown"); }
        });

        ChartboostGlu.init("example-app-id", "example-app-secret");
        ChartboostGlu.show("Main Menu");

        VideoAds.init("VideoAdsManager");
        VideoAds.initAdColony("example-app-id", "1.0", new String[] {"example-zone"});
        VideoAds.initFlurry("Example Video Space", 10);
        VideoAds.launch();
        // Robolectric does not open started Activities by itself, so the Intent that
        // VideoAds.launch sent is built into a VideoAdsActivity here, set up and then destroyed.
        Robolectric.buildActivity(VideoAdsActivity.class, shadowOf(game).getNextStartedActivity()).setup().destroy();
        // Runs whatever the screen posted to the main looper before the session moves on.
        shadowOf(Looper.getMainLooper()).idle();

        // A consumable gem pack and a kept no_ads item without a display string; both use icon ID
        // 0, meaning no icon.
        List<FortumoItemInfo> items = Arrays.asList(
                new FortumoItemInfo("gem_pack", "example-service-1", "example-secret-1", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, "100 gems", "Gem pack", 0),
                new FortumoItemInfo("no_ads", "example-service-2", "example-secret-2", InAppPurchaseType.INAPPPURCHASE_MANAGED, null, "No ads", 0));
        // The environment is a lambda that always returns the game Activity.
        game.iap = new FortumoIAP(() -> game, new PrintingCallbacks(), items, true);
        game.iap.init();
        // Blocks until the store is running, so the purchase below is not requested before it is
        // ready.
        game.iap.awaitRunning();
        game.iap.requestPurchase("gem_pack", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        // The purchase shows up as an Activity started for a result, and its Intent is used to
        // open Fortumo's payment screen.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        PaymentActivity paymentScreen = Robolectric.buildActivity(PaymentActivity.class, request.intent).setup().get();
        // Hands the payment screen's result code and Intent back to the game Activity, which
        // forwards them to FortumoIAP through onActivityResult.
        shadowOf(game).receiveResult(request.intent, shadowOf(paymentScreen).getResultCode(), shadowOf(paymentScreen).getResultIntent());
        game.iap.destroy();
        // Waits until the store has fully stopped before the session goes on.
        game.iap.awaitTerminated();

        // A LinkedHashMap iterates in insertion order, so st1 comes before level when the
        // parameters are built.
        Map<String, String> stats = new LinkedHashMap<>();
        stats.put("st1", "progress");
        stats.put("level", "3");
        System.out.println("Game: Kontagent parameters " + KontagentUtils.prepareParameters(stats));

        // Starting the downloader runs its licence check, which GDownloaderServiceTest expects to
        // be refused.
        Robolectric.buildService(GDownloaderService.class).create().startCommand(0, 1);
    }

    /**
     * Prints each callback with a Game: prefix. onPurchaseFailed prints only the exception's
     * message, so an exception without one prints null.
     */
    private static class PrintingCallbacks implements AInAppPurchaseCallbacks {
        public void onConnected() { System.out.println("Game: store connected"); }
        public void onFailed(Throwable throwable) { System.out.println("Game: store failed " + throwable); }
        public void onQueryStoreItemsFailed(Throwable throwable) { System.out.println("Game: store items failed " + throwable); }
        public void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors) {
            System.out.println("Game: owned " + ownedItems + ", errors " + errors);
        }
        public void onPurchaseCancelled(String sku) { System.out.println("Game: purchase cancelled " + sku); }
        public void onPurchaseFailed(Exception e, String token, String sku, ResponseOrigin origin) {
            System.out.println("Game: purchase failed " + sku + " " + e.getMessage());
        }
        public void onPurchasePending(String token, String sku, ResponseOrigin origin) {
            System.out.println("Game: purchase pending " + sku);
        }
        public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
            System.out.println("Game: purchase successful " + receipt + " " + origin);
        }
    }
}
