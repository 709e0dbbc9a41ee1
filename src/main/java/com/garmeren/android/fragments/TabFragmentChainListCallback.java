/*
 * When the chain list request succeeds with at least one chat, moves the pager of the outer
 * callback's fragment on the UI thread.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.model.Chat;

import java.util.List;

class TabFragmentChainListCallback implements ChainListCallback {
    final TabFragment.FreeClaimEventCallback outer;

    TabFragmentChainListCallback(TabFragment.FreeClaimEventCallback o) {
        outer = o;
    }

    @Override
    public void callback(boolean ret, List<Chat> chats) {
        if (ret && chats.size() > 0) {
            // The page index is the last chat's SubType minus 0x19, so SubType 0x1B selects page
            // 2.
            outer.fragment.mActivity.runOnUiThread(() -> outer.fragment.mViewPager.setCurrentItem(chats.get(chats.size() - 1).SubType - 0x19));
        }
    }
}
