/*
 * Autoplay page that shows an ad and drives the page timer inherited from
 * AbstractAutoplayFragment. The view is a vertical layout that AdsProxy fills when the view is
 * created, and the proxy is released in onDestroy. start, pause and dispose work on mTimer and the
 * isReady flag. The first start marks the page ready, reports onStarted and starts the timer;
 * later starts resume it.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.common.ads.AdsProxy;

/**
 * Ad page inside the autoplay sequence: shows an ad for the timer's length, then reports finished.
 */
public class AutoplayADFragment extends AbstractAutoplayFragment {
    private AdsProxy adsProxy;

    public static AutoplayADFragment newInstance() {
        return new AutoplayADFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout adsLayout = new LinearLayout(getActivity());
        adsLayout.setOrientation(LinearLayout.VERTICAL);
        adsProxy = new AdsProxy();
        adsProxy.insertAds(getActivity(), adsLayout, 0);
        return adsLayout;
    }

    @Override
    public void onDestroy() {
        if (adsProxy != null)
            adsProxy.destroy();
        super.onDestroy();
    }

    @Override
    public void start() {
        if (mTimer == null)
            return;
        if (isReady) {
            mTimer.resume();
        } else {
            isReady = true;
            if (mCallback != null)
                mCallback.onStarted();
            mTimer.start();
        }
    }

    @Override
    public void pause() {
        // Pause and dispose act only after the first start, so a page that never started leaves
        // the timer untouched.
        if (isReady)
            mTimer.pause();
    }

    @Override
    public void dispose() {
        if (isReady)
            mTimer.cancel();
    }
}
