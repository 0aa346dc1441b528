/*
 * Drives FortumoIAP through Robolectric the way a game would, and checks in order what reaches the
 * game's callbacks. setUp starts a store over ITEMS through start(), which requires the first
 * event to be "connected". tearDown destroys the store and waits for it to stop, so tests that
 * restart must assign the new store to iap. A purchase is answered by handing a result intent to
 * onActivityResult with request code 6147, as Fortumo's payment screen would. Server notifications
 * are sent as payment broadcasts and delivered by idling the main looper. Each callback becomes
 * one string in events, which tests read with next() or poll().
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FortumoIAPTest {
    /**
     * sword is managed and has every display field set. coins is unmanaged, with null strings and
     * icon 0, which the payment request then leaves out as extras.
     */
    private static final List<FortumoItemInfo> ITEMS = Arrays.asList(
            new FortumoItemInfo("sword", "s1", "secret1", InAppPurchaseType.INAPPPURCHASE_MANAGED, "A sword", "Sword", 42),
            new FortumoItemInfo("coins", "s2", "secret2", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null, null, 0));

    /** What reaches the game's callbacks, in order. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each callback adds one line, and a receipt is shown as its token (the payment ID) and SKU.
     * For example, billing payment t1 for coins gives "success t1 coins INAPPPURCHASE_UNMANAGED
     * PURCHASE_REQUEST", and an owned list holding t9 for shield gives "owned t9 shield errors 0".
     */
    private final AInAppPurchaseCallbacks callbacks = new AInAppPurchaseCallbacks() {
        public void onConnected() { events.add("connected"); }
        public void onFailed(Throwable throwable) { events.add("failed " + throwable); }
        public void onQueryStoreItemsFailed(Throwable throwable) { events.add("storeItemsFailed"); }
        public void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors) {
            StringBuilder owned = new StringBuilder("owned");
            for (Receipt receipt : ownedItems) owned.append(' ').append(receipt.getToken()).append(' ').append(receipt.getSku());
            events.add(owned + " errors " + errors.size());
        }
        public void onPurchaseCancelled(String sku) { events.add("cancelled " + sku); }
        public void onPurchaseFailed(Exception e, String token, String sku, ResponseOrigin origin) {
            events.add("failed " + e.getMessage() + " " + token + " " + sku + " " + origin);
        }
        public void onPurchasePending(String token, String sku, ResponseOrigin origin) {
            events.add("pending " + token + " " + sku + " " + origin);
        }
        public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
            events.add("success " + receipt.getToken() + " " + receipt.getSku() + " " + receipt.getType() + " " + origin);
        }
    };

    private Activity game;
    private FortumoIAP iap;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        iap = start(ITEMS);
    }

    @After
    public void tearDown() {
        stop();
    }

    /** Destroys the store as the game does and waits until it has stopped. */
    private void stop() {
        iap.destroy();
        iap.awaitTerminated();
    }

    private FortumoIAP start(List<FortumoItemInfo> items) throws Exception {
        // The supplier reads the game field each time it is called, so it yields whichever
        // activity the field holds at that moment.
        FortumoIAP started = new FortumoIAP(() -> game, callbacks, items, true);
        started.init();
        // A store that reports anything else first, or nothing within five seconds, fails the test
        // here.
        assertEquals("connected", next());
        return started;
    }

    private String next() throws InterruptedException {
        // Waits up to five seconds and gives null on timeout. Tests that must see no further event
        // call events.poll() instead, which does not wait.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Builds the extras that PaymentResponse reads. In these tests status 2 reaches the game as
     * success, 1 as pending and 3 as failed, and paymentId becomes the receipt's token.
     */
    private static Intent payment(String serviceId, int billingStatus, String paymentId) {
        return new Intent().putExtra(PaymentResponse.EXTRA_SERVICE_ID, serviceId)
                .putExtra(PaymentResponse.EXTRA_BILLING_STATUS, billingStatus)
                .putExtra(PaymentResponse.EXTRA_PAYMENT_ID, paymentId);
    }

    private void broadcast(String serviceId, int billingStatus, String paymentId) {
        game.sendBroadcast(payment(serviceId, billingStatus, paymentId).setAction(Fortumo.ACTION_PAYMENT_BROADCAST));
        // Robolectric queues the broadcast on the main looper. Without idling it, no receiver
        // would run before the test checks events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int resultCode, Intent data) {
        // 6147 is the request code that requestPurchase is checked to use below. The answer goes
        // to the store directly, not through the activity.
        iap.onActivityResult(game, 6147, resultCode, data);
    }

    @Test
    public void startsOnceAndTellsWhatIsSupported() {
        // setUp already initialised this store, so a second init throws.
        assertThrows(IllegalStateException.class, iap::init);
        assertTrue(iap.isSupported(StoreCapability.BILLING));
        assertTrue(iap.isSupported(StoreCapability.USER_CAN_CHOOSE_AMOUNT));
        assertFalse(iap.isSupported(StoreCapability.SUBSCRIPTIONS));
        assertFalse(iap.isSupported(StoreCapability.QUERY_STORE_ITEMS));
    }

    @Test
    public void requestPurchaseOpensThePaymentScreenWhichAnswersUnpaid() throws Exception {
        // An SKU missing from the item list throws IllegalStateException. A subscription throws
        // UnsupportedOperationException even for a known SKU.
        assertThrows(IllegalStateException.class, () -> iap.requestPurchase("shield", InAppPurchaseType.INAPPPURCHASE_MANAGED, null));
        assertThrows(UnsupportedOperationException.class, () -> iap.requestPurchase("sword", InAppPurchaseType.SUBSCRIPTION, null));

        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE_MANAGED, "payload");
        // The sword purchase is still open, so a second request is refused until its answer
        // arrives. After the cancel below, a new request goes through.
        assertThrows("one purchase at a time", IllegalStateException.class,
                () -> iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null));

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(6147, started.requestCode);
        Intent request = started.intent;
        assertEquals(PaymentActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("s1", request.getStringExtra(PaymentRequest.EXTRA_SERVICE_ID));
        assertEquals("secret1", request.getStringExtra(PaymentRequest.EXTRA_IN_APP_SECRET));
        assertEquals("A sword", request.getStringExtra(PaymentRequest.EXTRA_DISPLAY_STRING));
        assertEquals("Sword", request.getStringExtra(PaymentRequest.EXTRA_PRODUCT_NAME));
        assertEquals(42, request.getIntExtra(PaymentRequest.EXTRA_ICON, 0));
        // The default of true makes this assert fail if the extra is missing, so a managed item
        // must send consumable false explicitly.
        assertFalse(request.getBooleanExtra(PaymentRequest.EXTRA_CONSUMABLE, true));

        // Building the screen runs its onCreate, which sets RESULT_CANCELED with only service ID
        // s1 and finishes. The store still names the cancel by SKU, giving "cancelled sword".
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, request).setup().get();
        answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("cancelled sword", next());

        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        Intent coins = shadowOf(game).getNextStartedActivityForResult().intent;
        // Unmanaged items go out as consumable. The null display string and icon 0 give no extra
        // at all.
        assertTrue(coins.getBooleanExtra(PaymentRequest.EXTRA_CONSUMABLE, false));
        assertFalse(coins.hasExtra(PaymentRequest.EXTRA_DISPLAY_STRING));
        assertFalse(coins.hasExtra(PaymentRequest.EXTRA_ICON));
    }

    @Test
    public void paymentAnswersReachTheGame() throws Exception {
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        answer(Activity.RESULT_OK, payment("s2", 2, "t1"));
        assertEquals("success t1 coins INAPPPURCHASE_UNMANAGED PURCHASE_REQUEST", next());

        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        answer(Activity.RESULT_OK, payment("s2", 1, "t2"));
        assertEquals("pending t2 coins PURCHASE_REQUEST", next());

        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        answer(Activity.RESULT_OK, payment("s2", 3, "t3"));
        assertEquals("failed Failed t3 coins PURCHASE_REQUEST", next());

        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        // RESULT_OK without data fails with the message "No data" and with no token or SKU.
        answer(Activity.RESULT_OK, null);
        assertEquals("failed No data null null PURCHASE_REQUEST", next());
    }

    @Test
    public void statusesQueuedDuringAPurchaseComeAfterItRequestFirst() throws Exception {
        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE_MANAGED, null);
        // A billed broadcast for coins arrives while the sword purchase is open. It is held, so
        // nothing reaches the game yet.
        broadcast("s2", 2, "t2");
        assertTrue(events.isEmpty());

        answer(Activity.RESULT_OK, payment("s1", 2, "t1"));
        // Once the answer comes, the request's own result is reported first. The held broadcast
        // follows, with SERVER_NOTIFICATION as its origin, and poll then shows nothing else.
        assertEquals("success t1 sword INAPPPURCHASE_MANAGED PURCHASE_REQUEST", next());
        assertEquals("success t2 coins INAPPPURCHASE_UNMANAGED SERVER_NOTIFICATION", next());
        assertNull(events.poll());
    }

    @Test
    public void billedNotificationFollowsAPendingPurchase() throws Exception {
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        answer(Activity.RESULT_OK, payment("s2", 1, "t4"));
        assertEquals("pending t4 coins PURCHASE_REQUEST", next());

        // A pending status for t4, which was already reported as pending, gives no event. The
        // billed status then gives exactly one success.
        broadcast("s2", 1, "t4");
        broadcast("s2", 2, "t4");
        assertEquals("success t4 coins INAPPPURCHASE_UNMANAGED SERVER_NOTIFICATION", next());
        assertNull(events.poll());
    }

    @Test
    public void unconfirmedStatusesAndBroadcastsWhileStoppedComeBackAtTheNextStart() throws Exception {
        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE_MANAGED, null);
        answer(Activity.RESULT_OK, payment("s1", 2, "t5"));
        assertEquals("success t5 sword INAPPPURCHASE_MANAGED PURCHASE_REQUEST", next());
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
        answer(Activity.RESULT_OK, payment("s2", 2, "t6"));
        assertEquals("success t6 coins INAPPPURCHASE_UNMANAGED PURCHASE_REQUEST", next());
        // Only t6 is confirmed. t5 stays unconfirmed and is expected again after the restart.
        iap.confirm("t6", "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);

        stop();
        // A destroyed store refuses purchases.
        assertThrows(IllegalStateException.class, () -> iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null));
        broadcast("s1", 2, "t5");
        broadcast("s2", 2, "t7");
        // Broadcasts sent while the store is stopped reach no callback.
        assertNull(events.poll());

        iap = start(ITEMS);
        // The restarted store first replays unconfirmed t5 with its original PURCHASE_REQUEST
        // origin, then t7 from the broadcast sent while stopped, then the owned list. The repeated
        // broadcast of t5 gives no second event, and confirmed t6 is not replayed. Owned is empty
        // because the purchase history has no entry for s1.
        iap.queryOwnedItems();
        assertEquals("success t5 sword INAPPPURCHASE_MANAGED PURCHASE_REQUEST", next());
        assertEquals("success t7 coins INAPPPURCHASE_UNMANAGED SERVER_NOTIFICATION", next());
        assertEquals("owned errors 0", next());
    }

    @Test
    public void queryOwnedItemsAnswersWithTheBilledManagedItems() throws Exception {
        // The history for s9 holds pending t8 and billed t9. The store is restarted so that its
        // item list maps s9 to shield.
        Fortumo.addPurchase(new PaymentResponse(payment("s9", 1, "t8")));
        Fortumo.addPurchase(new PaymentResponse(payment("s9", 2, "t9")));
        stop();
        iap = start(Arrays.asList(
                new FortumoItemInfo("shield", "s9", "secret9", InAppPurchaseType.INAPPPURCHASE_MANAGED, null, null, 0),
                new FortumoItemInfo("helmet", "s10", "secret10", InAppPurchaseType.INAPPPURCHASE_MANAGED, null, null, 0)));

        iap.queryOwnedItems();
        // Only the billed payment counts as owned. helmet, which has no history, adds neither a
        // receipt nor an error.
        assertEquals("owned t9 shield errors 0", next());
    }

    @Test
    public void queriesWithoutManagedItemsOrStoreItemsAnswerAtOnce() throws Exception {
        stop();
        iap = start(Collections.singletonList(ITEMS.get(1)));

        // With no managed item, queryOwnedItems answers before returning, as the non-waiting poll
        // shows. queryStoreItems fails at once, which matches QUERY_STORE_ITEMS being unsupported.
        iap.queryOwnedItems();
        assertEquals("owned errors 0", events.poll());
        iap.queryStoreItems(Collections.singletonList("coins"));
        assertEquals("storeItemsFailed", events.poll());
    }

    @Test
    public void broadcastReachesARunningStore() throws Exception {
        iap.queryOwnedItems();
        assertEquals("owned errors 0", next());
        // With no purchase open, a billed broadcast reaches the game at once as a
        // SERVER_NOTIFICATION success.
        broadcast("s2", 2, "t10");
        assertEquals("success t10 coins INAPPPURCHASE_UNMANAGED SERVER_NOTIFICATION", next());
    }
}
