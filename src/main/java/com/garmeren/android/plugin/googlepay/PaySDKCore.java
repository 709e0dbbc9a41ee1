/*
 * Runs one Google Play purchase per pay call. It builds a BillingClient whose listener receives
 * the purchase result, connects, and once connected launches the billing flow for entry.productID.
 * Every outcome, whether from setup, launch, disconnect or the purchase listener, goes through
 * answer, which hands it to the stored callback.
 */
package com.garmeren.android.plugin.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;

import java.util.List;

/**
 * Google Play in-app purchase of entry.productID. A bought product comes back with its order id
 * under "google_order_id"; any other answer of the store comes back as its message.
 */
public class PaySDKCore implements PayCore {

    private BillingClient billingClient;
    private PayCallback callback;

    @Override
    public void pay(final Activity activity, final PayEntry entry, PayCallback callback) {
        // This replaces any callback from an earlier payment.
        this.callback = callback;
        billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                // Only the first purchase's order id is reported.
                if (responseCode == BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
                    Bundle data = new Bundle();
                    data.putString("google_order_id", purchases.get(0).getOrderId());
                    answer(1, null, data);
                } else {
                    // An OK code without purchases is reported as ERROR, so it still reads as a
                    // failure.
                    fail(responseCode == BillingResponse.OK ? BillingResponse.ERROR : responseCode);
                }
            }
        }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingResponse.OK) {
                    // The launch result replaces the setup code. A non-OK launch fails at once,
                    // while an OK launch waits for onPurchasesUpdated.
                    responseCode = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                            .setSku(entry.productID).setType(BillingClient.SkuType.INAPP).build());
                }
                if (responseCode != BillingResponse.OK) {
                    fail(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is reported as SERVICE_UNAVAILABLE; if an answer has
                // already gone out, it is ignored.
                fail(BillingResponse.SERVICE_UNAVAILABLE);
            }
        });
    }

    private void fail(int responseCode) {
        String message;
        if (responseCode == BillingResponse.USER_CANCELED) {
            message = "Payment canceled";
        } else if (responseCode == BillingResponse.ITEM_UNAVAILABLE) {
            message = "This product is not for sale";
        } else {
            // Any other code is shown in parentheses, for example SERVICE_UNAVAILABLE after a
            // disconnect.
            message = "Google Play billing is unavailable (" + responseCode + ")";
        }
        answer(0, message, null);
    }

    /** Each payment is answered once. */
    private void answer(int result, String message, Bundle data) {
        // The callback is taken and cleared before it is called, so later results of the same
        // payment find null and are dropped.
        PayCallback target = callback;
        callback = null;
        if (target != null) {
            target.payCallback(result, message, data);
        }
    }

    @Override
    public boolean beInstalled(Activity context) {
        return true;
    }

    /**
     * This is empty because results arrive through the billing listeners, not through an activity
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void destroy() {
        // Clearing the callback first drops any result still in flight, and ending the connection
        // releases the client.
        callback = null;
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
