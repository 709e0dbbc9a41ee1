/*
 * Shows a Chat as a user row whose profile is resolved asynchronously, then offers add-friend or
 * view-profile on tap. bindData either fetches the profile by a positive account ID, or first maps
 * the chat's onChain value and last name to a user ID through ChainUtil and then fetches that
 * profile. The result is kept in mProfile and copied into the chat. The tap menu acts only after a
 * profile has loaded. An invite applies the chat's onChain contract through ChainUtil; on success
 * it posts a chat change, pushes a friend-request notification and shows a toast.
 */
package com.garmeren.android.view.timeline;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SearchUserNormalHolder extends BaseViewHolder<Chat> {

    private ImageView userIcon;
    private TextView userName;
    private ImageView moreBtn;

    private Chat mChat;
    /**
     * Read from PersistStorage only while empty, then kept for later invites.
     */
    private String pvk;
    /**
     * Taken from the chat's onChain extra on each bind; an invite fails at once when it is empty.
     */
    private String onChain;
    /**
     * Null from the start of each bind until a profile arrives; the tap handler treats it as the
     * loaded flag.
     */
    private Event mProfile;

    public SearchUserNormalHolder(View itemView) {
        super(itemView);
        userName = itemView.findViewById(R.id.user_name);
        userIcon = itemView.findViewById(R.id.user_icon);
        moreBtn = itemView.findViewById(R.id.more_btn);
        itemView.setOnClickListener(view->{
            // Taps before the profile loads do nothing; the profile's ID and last name are copied
            // into the chat so the menu acts on the resolved account.
            if(mChat!=null && mProfile!=null){
                mChat.AccountID = mProfile.getAccountId();
                mChat.m_LastName = mProfile.LastName;
                // Values 1 and 2 given here are the cases tested in onOptionSelected.
                NameValue value = new NameValue(mActivity.getString(R.string.tip_add_friend),1);
                NameValue value1 = new NameValue(mActivity.getString(R.string.see_profile),2);
                List<NameValue> list = new ArrayList<>();
                list.add(value);
                list.add(value1);
                // The cast requires the holder to be hosted in a FragmentActivity.
                OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        if(which == 1){
                            // Inviting one's own account is refused with a toast before any chain
                            // call.
                            if (mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID))
                                Toast.makeText(mActivity, R.string.tip_not_invite_self, Toast.LENGTH_SHORT).show();
                            else {
                                goInviteFriend(String.valueOf(mChat.getAccountId()));
                            }
                        }else if(which == 2){
                            ActivityHelper.goProfile(mActivity,mChat.getAccountId());
                        }
                    }
                });
            }
        });
    }

    private void goInviteFriend(String accountId) {
        // The dialog is not cancelable, so each branch below dismisses it.
        ProgressDialog dialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false,
                false);
        if(TextUtils.isEmpty(pvk)) {
            PersistStorage def = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = def.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The contract applied comes from the chat's onChain extra, not from configuration.
        if (!TextUtils.isEmpty(onChain))
            ChainUtil.apply(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), accountId, pvk, success -> {
                dialog.dismiss();
                if (success) {
                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    // The notification is sent only after a successful apply, addressed with the
                    // invited account ID.
                    postInviteNotification(accountId);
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
        // Loads the current user's own profile to put their first name in the payload; nothing is
        // pushed unless ret is 1 and a profile is returned.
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
                        // Two JSON strings go out together: the news bean of type 11 and the push
                        // entity with notification type 4, both carrying the sender's first name.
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
    public void bindData(Chat chat) {
        this.mChat = chat;
        // Reset so that a recycled row cannot act on the previous chat's profile before the new
        // one arrives.
        mProfile = null;
        onChain = mChat.getExtraInfo("onChain");
        // A positive account ID is fetched directly; zero or negative IDs go through the chain
        // lookup below.
        if (chat.getAccountId() > 0) {
            UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
                @Override
                public void callback(Event event) {
                    // Assigned before switching to the UI thread, whatever ret is; the view is
                    // updated only when ret is 1 and the event is non-null.
                    mProfile = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null) {
                                userName.setText(event.FirstName);
                                FaceLoader.load(mActivity, chat.getAccountId(), com.garmeren.android.utils.Util.getShortName(event.FirstName, event.LastName),
                                        com.garmeren.android.utils.Util.getBackgroundColor(chat.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // The lookup takes the onChain extra and the chat's last name, and reports success, a
            // user ID string and a name.
            ChainUtil.getAccountID(chat.getExtraInfo("onChain"), chat.m_LastName, new IDCallback() {
                @Override
                public void callback(boolean success, String userId, String userName) {
                    // Only a non-empty numeric ID leads to a profile fetch; anything else falls to
                    // the name-only branch.
                    if (success && !TextUtils.isEmpty(userId) && Util.isLong(userId)) {
                        UserProxy.getInstance().getProfile(Long.valueOf(userId), new EventCallback() {
                            @Override
                            public void callback(Event event) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && event != null) {
                                            mProfile = event;
                                            // Copying the profile into the chat keeps its names
                                            // and account ID in line with what the row shows and
                                            // what the tap handler uses.
                                            mChat.m_FirstName = mProfile.FirstName;
                                            mChat.m_LastName = mProfile.LastName;
                                            mChat.AccountID = mProfile.getAccountId();
                                            // The qualified field is needed because the callback
                                            // parameter userName shadows the TextView.
                                            if(TextUtils.isEmpty(mProfile.FirstName)) SearchUserNormalHolder.this.userName.setText("null");
                                            else SearchUserNormalHolder.this.userName.setText(mProfile.FirstName);
                                            FaceLoader.load(mActivity, event.AccountID, com.garmeren.android.utils.Util.getShortName(event.FirstName, event.LastName), com.garmeren.android.utils.Util.getBackgroundColor(event.AccountID), userIcon.getLayoutParams().width, userIcon);
                                        }

                                    }
                                });
                            }
                        });
                    }else{
                        SearchUserNormalHolder.this.userName.setText(userName);
                        // Without an ID the face is drawn for account 0, using the returned name
                        // for both name parts and the current user's color; an empty name leaves
                        // the icon untouched.
                        if(!TextUtils.isEmpty(userName))
                            FaceLoader.load(mActivity, 0L, com.garmeren.android.utils.Util.getShortName(userName, userName), Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID), userIcon.getLayoutParams().width, userIcon);
                    }
                }
            });
        }
    }

    /**
     * Tile width does not affect this row.
     */
    @Override
    public void setTileWidth(int width) {
    }

}
