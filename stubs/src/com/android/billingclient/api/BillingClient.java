// Stand-in for the billing library's BillingClient: there is no store on this device, so setup answers BILLING_UNAVAILABLE and nothing is sold; only a test's own call to setTestStore makes products available.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static List<SkuDetails> sTestStore;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** For tests only: the products a store would offer; null (the default) means no store. */
    public static void setTestStore(List<SkuDetails> products) {
        sTestStore = products;
    }

    public static Builder newBuilder(Context context) {
        // The context is dropped here, while the Play billing library uses it to bind to the
        // store's service.
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Readiness comes only from whether a test store is set when this posted setup
                // runs, so a store set after startConnection but before that still counts, and
                // isReady stays false until then; the Play billing library asks the store's
                // service instead.
                mReady = sTestStore != null;
                listener.onBillingSetupFinished(mReady ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReady || sTestStore == null) {
                    listener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null);
                    return;
                }
                List<SkuDetails> result = new ArrayList<>();
                for (SkuDetails details : sTestStore) {
                    if (params.getSkusList().contains(details.getSku())
                            && (params.getSkuType() == null || params.getSkuType().equals(details.getType()))) {
                        result.add(details);
                    }
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, result);
            }
        });
    }

    /**
     * There is no store's purchase screen here: without a store this answers BILLING_UNAVAILABLE, a product that the test
     * store lacks is ITEM_UNAVAILABLE, and for one that it has the buyer never confirms, so the listener hears
     * USER_CANCELED.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady || sTestStore == null)
            return BillingResponse.BILLING_UNAVAILABLE;
        boolean listed = false;
        for (SkuDetails details : sTestStore)
            listed |= details.getSku().equals(params.getSku());
        if (!listed)
            return BillingResponse.ITEM_UNAVAILABLE;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
