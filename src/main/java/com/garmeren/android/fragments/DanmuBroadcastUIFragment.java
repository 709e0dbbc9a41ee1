/*
 * Subclass of MainBroadcastUIFragment that builds the parent's layout unchanged. It then hides or
 * shows the time and viewer-count row according to the showInfo argument from newInstance.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Broadcast UI of the bullet-comment players: the comments over the video, with the time and
 * viewer count shown only when asked for.
 */
public class DanmuBroadcastUIFragment extends MainBroadcastUIFragment {
    private boolean showInfo;

    public static DanmuBroadcastUIFragment newInstance(boolean showInfo) {
        DanmuBroadcastUIFragment fragment = new DanmuBroadcastUIFragment();
        Bundle args = new Bundle();
        args.putBoolean("showInfo", showInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showInfo = getArguments().getBoolean("showInfo");
        // The parent's root is a FrameLayout whose first child is the time and viewer-count row,
        // so child 0 is the one toggled. GONE also frees the row's space.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ViewGroup) view).getChildAt(0).setVisibility(showInfo ? View.VISIBLE : View.GONE);
        return view;
    }
}
