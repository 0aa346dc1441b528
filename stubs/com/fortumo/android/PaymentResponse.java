package com.fortumo.android;

import android.content.Intent;

/**
 * Part of the stand-in for Fortumo's billing SDK: a payment's answer, read from the payment
 * screen's result or from the payment broadcast. Billing status: 1 pending, 2 billed, 3 failed.
 */
public class PaymentResponse {
    public static final String EXTRA_SERVICE_ID = PaymentRequest.EXTRA_SERVICE_ID;
    public static final String EXTRA_BILLING_STATUS = "fortumo.billing_status";
    public static final String EXTRA_PAYMENT_ID = "fortumo.payment_id";

    private final Intent data;

    public PaymentResponse(Intent data) {
        this.data = data;
    }

    public String getServiceId() {
        return data.getStringExtra(EXTRA_SERVICE_ID);
    }

    public int getBillingStatus() {
        return data.getIntExtra(EXTRA_BILLING_STATUS, 0);
    }

    public String getPaymentId() {
        return data.getStringExtra(EXTRA_PAYMENT_ID);
    }
}
