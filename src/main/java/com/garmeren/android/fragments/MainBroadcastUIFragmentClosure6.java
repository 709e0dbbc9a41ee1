package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Chat callback that refreshes the live viewer count with the returned chat.
 */
class MainBroadcastUIFragmentClosure6 extends ChatCallback {
    final MainBroadcastUIFragment fragment;

    MainBroadcastUIFragmentClosure6(MainBroadcastUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void callback(final Chat chat, List<Comment> datas) {
        // The callback may arrive off the main thread, so the UI update is posted to the activity.
        fragment.realActivity.runOnUiThread(() -> fragment.upDateLiveCount(chat));
    }
}
