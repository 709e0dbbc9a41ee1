// Stand-in for the Amazon ads SDK's AdLayout: the banner view; no ad network is reachable, so every load reports NO_FILL.
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final AdSize adSize;
    private AdListener listener;
    private boolean loading;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the targeting options, unlike the Amazon SDK; the failure comes from a posted task,
     * so isLoading stays true until it runs.
     */
    public boolean loadAd(AdTargetingOptions options) {
        loading = true;
        post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad available"));
                }
            }
        });
        return true;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
