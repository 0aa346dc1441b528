package com.fortumo.android;

import android.os.Bundle;

/**
 * Part of the stand-in for Fortumo's billing SDK: collects what the payment screen shows.
 */
public class PaymentRequestBuilder {
    private final Bundle extras = new Bundle();

    public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
        extras.putString(PaymentRequest.EXTRA_SERVICE_ID, serviceId);
        extras.putString(PaymentRequest.EXTRA_IN_APP_SECRET, inAppSecret);
        return this;
    }

    public PaymentRequestBuilder setDisplayString(String displayString) {
        extras.putString(PaymentRequest.EXTRA_DISPLAY_STRING, displayString);
        return this;
    }

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        extras.putBoolean(PaymentRequest.EXTRA_CONSUMABLE, consumable);
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        extras.putString(PaymentRequest.EXTRA_PRODUCT_NAME, productName);
        return this;
    }

    public PaymentRequestBuilder setIcon(int iconId) {
        extras.putInt(PaymentRequest.EXTRA_ICON, iconId);
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(new Bundle(extras));
    }
}
