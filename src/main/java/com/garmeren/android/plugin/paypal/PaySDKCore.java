/*
 * Hands one payment to PayPalCheckout.pay and turns its single callback into the PayCallback
 * result.
 */
package com.garmeren.android.plugin.paypal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;
import com.paypal.android.sdk.payments.PayPalCheckout;

import java.math.BigDecimal;

/**
 * PayPal checkout of the entry's amount, with its order id as the invoice. A paid order comes back
 * under "paypal_order_id"; anything else comes back as PayPal's message.
 */
public class PaySDKCore implements PayCore {

    @Override
    public void pay(Activity activity, PayEntry entry, final PayCallback callback) {
        // String.valueOf builds the BigDecimal from the amount's printed text, so 0.1 stays
        // exactly 0.1.
        PayPalCheckout.pay(activity, new BigDecimal(String.valueOf(entry.amount)), entry.currency, entry.description, entry.orderID,
                new PayPalCheckout.Callback() {
                    @Override
                    public void onResult(String orderId, String error) {
                        // A null order id means failure, with PayPal's error text as the message;
                        // any non-null id counts as paid.
                        if (orderId == null) {
                            callback.payCallback(0, error, null);
                            return;
                        }
                        Bundle data = new Bundle();
                        data.putString("paypal_order_id", orderId);
                        callback.payCallback(1, null, data);
                    }
                });
    }

    @Override
    public boolean beInstalled(Activity context) {
        // This always reports the method as installed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Nothing is kept between calls, so there is no activity result to handle and nothing to
     * release.
     */
    @Override
    public void destroy() {
    }
}
