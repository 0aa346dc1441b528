package com.fortumo.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fortumo's billing SDK. It bills nothing: the purchase history is empty unless a
 * test's own call adds a payment, and no payment broadcast is sent by it.
 */
public class Fortumo {
    /** The action of the payment broadcast that Fortumo sends when a payment's status changes. */
    public static final String ACTION_PAYMENT_BROADCAST = "com.fortumo.android.PAYMENT_BROADCAST";

    private static final String TAG = "Fortumo";
    private static final List<PaymentResponse> history = new ArrayList<>();
    private static boolean loggingEnabled;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        Log.i(TAG, "enablePaymentBroadcast(" + permission + ")");
    }

    public static void disablePaymentBroadcast(Context context) {
        Log.i(TAG, "disablePaymentBroadcast()");
    }

    /** For tests only: records a payment in the history. */
    public static synchronized void addPurchase(PaymentResponse response) {
        history.add(response);
    }

    /**
     * Here only serviceId selects entries; context, inAppSecret and timeoutMs are ignored, and the
     * call answers at once. Fortumo's SDK uses these arguments to look up the service's history.
     */
    public static synchronized List<PaymentResponse> getPurchaseHistory(Context context, String serviceId,
                                                                     String inAppSecret, long timeoutMs) {
        List<PaymentResponse> found = new ArrayList<>();
        for (PaymentResponse response : history) {
            if (serviceId.equals(response.getServiceId())) {
                found.add(response);
            }
        }
        if (loggingEnabled) {
            Log.d(TAG, "getPurchaseHistory(" + serviceId + "): " + found.size());
        }
        return found;
    }
}
