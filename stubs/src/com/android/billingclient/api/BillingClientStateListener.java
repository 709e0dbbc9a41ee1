// Stand-in for the billing library's BillingClientStateListener: told whether the connection to the store was set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
