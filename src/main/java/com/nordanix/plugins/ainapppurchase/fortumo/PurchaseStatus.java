/*
 * A value object for one Fortumo payment outcome. It is built either from a PaymentResponse, when
 * Fortumo answers a request or sends a broadcast, or from a row read back by
 * FortumoPersistenceManager. It becomes a Receipt once the caller supplies the SKU and type.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;

/**
 * A payment's state as Fortumo reported it. Billing status: 1 pending, 2 billed, 3 failed. The
 * token is Fortumo's payment ID.
 */
class PurchaseStatus {
    private final String token;
    private final String serviceId;
    private final int billingStatus;
    private final ResponseOrigin responseOrigin;

    PurchaseStatus(String token, String serviceId, int billingStatus, ResponseOrigin responseOrigin) {
        this.token = token;
        this.serviceId = serviceId;
        this.billingStatus = billingStatus;
        this.responseOrigin = responseOrigin;
    }

    static PurchaseStatus from(PaymentResponse response) {
        // The one-argument form is for results returned to the game's own purchase request;
        // FortumoPaymentReceiver passes SERVER_NOTIFICATION explicitly instead.
        return from(response, ResponseOrigin.PURCHASE_REQUEST);
    }

    static PurchaseStatus from(PaymentResponse response, ResponseOrigin responseOrigin) {
        // The payment ID becomes the token, and FortumoPersistenceManager.delete matches rows by
        // that token.
        return new PurchaseStatus(response.getPaymentId(), response.getServiceId(), response.getBillingStatus(),
                responseOrigin);
    }

    String getToken() {
        return token;
    }

    String getServiceId() {
        return serviceId;
    }

    int getBillingStatus() {
        return billingStatus;
    }

    ResponseOrigin getResponseOrigin() {
        return responseOrigin;
    }

    Receipt asReceipt(String sku, InAppPurchaseType type) {
        // Only the token carries over into the receipt. Service ID, billing status and origin are
        // dropped, so the caller must work out the SKU and type itself.
        return new Receipt(token, sku, type);
    }

    @Override
    public String toString() {
        return "PurchaseStatus{token=" + token + ", serviceId=" + serviceId + ", billingStatus=" + billingStatus
                + ", origin=" + responseOrigin + "}";
    }
}
