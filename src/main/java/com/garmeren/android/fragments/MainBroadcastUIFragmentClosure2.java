package com.garmeren.android.fragments;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.GiftPopupWindow;

/**
 * Gift picker callback for MainBroadcastUIFragment.
 */
class MainBroadcastUIFragmentClosure2 implements GiftPopupWindow.Callback {
    final MainBroadcastUIFragment fragment;

    MainBroadcastUIFragmentClosure2(MainBroadcastUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSeleted(Chat chat) {
        // Chats with a positive id are sent as comment type 17 with their cash points; any other
        // choice opens the cash screen for the viewed account.
        if (chat.getId() > 0) {
            fragment.sendComment(17, chat.ID, fragment.photoid, chat.ID + "", null, chat.CashPoints);
        } else {
            ContainerActivity.goForCash(fragment.realActivity,
                    fragment.getString(R.string.for_admire) + " " + fragment.mChat.getAccountName());
        }
    }

    @Override
    public void onDismiss() {
        // Clears the fragment's reference so that a new popup can be created later.
        fragment.giftPopupWindow = null;
    }
}
