package com.garmeren.android.fragments;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

/**
 * Once an event arrives, looks up the user's records on that event's chain and hands them to the
 * pager callback.
 */
class TabFragmentClosure10 extends EventCallback {
    final TabFragment fragment;

    TabFragmentClosure10(TabFragment f) {
        fragment = f;
    }

    @Override
    public void callback(Event event) {
        super.callback(event);
        // ret comes from the EventCallback base, filled by super.callback.
        if (ret == 1 && event != null) {
            fragment.mActivity.runOnUiThread(() -> {
                String pvk = PersistStorage
                        .getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                        .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                // The account's stored private key is passed; an empty string is sent if none is
                // stored.
                ChainUtil.getMeZodic(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, null, pvk, true, null, 100, 102.0, new TabFragmentChainListCallback(this));
            });
        }
    }
}
