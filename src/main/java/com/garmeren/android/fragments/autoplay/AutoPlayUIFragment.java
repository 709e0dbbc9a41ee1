/*
 * Overlay for autoplay that shows a circular progress bar, a close button, a grid button and an ad
 * area. Close posts an ExitEvent on the shared event bus, and grid goes to the callback given at
 * creation. Progress values are pushed in from outside through updateProgress. The isMoment flag
 * hides the ad area, yet ads are still requested into it and released in onDestroy.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.widget.CircleProgressBar;

public class AutoPlayUIFragment extends Fragment {
    private CircleProgressBar progressView;
    private AutoplayUICallback mCallback;
    private View closeBtn;
    private View gridBtn;
    private LinearLayout adViewGroup;
    private AdsProxy adsProxy;
    private boolean isMoment;

    /**
     * The flag is kept in the arguments; the callback lives only in a field, so a fragment
     * recreated by the system has a null callback.
     */
    public static AutoPlayUIFragment newInstance(AutoplayUICallback callback, boolean isMoment) {
        AutoPlayUIFragment instance = new AutoPlayUIFragment();
        instance.mCallback = callback;
        instance.isMoment = isMoment;
        Bundle args = new Bundle();
        args.putBoolean("isMoment", isMoment);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_auto_play_ui, container, false);
        if (getArguments() != null) {
            // The argument overrides the field so a recreated fragment recovers the flag; the
            // field serves only as default when the key is missing.
            isMoment = getArguments().getBoolean("isMoment", isMoment);
        }
        closeBtn = root.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new ExitEvent());
            }
        });
        gridBtn = root.findViewById(R.id.grid_btn);
        gridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check keeps the tap harmless when no callback is set.
                if (mCallback != null)
                    mCallback.showGridLayout();
            }
        });
        progressView = (CircleProgressBar) root.findViewById(R.id.progress_view);
        adViewGroup = (LinearLayout) root.findViewById(R.id.ad_container);
        // Moments hide the ad area; every other case shows it.
        if(isMoment){
            adViewGroup.setVisibility(View.GONE);
        } else {
            adViewGroup.setVisibility(View.VISIBLE);
        }
        // Ads are inserted even when the container is hidden; the proxy is kept so onDestroy can
        // release it.
        adsProxy = new AdsProxy();
        adsProxy.insertAds(getActivity(), adViewGroup, 0);
        return root;
    }

    @Override
    public void onDestroy() {
        if(adsProxy!=null){
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Works only after onCreateView, the one place progressView is assigned; the value goes to the
     * bar unchanged.
     */
    public void updateProgress(int progress) {
        progressView.setProgress(progress);
    }

    public interface AutoplayUICallback {
        public void showGridLayout();
    }
}
