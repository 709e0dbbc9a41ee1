/*
 * Handles the accept and cancel buttons of call and invite notifications. An ACTION_BUTTON
 * broadcast carries a button code, chain id ("onChain"), group key, sender account id and type.
 * One of two fixed notification ids is cancelled by type. On accept, type 10 joins a group invite;
 * any other type accepts an invite from the sender. That path loads the sender's profile, accepts
 * on chain with the stored key, creates a group chat, subscribes both accounts to its topic, sends
 * a greeting comment and opens the room.
 */
package com.garmeren.module.baidu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.google.gson.Gson;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Private key cached after the first lookup in dealWithAcceptInvite, for later accepts on the
     * same receiver instance; dealWithAccept reads its own local copy instead.
     */
    private String pvk;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(BaiduPushMessageReceiver.ACTION_BUTTON)) {
            // Missing extras default to button 0 (no action), accountId -1 (invite path skipped)
            // and type 10 (group path).
            int buttonTag = intent.getIntExtra(BaiduPushMessageReceiver.INTENT_BUTTONID_TAG, 0);
            String onChain = intent.getStringExtra("onChain");
            String gk = intent.getStringExtra("gk");
            long from = intent.getLongExtra("accountId", -1);
            int type = intent.getIntExtra("type",10);

            // Notification 287 or 290 is dismissed by type before the button is handled, so cancel
            // and accept both clear it.
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null){
                if(type == 10){
                    notificationManager.cancel(287);
                }else{
                    notificationManager.cancel(290);
                }
            }

            // Cancel needs nothing beyond the dismissal above.
            if (buttonTag == BaiduPushMessageReceiver.BUTTON_CANCEL) {

            } else if (buttonTag == BaiduPushMessageReceiver.BUTTON_ACCEPT){
                // Precondition: the receiving Context must be an Activity, since both handlers
                // cast it and call runOnUiThread on it.
                if(type == 10){
                    dealWithAccept((Activity) context,gk,onChain);
                }else{
                    dealWithAcceptInvite((Activity) context,onChain,from);
                }
            }
        }
    }

    /**
     * Skipped when the chain id is empty or no sender id arrived (-1).
     */
    private void dealWithAcceptInvite(final Activity mActivity,final String onChain,final long from){
        if(!TextUtils.isEmpty(onChain) && from != -1){
            // The profile supplies the sender's account id for the chain calls and FirstName for
            // the room title; the remaining steps run on the UI thread.
            UserProxy.getInstance().getProfile(from, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ret == 1 && event != null){
                                // Key loaded once from the same MD5-named storage the push
                                // receiver reads; if it is still empty, the flow stops without a
                                // message.
                                if(TextUtils.isEmpty(pvk)){
                                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                }
                                if (!TextUtils.isEmpty(pvk)) {
                                    // Accept is sent with chain id, own id and sender id; the
                                    // group-chat step follows only on success.
                                    ChainUtil.accept(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(event.getAccountId()), pvk, new StateCallback() {
                                        @Override
                                        public void callback(boolean state) {
                                            if (state) {
                                                // Posts the same ChatChangedEvent, code 2 with an
                                                // empty Chat, that dealWithAccept posts on success.
                                                EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                // Without a configured profileGroupChatId, only the
                                                // success toast is shown.
                                                if(!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)){
                                                    ChainUtil.createGroupChat(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(event.getAccountId()), pvk, new IDCallback() {
                                                        @Override
                                                        public void callback(boolean state, String gk, String tagAction) {
                                                            if(state && !TextUtils.isEmpty(gk)){
                                                                // Both accounts are subscribed to "group-" plus the
                                                                // new key, e.g. gk "abc" gives "group-abc".
                                                                final String topic = "group-"+gk;
                                                                ChainUtil.subscribeTopic(topic,String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                                                ChainUtil.subscribeTopic(topic,String.valueOf(event.getAccountId()));
                                                                // Greeting bean with own id, current time and the
                                                                // tip_friend text, sent as JSON as a comment in the
                                                                // new group.
                                                                EosHotNewsBean bean = new EosHotNewsBean();
                                                                bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                                                                bean.setCreate_time(System.currentTimeMillis());
                                                                bean.setDescription(mActivity.getString(R.string.tip_friend));
                                                                String message = new Gson().toJson(bean);
                                                                ChainUtil.sendGroupChatComment(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, message, pvk, new IDCallback() {
                                                                    @Override
                                                                    public void callback(boolean state, String idString, String toString, int type) {
                                                                        // The room opens whatever the send result, titled
                                                                        // with the sender's first name.
                                                                        ChainChatRoomActivity.goGroupChatRoom(mActivity,2,AppConfiguration.get().profileGroupChatId,event.FirstName,gk,false);
                                                                    }
                                                                });
                                                            }else{
                                                                Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }else{
                                                    Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                                                }
                                                Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the key fresh on every call, sends the group invite accept with chain id, own id and
     * group key, and reports the result on the UI thread.
     */
    private void dealWithAccept(final Activity context,String gkey,String onChain){
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID,"");
        ChainUtil.acceptGroupInviteAccept(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),gkey,pvk,new StateCallback(){
            @Override
            public void callback(boolean code) {
                if(!code){
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    // On success it also posts ChatChangedEvent so listeners see the joined group.
                    context.runOnUiThread(() -> {
                        Toast.makeText(context, R.string.tip_accept_success, Toast.LENGTH_SHORT).show();
                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    });
                }
            }
        });
    }
}
