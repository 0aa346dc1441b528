package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Part of the stand-in for Fortumo's billing SDK: the payment screen. No payment can be made here,
 * so it answers every request unpaid (RESULT_CANCELED with the request's service ID) and finishes.
 */
public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        answer.putExtra(PaymentResponse.EXTRA_SERVICE_ID, getIntent().getStringExtra(PaymentRequest.EXTRA_SERVICE_ID));
        setResult(RESULT_CANCELED, answer);
        finish();
    }
}
