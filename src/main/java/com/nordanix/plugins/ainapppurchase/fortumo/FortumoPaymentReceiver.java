package com.nordanix.plugins.ainapppurchase.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;

/**
 * Receives Fortumo's payment broadcast (a server notification) and hands it to FortumoIAP.
 */
public class FortumoPaymentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PurchaseStatus status = PurchaseStatus.from(new PaymentResponse(intent), ResponseOrigin.SERVER_NOTIFICATION);
        FortumoIAP.onBroadcastedPurchaseResult(context, status);
    }
}
