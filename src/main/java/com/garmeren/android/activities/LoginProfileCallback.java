/*
 * Handles the free-claim event fetched by LoginHandler. When ret is 1 and an event arrived, it
 * reads this account's stored chain key on the UI thread, using an empty string if none is stored.
 * It then queries the chain with the event's onChain transfer info and hands the outcome to
 * LoginChainCallback; on any other result, login stays where it is.
 */
package com.garmeren.android.activities;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

class LoginProfileCallback extends EventCallback {

    final LoginHandler handler;

    LoginProfileCallback(LoginHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callback(Event result) {
        super.callback(result);
        if (ret == 1 && result != null) {
            handler.activity.runOnUiThread(() -> {
                String myKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                ChainUtil.getMeZodic(result.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, null, myKey, true
                        , null, 100, 102.0, new LoginChainCallback(this));
            });
        }
    }
}
