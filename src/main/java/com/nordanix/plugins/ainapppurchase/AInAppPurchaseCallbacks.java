/*
 * Reports each store outcome to the game: connection success or failure, query results, and every
 * purchase ending as cancelled, failed, pending or successful. Purchase results are tagged with
 * whether they came from the game's own request or from a server notification.
 */
package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * Handed in by the game; receives the results of an AInAppPurchase.
 */
public interface AInAppPurchaseCallbacks {
    void onConnected();

    void onFailed(Throwable throwable);

    void onQueryStoreItemsFailed(Throwable throwable);

    void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors);

    void onPurchaseCancelled(String sku);

    void onPurchaseFailed(Exception e, String token, String sku, ResponseOrigin origin);

    void onPurchasePending(String token, String sku, ResponseOrigin origin);

    void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);
}
