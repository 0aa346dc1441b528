/*
 * Lists the three kinds of product that a purchase request and a receipt can carry.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * Managed items are owned once; unmanaged ones are consumed and may be bought again.
 */
public enum InAppPurchaseType {
    INAPPPURCHASE_MANAGED,
    INAPPPURCHASE_UNMANAGED,
    SUBSCRIPTION
}
