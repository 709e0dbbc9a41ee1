/*
 * Fills the broadcast UI slot with an empty layout and no behaviour: it keeps no comments, ignores
 * parameters, live counts and timers, and only passes refreshed data on to the base class.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class EmptyBroadcastUIFragment extends AbstractBroadcastUIFragment {
    private final static String TAG = "EmptyBroadcastUIFragment";

    private View contentView;

    public EmptyBroadcastUIFragment() {
    }

    public static EmptyBroadcastUIFragment newInstance() {
        return new EmptyBroadcastUIFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_broadcast_empty_ui, container, false);
        configView(contentView);
        return contentView;
    }

    @Override
    public List<Comment> getShownCommentList() {
        // A new empty list is returned on every call, so callers always get an empty list, never
        // null, and may modify it freely.
        return new ArrayList<>();
    }

    @Override
    public void refreshData(Chat broadcast, List<Comment> cList) {
        // Only the base class handles the refresh; this fragment has no views of its own to
        // update.
        super.refreshData(broadcast, cList);
    }

    @Override
    public void setParams(boolean isOwner, boolean ignored, int w, int h) {

    }

    @Override
    public void afterSendComment(Comment comment) {

    }

    @Override
    public void updateLiveCount(int count) {

    }

    @Override
    public void refreshTime(int streamingTime, int timeFromStart) {

    }

    @Override
    public void clearForSwitch() {
    }
}
