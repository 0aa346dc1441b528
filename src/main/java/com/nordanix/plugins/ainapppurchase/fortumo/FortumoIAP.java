/*
 * Connects a payment library's purchase flow to the plugin's generic in-app purchase interface,
 * running as a Guava idle service whose start and stop turn payment broadcasts on and off. Three
 * sources feed one status queue: activity results of purchases, broadcast payment statuses, and
 * statuses persisted by an earlier run. The queue is drained, reduced to one status per token per
 * origin, and turned into pending, successful or failed callbacks, but only while no purchase
 * activity holds the single purchase permit. Billed statuses stay persisted until confirm()
 * deletes them by token. Owned managed items are found by querying purchase history per item on a
 * small thread pool and joining the results.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FortumoIAP extends AbstractIdleService implements AInAppPurchase {
    /**
     * Timeout passed to each purchase history query; 5 * 1000 gives five seconds.
     */
    private static final int GET_PURCHASE_HISTORY_TIMEOUT_MS = 5 * 1000;

    /**
     * Passed to startActivityForResult; onActivityResult ignores results carrying any other
     * request code.
     */
    private static final int REQUEST_CODE = 6147;

    /**
     * Size of the fixed pool for history queries: at most five items are queried at once, and the
     * rest wait in the pool's queue.
     */
    private static final int MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT = 5;

    /**
     * Written in startUp and shutDown and read by the static broadcast entry point, always under
     * the class lock. The reference is weak so it does not keep a discarded instance alive.
     */
    private static WeakReference<FortumoIAP> _instance;

    private final XLogger _log = XLoggerFactory.getXLogger(getClass());

    private final FortumoPersistenceManager _persistenceManager;

    private final AInAppPurchasePlatformEnvironment _platformEnvironment;

    private final AInAppPurchaseCallbacks _callbacks;

    /**
     * Keyed by SKU; if two items share a SKU, the later one in the constructor's list replaces the
     * earlier.
     */
    private final Map<String, FortumoItemInfo> _itemInfoMap;

    private final boolean _debug;

    /**
     * Has a single permit, taken by requestPurchase and given back in onActivityResult. While it
     * is taken, a second purchase is refused and queued statuses are held back.
     */
    private final Semaphore _purchasingSemaphore;

    /**
     * Not final because shutDown clears it after shutting the pool down.
     */
    private ListeningExecutorService _queryOwnedItemsExecutor;

    /**
     * Filled by startUp and addToPurchaseStatusQueue and emptied only by
     * processPurchaseStatusQueue.
     */
    private final Queue<PurchaseStatus> _purchaseStatusQueue;

    /**
     * Stays false until the first requestPurchase or queryOwnedItems, so statuses queued at
     * start-up or by broadcasts wait until the client asks. No shown code sets it back to false.
     */
    private boolean _canProcessPurchaseStatusQueue;

    public FortumoIAP(AInAppPurchasePlatformEnvironment platformEnvironment,
                      AInAppPurchaseCallbacks callbacks,
                      List<FortumoItemInfo> itemInfoList,
                      boolean debug) {

        _platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        _callbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");
        Preconditions.checkNotNull(itemInfoList, "itemInfoList == null");
        _itemInfoMap = new HashMap<>();
        for (FortumoItemInfo item : itemInfoList) {
            _itemInfoMap.put(item.getSku(), item);
        }
        _debug = debug;

        _queryOwnedItemsExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT));
        _purchasingSemaphore = new Semaphore(1);

        // The current activity serves as context; shutDown destroys this manager.
        _persistenceManager = FortumoPersistenceManager.getInstance(_platformEnvironment.getCurrentActivity());
        _purchaseStatusQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Handles a broadcast payment status. It first stores the status through its own short-lived
     * persistence manager, so the status survives even when no instance is running, and then
     * passes it to the live instance if there is one.
     */
    static void onBroadcastedPurchaseResult(Context context, PurchaseStatus purchaseStatus) {
        FortumoIAP instance = null;
        FortumoPersistenceManager persistenceManager = FortumoPersistenceManager.getInstance(context);
        try {
            persistenceManager.insert(purchaseStatus);
        } finally {
            // Destroyed in finally so the temporary manager is released even when insert throws.
            persistenceManager.destroy();
        }
        synchronized (FortumoIAP.class) {
            if (_instance != null) {
                instance = _instance.get();
            }
        }
        if (instance != null) {
            // If the service is no longer running, addToPurchaseStatusQueue drops the status, but
            // the persisted copy is queued again by the next startUp.
            instance.addToPurchaseStatusQueue(purchaseStatus);
        }
    }

    /**
     * Only billing statuses 1 (pending), 2 (billed) and 3 (failed) pass. sortPurchaseStatuses
     * drops every other status, so none of them reaches the switch in processPurchaseStatusQueue.
     */
    private static boolean isSupported(PurchaseStatus status) {
        return isBilledOrFailed(status) || isPending(status);
    }

    private static boolean isPending(PurchaseStatus status) {
        return status.getBillingStatus() == 1;
    }

    private static boolean isBilledOrFailed(PurchaseStatus status) {
        int bs = status.getBillingStatus();
        return (bs == 2) || (bs == 3);
    }

    /**
     * Keeps the first status seen for a token unless a later one moves it from not final to billed
     * or failed. Pending then billed gives billed; billed then failed keeps billed; pending then
     * pending keeps the first.
     */
    private static PurchaseStatus updateStatus(PurchaseStatus prev, PurchaseStatus current) {
        PurchaseStatus ret;
        if ((prev == null) || (!isBilledOrFailed(prev) && isBilledOrFailed(current))) {
            ret = current;
        } else {
            ret = prev;
        }
        return ret;
    }

    /**
     * Trace: a request-origin pending for token A, then a billed notification for A, then a billed
     * notification for B. The request map gets {A: pending}. updateStatus(pending, billed) returns
     * the billed status, so the notification map gets A, and B enters it with no earlier entry.
     * Result: [A pending, A billed, B billed]. The check only sees request statuses that appear
     * earlier in the input.
     */
    private static List<PurchaseStatus> sortPurchaseStatuses(List<PurchaseStatus> statuses) {
        // Sort by origin (purchase request first, server notification second) and priority (BILLED or FAILED supercedes PENDING)
        Map<String, PurchaseStatus> purchaseStatuses = new LinkedHashMap<>();
        Map<String, PurchaseStatus> notificationStatuses = new LinkedHashMap<>();
        for (PurchaseStatus status : statuses) {
            if (FortumoIAP.isSupported(status)) {
                String token = status.getToken();
                if (status.getResponseOrigin() == ResponseOrigin.PURCHASE_REQUEST) {
                    PurchaseStatus prev = purchaseStatuses.get(token);
                    purchaseStatuses.put(token, updateStatus(prev, status));
                } else if (status.getResponseOrigin() == ResponseOrigin.SERVER_NOTIFICATION) {
                    // Pending server notifications fall through here and are never reported.
                    if (isBilledOrFailed(status)) {
                        // output BILLED or FAILED server notifications ONLY if
                        // there is no BILLED or FAILED purchase status already
                        PurchaseStatus prevPurchased = purchaseStatuses.get(token);
                        // Reference comparison: true only when the token has no request status yet
                        // or its request status is only pending.
                        if (updateStatus(prevPurchased, status) == status) {
                            PurchaseStatus prevNotification = notificationStatuses.get(token);
                            notificationStatuses.put(token, updateStatus(prevNotification, status));
                        }
                    }
                }
            }
        }
        // Request-origin statuses come first; each map keeps tokens in the order they first
        // appeared.
        List<PurchaseStatus> ret = new ArrayList<>();
        ret.addAll(purchaseStatuses.values());
        ret.addAll(notificationStatuses.values());
        return ret;
    }

    /**
     * Any capability not listed throws, so a new StoreCapability constant needs a case here.
     */
    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean supported;
        switch (capability) {
            case BILLING:
            case USER_CAN_CHOOSE_AMOUNT:
                supported = true;
                break;
            case SUBSCRIPTIONS:
            case QUERY_STORE_ITEMS:
                supported = false;
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }
        return supported;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void init() {
        // Only from NEW; the callbacks run when the service is running or has failed.
        Preconditions.checkState(state() == State.NEW, "Can initialize only once");

        // The direct executor runs these callbacks on the thread that completes the state change,
        // which is where startUp succeeded or failed.
        addListener(new Listener() {
            @Override
            public void running() {
                _callbacks.onConnected();
            }

            @Override
            public void failed(State from, Throwable throwable) {
                _callbacks.onFailed(throwable);
            }
        }, MoreExecutors.directExecutor());
        // Returns at once; Guava's idle service runs startUp on a thread of its own, so callers
        // must wait for onConnected before calling the methods that assert running.
        startAsync();
    }

    @Override
    public void destroy() {
        // shutDown runs asynchronously; once the service leaves RUNNING, the public methods that
        // assert running throw.
        stopAsync();
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        assertRunning();
        // Reported through the callback rather than thrown, unlike the subscription check in
        // requestPurchase.
        Exception e = new UnsupportedOperationException("queryStoreItems() is not supported");
        _callbacks.onQueryStoreItemsFailed(e);
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        assertRunning();
        Preconditions.checkNotNull(sku, "sku == null");

        if (type == InAppPurchaseType.SUBSCRIPTION) {
            throw new UnsupportedOperationException("Subscriptions are not supported");
        }

        // All checks run before the permit is taken, so failing one leaves the permit free.
        FortumoItemInfo serviceInfo = _itemInfoMap.get(sku);
        Preconditions.checkState(serviceInfo != null, String.format("Unknown SKU '%s'", sku));

        // tryAcquire does not block: while another purchase is in progress, this throws
        // IllegalStateException at once.
        Preconditions.checkState(_purchasingSemaphore.tryAcquire(), "There can be only one ongoing requestPurchase() at a time");
        try {
            // Allows queue processing, but processPurchaseStatusQueue still waits until
            // onActivityResult gives back the permit.
            _canProcessPurchaseStatusQueue = true;
            Context context = _platformEnvironment.getCurrentActivity();

            PaymentRequestBuilder builder = new PaymentRequestBuilder();
            builder.setService(serviceInfo.getServiceId(), serviceInfo.getInApplicationSecret());
            if (serviceInfo.getDisplayString() != null) {
                builder.setDisplayString(serviceInfo.getDisplayString());
            }
            // Every type other than INAPPPURCHASE_MANAGED is sold as consumable.
            builder.setConsumable(serviceInfo.getType() != InAppPurchaseType.INAPPPURCHASE_MANAGED);
            if (serviceInfo.getProductName() != null) {
                builder.setProductName(serviceInfo.getProductName());
            }
            // An icon id of 0 means no icon is set.
            if (serviceInfo.getIconId() != 0) {
                builder.setIcon(serviceInfo.getIconId());
            }
            PaymentRequest request = builder.build();

            _platformEnvironment.getCurrentActivity().startActivityForResult(request.toIntent(context), REQUEST_CODE);
        } catch (RuntimeException e) {
            // Gives back the permit when the activity cannot start, since no onActivityResult
            // would arrive and every later purchase would be refused.
            _purchasingSemaphore.release();
            throw e;
        } catch (Error e) {
            _purchasingSemaphore.release();
            throw e;
        }
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        assertRunning();

        // Removes the persisted status so the next startUp does not queue it again; sku and type
        // are not used.
        _persistenceManager.delete(token);
    }

    @Override
    public void queryOwnedItems() {
        assertRunning();
        // Also enables and flushes the status queue, which delivers the statuses held back since
        // start-up if no purchase is in progress.
        _canProcessPurchaseStatusQueue = true;
        processPurchaseStatusQueue();
        final List<FortumoItemInfo> managedItems = new ArrayList<>();
        for (FortumoItemInfo itemInfo : _itemInfoMap.values()) {
            if (itemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_MANAGED) {
                managedItems.add(itemInfo);
            }
        }

        // With no managed items, success is reported at once on the calling thread with empty
        // lists.
        if (managedItems.isEmpty()) {
            List<Receipt> ownedItems = new ArrayList<>();
            List<Throwable> errors = new ArrayList<>();
            _callbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);
        } else {
            // Synchronized because the failure callbacks below run on pool threads.
            final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
            List<ListenableFuture<Receipt>> responses = new ArrayList<>();
            final AtomicInteger requestCount = new AtomicInteger();
            final int managedItemsCount = managedItems.size();
            for (final FortumoItemInfo item : managedItems) {
                ListenableFuture<Receipt> future = _queryOwnedItemsExecutor.submit(new Callable<Receipt>() {
                    @Override
                    public Receipt call() {
                        Context context = _platformEnvironment.getCurrentActivity();

                        // The counter only numbers the log lines and does not limit the queries.
                        synchronized (requestCount) {
                            _log.debug("getPurchaseHistory({}) [{}/{}]", item.getSku(), requestCount.incrementAndGet(), managedItemsCount);
                        }
                        // A blocking call on a pool thread, bounded by the five-second timeout.
                        List<PaymentResponse> paymentResponses = Fortumo.getPurchaseHistory(context, item.getServiceId(), item.getInApplicationSecret(), GET_PURCHASE_HISTORY_TIMEOUT_MS);
                        for (PaymentResponse paymentResponse : paymentResponses) {
                            PurchaseStatus purchaseStatus = PurchaseStatus.from(paymentResponse);
                            if (_log.isDebugEnabled()) {
                                _log.debug("{}", purchaseStatus.toString());
                            }
                            // The first billed response whose service id matches gives the
                            // receipt; a mismatched id is only logged, and if nothing matches the
                            // result is null, meaning not owned.
                            if (item.getServiceId().equals(paymentResponse.getServiceId())) {
                                if (paymentResponse.getBillingStatus() == 2) {  // billed
                                    return purchaseStatus.asReceipt(item.getSku(), item.getType());
                                }
                            } else {
                                _log.error("getPurchaseHistory({}) Requested service ID '{}', got service ID '{}'", item.getSku(), item.getServiceId(), paymentResponse.getServiceId());
                            }
                        }
                        _log.debug("getPurchaseHistory({}) - don't own", item.getSku());
                        return null;
                    }
                });
                responses.add(future);
                // successfulAsList turns a failed future into a null element, so this callback is
                // the only place a query's exception is recorded.
                Futures.addCallback(future, new FutureCallback<Receipt>() {
                    @Override
                    public void onSuccess(Receipt receipt) {
                        // probably null, just ignore
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        errors.add(throwable);
                    }
                }, MoreExecutors.directExecutor());
            }
            // Completes after every query has finished. Null elements, from items not owned or
            // from failed queries, are filtered out.
            Futures.addCallback(Futures.successfulAsList(responses), new FutureCallback<List<Receipt>>() {
                @Override
                public void onSuccess(List<Receipt> receipts) {
                    List<Receipt> ownedItems = new ArrayList<>();
                    for (Receipt receipt : receipts) {
                        if (receipt != null) {
                            ownedItems.add(receipt);
                        }
                    }

                    _callbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    _callbacks.onQueryStoreItemsFailed(throwable);
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /**
     * Should be called in the implementing Activity's onActivityResult()
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, and the permit is left as it is.
        if (requestCode == REQUEST_CODE) {
            // Given back before the status is queued, so that processPurchaseStatusQueue below
            // sees a free permit and delivers at once.
            _purchasingSemaphore.release();
            if (data != null) {
                // for purchase requests
                PaymentResponse response = new PaymentResponse(data);
                PurchaseStatus purchaseStatus = PurchaseStatus.from(response);
                _log.debug("PurchaseStatus: {}", purchaseStatus);

                String sku;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Only billed statuses are persisted; pending and failed ones are just
                        // queued.
                        if (purchaseStatus.getBillingStatus() == 2) {  // billed
                            // persist billed purchases before queueing them
                            _persistenceManager.insert(purchaseStatus);
                        }
                        // Queued rather than reported directly, so it is sorted together with any
                        // broadcast statuses held back during the purchase.
                        addToPurchaseStatusQueue(purchaseStatus);

                        break;
                    case Activity.RESULT_CANCELED:
                        // user has cancelled the purchase

                        // SKU is unknown from response which contains the service ID.
                        // Find by service ID
                        FortumoItemInfo itemInfo = findItemByServiceId(purchaseStatus.getServiceId()).orNull();
                        // Null when the response's service id is absent or matches no configured
                        // item.
                        sku = itemInfo != null ? itemInfo.getSku() : null;
                        _callbacks.onPurchaseCancelled(sku);

                        break;
                    // Any other result code gives no callback.
                    default:
                        break;
                }
            } else {
                // A result with no intent is reported as a failure with neither a token nor a SKU.
                _callbacks.onPurchaseFailed(new RequestFailedException("No data"), null, null, ResponseOrigin.PURCHASE_REQUEST);
            }
        }
    }

    public XLogger getXLogger() {
        return _log;
    }

    @Override
    protected synchronized void startUp() {
        Context context = _platformEnvironment.getCurrentActivity();

        boolean billingSupported = true;
        if (billingSupported) {
            Fortumo.setLoggingEnabled(_debug);

            // needed for onBroadcastedPurchaseResult()
            synchronized (FortumoIAP.class) {
                // Set before broadcasts are enabled, so a broadcast arriving right after can reach
                // this instance.
                _instance = new WeakReference<>(this);
            }

            // queue previously persisted purchase statuses
            for (PurchaseStatus purchaseStatus : _persistenceManager.select()) {
                _purchaseStatusQueue.add(purchaseStatus);
            }

            // receive payment broadcasts
            Fortumo.enablePaymentBroadcast(context, "com.nordanix.plugins.ainapppurchase.PAYMENT_BROADCAST_PERMISSION");
        }
    }

    @Override
    protected synchronized void shutDown() {
        // Broadcasts are disabled first, and only then is the instance reference cleared.
        Fortumo.disablePaymentBroadcast(_platformEnvironment.getCurrentActivity());
        synchronized (FortumoIAP.class) {
            _instance = null;
        }
        _persistenceManager.destroy();

        // to get rid of pending calls
        ListeningExecutorService exec = _queryOwnedItemsExecutor;
        _queryOwnedItemsExecutor = null;
        if (exec != null) {
            // shutdownNow interrupts history queries that are running and drops those still
            // queued.
            exec.shutdownNow();
        }
    }

    /**
     * Drops the status when the service is not running. Being synchronized, this and
     * processPurchaseStatusQueue let only one thread empty the queue at a time.
     */
    private synchronized void addToPurchaseStatusQueue(PurchaseStatus purchaseStatus) {
        if (isRunning()) {
            _purchaseStatusQueue.add(purchaseStatus);

            processPurchaseStatusQueue();
        }
    }

    /**
     * A linear scan; if several items share a service id, the first in HashMap iteration order
     * wins.
     */
    private Optional<FortumoItemInfo> findItemByServiceId(String serviceId) {
        if (serviceId != null) {
            for (FortumoItemInfo itemInfo : _itemInfoMap.values()) {
                if (serviceId.equals(itemInfo.getServiceId())) {
                    return Optional.of(itemInfo);
                }
            }
        }
        return Optional.absent();
    }

    private void assertRunning() {
        Preconditions.checkState(isRunning(), "Not running");
    }

    private synchronized void processPurchaseStatusQueue() {
        // When processing is disabled or a purchase holds the permit, statuses stay queued until
        // the next call.
        if (_canProcessPurchaseStatusQueue) {
            if (_purchasingSemaphore.availablePermits() != 0) {  // no purchase flow is ongoing
                List<PurchaseStatus> statuses = new ArrayList<>();
                // Polls until the queue is empty, so statuses added by other threads during the
                // loop are taken as well.
                while (!_purchaseStatusQueue.isEmpty()) {
                    statuses.add(_purchaseStatusQueue.poll());
                }
                if (!statuses.isEmpty()) {
                    // sort statuses by origin and then priority
                    _log.debug("processPurchaseStatusQueue: {}", statuses);
                    List<PurchaseStatus> sortedStatuses = sortPurchaseStatuses(statuses);
                    _log.debug("processPurchaseStatusQueue: sorted - {}", sortedStatuses);
                    for (PurchaseStatus status : sortedStatuses) {
                        FortumoItemInfo itemInfo = findItemByServiceId(status.getServiceId()).orNull();
                        // A status with an unknown service id is logged and dropped from the
                        // queue, although a persisted copy is not deleted.
                        if (itemInfo == null) {
                            _log.error("Unknown service ID '{}'", status.getServiceId());
                        } else {
                            switch (status.getBillingStatus()) {
                                case 1:  // pending
                                    _callbacks.onPurchasePending(status.getToken(), itemInfo.getSku(), status.getResponseOrigin());
                                    break;
                                case 2:  // billed
                                    Receipt receipt = status.asReceipt(itemInfo.getSku(), itemInfo.getType());
                                    _callbacks.onPurchaseSuccessful(receipt, status.getResponseOrigin());
                                    break;
                                case 3:  // failed
                                    _callbacks.onPurchaseFailed(new RequestFailedException("Failed"), status.getToken(), itemInfo.getSku(), status.getResponseOrigin());
                                    break;
                                default:
                                    throw new AssertionError(String.format("Unexpected status %d", status.getBillingStatus()));
                            }
                        }
                    }
                }
            }
        }
    }
}
