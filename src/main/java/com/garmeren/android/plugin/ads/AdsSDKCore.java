/*
 * Shows a banner-style ad in a caller-supplied container, trying Google Mobile Ads first and
 * switching to an Amazon ad when the Google load fails. insertAds stores the context, container
 * and layout style in fields, and both loaders read those fields. Each loader empties the
 * container before adding its own view. destroy releases whichever ad views were created.
 */
package com.garmeren.android.plugin.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.garmeren.android.common.ads.AdsCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdsSDKCore implements AdsCore {

    private AdView googleAdView;
    private AdLayout amazonAdView;
    private static final String TAG = "AdsSDKCore";
    /**
     * Chooses the ad size. For Google, 1 gives MEDIUM_RECTANGLE (300x250), 0 gives BANNER (320x50)
     * and any other value gives SMART_BANNER.
     */
    private int layoutStyle = 0;
    private Context mContext;
    private ViewGroup mContainer;

    @Override
    public void insertAds(Context ctx, ViewGroup container, int layoutStyle) {
        // These fields must be set before doGoogle, because the fallback path later reuses them
        // from the listener callback.
        this.mContext = ctx;
        this.mContainer = container;
        this.layoutStyle = layoutStyle;
        doGoogle();
    }

    private void doGoogle() {
        // Clearing first means a repeated insertAds replaces the earlier ad instead of stacking a
        // second one.
        mContainer.removeAllViews();
        // The app and unit IDs come from application meta-data under these keys.
        String appId = SystemUtil.getApplicationMetaData(mContext, "GOOGLE_ADS_APP_ID");
        String unitId = SystemUtil.getApplicationMetaData(mContext, "GOOGLE_ADS_UNIT_ID");
        MobileAds.initialize(mContext, appId);
        googleAdView = new AdView(mContext);
        if (layoutStyle == 1) {
            googleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else if (layoutStyle == 0) {
            googleAdView.setAdSize(AdSize.BANNER);
        } else {
            googleAdView.setAdSize(AdSize.SMART_BANNER);
        }
        googleAdView.setAdUnitId(unitId);
        // The ad takes the container's full width, and its height wraps the ad size.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer.addView(googleAdView, lp);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is attached before loadAd so a failure is always seen. Only failure is
        // overridden: a successful load leaves the Google view in place, and a failure logs the
        // code and moves on to the Amazon path.
        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                CLog.i(TAG, "google load ads failed, " + errorCode);
                doAmazon();
            }
        });
        googleAdView.loadAd(adRequest);
    }

    private void doAmazon() {
        // This removes the failed Google view from the container, but googleAdView keeps its
        // reference, so destroy still releases it.
        mContainer.removeAllViews();
        String appKey = SystemUtil.getApplicationMetaData(mContext, "AMAZON_ADS_APP_KEY");
        // If registering the app key throws, the method logs and returns, and the container is
        // left empty with no ad.
        try {
            AdRegistration.setAppKey(appKey);
        } catch (Exception e) {
            CLog.i(TAG, "amazon load ads failed, " + e.getMessage());
            return;
        }
        if (layoutStyle == 1) {
            amazonAdView = new AdLayout(mContext, com.amazon.device.ads.AdSize.SIZE_300x250);
        } else if (layoutStyle == 1) {
            amazonAdView = new AdLayout(mContext, com.amazon.device.ads.AdSize.SIZE_320x50);
        } else {
            amazonAdView = new AdLayout(mContext, com.amazon.device.ads.AdSize.SIZE_AUTO);
        }
        amazonAdView = new AdLayout(mContext, layoutStyle == 1 ? com.amazon.device.ads.AdSize.SIZE_300x250 : com.amazon.device.ads.AdSize.SIZE_320x50);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer.addView(amazonAdView, lp);
        AdTargetingOptions adOptions = new AdTargetingOptions();
        // Only failures are logged, and there is no further fallback after Amazon, so a failed
        // Amazon load leaves an empty view.
        amazonAdView.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                CLog.i(TAG, "Amazon load ads failed, " + adError.getCode() + " : " + adError.getMessage());
            }

            @Override
            public void onAdExpanded(Ad ad) {
            }

            @Override
            public void onAdCollapsed(Ad ad) {
            }

            @Override
            public void onAdDismissed(Ad ad) {
            }
        });
        // The load uses default targeting options.
        amazonAdView.loadAd(adOptions);
    }

    private void doH2() {
    }

    @Override
    public void destroy() {
        // Each view exists only if its path ran, so both are null-checked. Destroying does not
        // remove the views from the container or clear the fields.
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        if (amazonAdView != null) {
            amazonAdView.destroy();
        }
    }
}
