// Stand-in for the PayPal SDK: no PayPal account or server can be reached here, so every checkout answers that PayPal is not available, and nothing is paid.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;

public class PayPalCheckout {
    public interface Callback {
        /** orderId is the paid order, or null when nothing was paid; error then says why. */
        void onResult(String orderId, String error);
    }

    public static void pay(Activity activity, BigDecimal amount, String currency, String description, String invoiceNumber,
                           final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, "PayPal is not available on this device");
            }
        });
    }
}
