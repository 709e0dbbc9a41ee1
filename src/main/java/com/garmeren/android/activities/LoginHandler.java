/*
 * Decides where the login screen goes once a message arrives on its handler. For message code 1
 * with an API domain set and a claim type other than 23 or 10000, it either shows the switch
 * screen, fetches the claim event, or opens the main screen. In the other cases, a profile without
 * a "czAddress" entry gets a new wallet's public key saved into its transfer info before moving
 * on. Callbacks receive this handler so they can continue the flow.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;

import java.util.List;
import java.util.Map;

class LoginHandler extends Handler {

    /**
     * The screen whose profile is read and whose navigation is driven.
     */
    final LoginActivity activity;

    LoginHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message m) {
        if (m.what == 1) {
            // For example, a claim type of 23 fails this test and falls through to the wallet
            // branch below.
            if (!TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain)
                    && AppConfiguration.get().freeClaimType != 10000 && AppConfiguration.get().freeClaimType != 23) {
                if (!activity.mProfile.hasTransferInfo("czAddress")) {

                    // A profile without "czAddress" is sent to the switch screen with code 23.
                    activity.showUI(new LoginSwitchEvent(23));

                } else {
                    // Only claim type 100 loads the claim event first; any other type goes
                    // straight to the main screen.
                    if (AppConfiguration.get().freeClaimType == 100)
                        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new LoginProfileCallback(this));
                    else {
                        activity.startActivity(new Intent(activity, MainActivity.class));
                        // Finishing removes the login screen, so Back does not return to it.
                        activity.finish();
                    }
                }
            } else {
                if (activity.mProfile != null && AppConfiguration.get().ERCWalletEnabled == 1 && !activity.mProfile.hasTransferInfo("czAddress")) {
                    Map<String, String> subMap = activity.mProfile.parseTransferInfo();
                    // Only the generated "publicKey" is stored in the profile, under "czAddress".
                    Map<String, String> walletMap = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                    subMap.put("czAddress", walletMap.get("publicKey"));
                    List<NameValue> list = NameValue.list();
                    list.add(new NameValue("transferinfo", activity.mProfile.joinTransferInfo(subMap)));
                    EventProxy.getInstance().eventApi(activity.mProfile.ID, list, new LoginWalletSaveCallback(this));
                } else {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }
            }
        } else {
            // Any message code other than 1 skips the domain check and saves through the retry
            // callback.
            if (activity.mProfile != null && AppConfiguration.get().ERCWalletEnabled == 1 && !activity.mProfile.hasTransferInfo("czAddress")) {
                Map<String, String> subMap = activity.mProfile.parseTransferInfo();
                Map<String, String> walletMap = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                subMap.put("czAddress", walletMap.get("publicKey"));
                List<NameValue> list = NameValue.list();
                list.add(new NameValue("transferinfo", activity.mProfile.joinTransferInfo(subMap)));
                EventProxy.getInstance().eventApi(activity.mProfile.ID, list, new LoginWalletSaveRetryCallback(this));
            } else {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        }
    }
}
