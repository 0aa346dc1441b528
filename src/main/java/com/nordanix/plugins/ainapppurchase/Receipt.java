/*
 * An immutable value for what a purchase produced. PurchaseStatus.asReceipt builds one from a
 * Fortumo payment ID plus a SKU and type supplied by the caller.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * A billed purchase. The game hands its token, SKU and type back to AInAppPurchase.confirm.
 */
public class Receipt {
    private final String token;
    private final String sku;
    private final InAppPurchaseType type;

    public Receipt(String token, String sku, InAppPurchaseType type) {
        this.token = token;
        this.sku = sku;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    public InAppPurchaseType getType() {
        return type;
    }

    @Override
    public String toString() {
        // PrintingCallbacks prints this text, and a field that is not set prints as null.
        return "Receipt{token=" + token + ", sku=" + sku + ", type=" + type + "}";
    }
}
