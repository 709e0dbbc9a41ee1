/*
 * Player fragment that does no playback itself: on view creation it swaps a VideoFragment for the
 * URL in its arguments into the activity's container. Every PlayerFragment control method here is
 * empty and the position is always 0, so callers driving playback through this type get no effect.
 * The "url" argument is set by newInstance and read by init.
 */
package com.garmeren.android.common.player;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.VideoFragment;
import com.garmeren.android.model.Entry;

public class DefaultExoplayerFragment extends PlayerFragment {

    private static final String TAG = "DefaultExoplayerFragment";


    @Override
    public void stopPlayback() {


    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void start() {

    }

    @Override
    public void enableController() {

    }

    @Override
    public void disableController() {

    }

    @Override
    public void release(boolean isCleanUp) {

    }

    @Override
    public int getCurrentPosition() {
        // Fixed at 0 because no player is held here.
        return 0;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_default_ijk_player, container, false);
        // Runs before the view is returned, so getActivity() must already be non-null, which holds
        // during onCreateView.
        init();
        return v;
    }

    @Override
    public void setVideoPath(String path) {

    }

    /**
     * Replaces the activity's R.id.fragment_container, not a view inside this fragment, with no
     * back stack entry: what was there only leads here again, so Back leaves the player.
     */
    public void init() {
        // Expects the "url" key that newInstance puts into the arguments; an instance built
        // without newInstance has no arguments and this line throws.
        String url = getArguments().getString("url");
        FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
        FragmentTransaction transaction= fragmentManager.beginTransaction();
        VideoFragment video=VideoFragment.newInstance(url);
        transaction.replace(R.id.fragment_container,video);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setEntry(Entry entry) {
        super.setEntry(entry);
    }

    /**
     * The only way the "url" argument that init reads gets stored.
     */
    public static PlayerFragment newInstance(String url) {
        PlayerFragment frag = new DefaultExoplayerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }
}
