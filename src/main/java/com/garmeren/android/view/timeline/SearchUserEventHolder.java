/*
 * Shows an Event as a user row with a letter face and a display name, and opens the user's search
 * profile screen when tapped. The name comes from a per-account alias list stored as JSON in
 * shared preferences, and falls back to the first name. The holder also carries an invite path. It
 * reads a stored pvk string and applies the configured invite contract through ChainUtil behind a
 * blocking progress dialog. It can also build and push a friend-request notification through SNS.
 */
package com.garmeren.android.view.timeline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;

public class SearchUserEventHolder extends BaseViewHolder<Event> {

    private ImageView userIcon;
    private TextView userName;
    private ImageView moreBtn;

    private Event event;
    /**
     * Read from PersistStorage only while empty, then reused by later invites from this holder.
     */
    private String pvk;

    public SearchUserEventHolder(View itemView) {
        super(itemView);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        userIcon = itemView.findViewById(R.id.user_icon);
        moreBtn = itemView.findViewById(R.id.more_btn);
        // The more button is hidden for this row type.
        moreBtn.setVisibility(View.GONE);
        // A single listener serves the holder's lifetime; it reads the event field at tap time, so
        // it follows the latest bind and does nothing before the first one.
        itemView.setOnClickListener(v->{
            if(event!=null) UserInfoActivity.goSearchActivity(mActivity,event.getAccountId());
        });
    }

    private void goInviteFriend(String accountId) {
        // The dialog is not cancelable, so every branch below must dismiss it.
        ProgressDialog dialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false,
                false);
        if(TextUtils.isEmpty(pvk)) {
            PersistStorage def = PersistStorage.getStorage(com.garmeren.android.utils.Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = def.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // Without a configured contract ID nothing is applied, and the failure toast shows at
        // once.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId))
            ChainUtil.apply(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), accountId, pvk, success -> {
                dialog.dismiss();
                if (success) {
                    // On success a ChatChangedEvent with code 2 and an empty Chat is posted, so
                    // that listeners on the bus can react.
                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    Toast.makeText(mActivity, R.string.tip_invite_success, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(mActivity, R.string.tip_invite_friend_failed, Toast.LENGTH_SHORT).show();
                }
            });
        else {
            dialog.dismiss();
            Toast.makeText(mActivity, R.string.tip_invite_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void postInviteNotification(String name) {
        // Fetches the current user's own profile so the payload can carry their first name; the
        // work runs on the UI thread, and only when ret is 1 and a profile came back.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(() -> {
                    if (ret == 1 && event != null) {
                        EosHotNewsBean bean = new EosHotNewsBean();
                        bean.setAccountName(event.FirstName);
                        bean.setTitle(mActivity.getString(R.string.tip_friend_invite));
                        bean.setDescription(AppConfiguration.get().profileInviteContractId);
                        bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        bean.setType(11);
                        // The news bean (type 11) and the push entity (notification type 4) are
                        // serialized separately and pushed together to the chat room named by the
                        // argument.
                        String bookgsonn = new Gson().toJson(bean);

                        // 推送实体
                        Apns apns = new Apns();
                        Apns.ApsBean aps = new Apns.ApsBean();
                        aps.setId("2151752");
                        aps.setBadge("1");
                        aps.setAlert("request to add you as a friend");
                        aps.setFrom(event.FirstName);
                        aps.setNotificationType(4); //  添加好友
                        aps.setMutablecontent(1);
                        aps.setSound("default");
                        apns.setAps(aps);

                        String info = new Gson().toJson(apns);

                        SNS.Account account = new SNS.Account(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME, null);
                        account.pushToChatRoom(bookgsonn, info, name, false);
                    }
                });
            }
        });

    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        // Clearing first matters for recycled rows, because the empty check after the loop relies
        // on the text holding nothing from an earlier bind.
        userName.setText(null);
        FaceLoader.load(mActivity, event.getAccountId(), com.garmeren.android.utils.Util.getShortName(event.FirstName, event.LastName),
                com.garmeren.android.utils.Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);

        SharedPreferences preferences = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
        // The alias list is stored per logged-in account, keyed by the current account ID as a
        // string.
        String contactsitem_string = preferences.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
        if(!TextUtils.isEmpty(contactsitem_string)) {
            ContactAliasCommon contactCommon = new Gson().fromJson(contactsitem_string, ContactAliasCommon.class);
            for(ContactAliasCommon.ResultBean resultBean: contactCommon.getResult()){
                // IDs are compared as strings, so an entry must hold exactly the decimal form of
                // the account ID.
                if (!String.valueOf(event.getAccountId()).equals(resultBean.getId())) continue;
                if (!TextUtils.isEmpty(resultBean.getAlias())){
                    userName.setText(resultBean.getAlias());
                }else{
                    userName.setText(event.FirstName);
                }
                break;
            }
            // The text is still empty here when no entry matched or the list had no entries.
            if(TextUtils.isEmpty(userName.getText())) userName.setText(event.FirstName);
        }else userName.setText(event.FirstName);
    }

    /**
     * Tile width does not affect this row.
     */
    @Override
    public void setTileWidth(int width) {
    }

}
