package com.fortumo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Part of the stand-in for Fortumo's billing SDK: a payment request, carried to the payment screen.
 */
public class PaymentRequest {
    public static final String EXTRA_SERVICE_ID = "fortumo.service_id";
    public static final String EXTRA_IN_APP_SECRET = "fortumo.in_app_secret";
    public static final String EXTRA_DISPLAY_STRING = "fortumo.display_string";
    public static final String EXTRA_CONSUMABLE = "fortumo.consumable";
    public static final String EXTRA_PRODUCT_NAME = "fortumo.product_name";
    public static final String EXTRA_ICON = "fortumo.icon";

    private final Bundle extras;

    PaymentRequest(Bundle extras) {
        this.extras = extras;
    }

    public Intent toIntent(Context context) {
        return new Intent(context, PaymentActivity.class).putExtras(extras);
    }
}
