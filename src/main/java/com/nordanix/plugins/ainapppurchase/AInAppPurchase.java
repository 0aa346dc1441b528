/*
 * Defines what a store backend offers the game. init and destroy bracket its life, and queries and
 * purchase requests start work whose results come back through the callbacks. confirm takes back a
 * receipt's token, SKU and type. onActivityResult must be forwarded from the Activity that
 * launched a purchase screen.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * An in-app purchase store. Results reach the game through its AInAppPurchaseCallbacks.
 */
public interface AInAppPurchase {
    boolean isSupported(StoreCapability capability);

    String getUserId();

    void init();

    void destroy();

    void queryStoreItems(List<String> skus);

    void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);

    void confirm(String token, String sku, InAppPurchaseType type);

    void queryOwnedItems();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
