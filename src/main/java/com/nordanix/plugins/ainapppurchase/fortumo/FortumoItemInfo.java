/*
 * Immutable settings for one item sold through Fortumo. The game builds one per item and passes
 * them to the FortumoIAP constructor as a list, as UnityHostExample does with a gem pack and a
 * no_ads item.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

/**
 * One item the game sells through Fortumo: its SKU, the Fortumo service that bills it, and how the
 * payment screen shows it. An icon ID of 0 means no icon.
 */
public class FortumoItemInfo {
    private final String sku;
    private final String serviceId;
    private final String inApplicationSecret;
    /**
     * Decides whether the bought item is consumed and can be bought again (unmanaged) or kept once
     * owned (managed).
     */
    private final InAppPurchaseType type;
    /**
     * May be null; UnityHostExample's no_ads item has no display string, so callers of
     * getDisplayString must allow for null.
     */
    private final String displayString;
    private final String productName;
    private final int iconId;

    public FortumoItemInfo(String sku, String serviceId, String inApplicationSecret, InAppPurchaseType type,
                           String displayString, String productName, int iconId) {
        this.sku = sku;
        this.serviceId = serviceId;
        this.inApplicationSecret = inApplicationSecret;
        this.type = type;
        this.displayString = displayString;
        this.productName = productName;
        this.iconId = iconId;
    }

    public String getSku() {
        return sku;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getInApplicationSecret() {
        return inApplicationSecret;
    }

    public InAppPurchaseType getType() {
        return type;
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getProductName() {
        return productName;
    }

    public int getIconId() {
        return iconId;
    }
}
