/*
 * Features a caller can check with AInAppPurchase.isSupported before using them.
 */
package com.nordanix.plugins.ainapppurchase;

public enum StoreCapability {
    BILLING,
    USER_CAN_CHOOSE_AMOUNT,
    SUBSCRIPTIONS,
    QUERY_STORE_ITEMS
}
