/*
 * Shows one entry in a group-member list, where Chat.Type 2 is an "add member" tile, Type 3 a
 * "remove member" tile and any other type a real member. For members, bindData fetches the profile
 * asynchronously and resolves the shown name in order: the viewer's contact alias, then the
 * member's alias in the cached room data, then the first name. Click handlers read the fields set
 * during binding (mChat, mProfile, chats), so bindData and bindDates must run before the handlers
 * can act. Profile navigation and name lookup both read JSON cached in SharedPreferences under the
 * group key gk.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.adapter.GroupMembersListAdapter;
import com.google.gson.Gson;

import java.util.List;

public class GroupMemberItemHolder extends BaseViewHolder<Chat> {
    private final TextView tvUserName;
    private final ImageView userIcon;
    private Event mProfile;
    private Chat mChat;
    private String onChain;
    private String gk;
    private String pvk;
    private final int type;
    private List<Entry> chats;

    public GroupMemberItemHolder(View itemView, String onChain, String gk, int type, final GroupMembersListAdapter.OnItemClickListener onItemClickListener) {
        super(itemView);
        this.onChain = onChain;
        this.gk = gk;
        this.type = type;
        userIcon = itemView.findViewById(R.id.user_icon);
        tvUserName = itemView.findViewById(R.id.tv_user_name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only real members open a profile from the row; the add and remove tiles react
                // only to taps on their icon.
                if (mChat != null && mChat.Type != 2 && mChat.Type != 3) {
                    if (mProfile != null) {
                        goProfile();
                    }
                }
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String target = null;
                if (mChat != null && mChat.Type == 2) {
                    // Joins the account ids of every Chat entry passed to bindDates with commas,
                    // so entries with ids 11 and 22 give "11,22"; entries that are not Chat are
                    // skipped.
                    for (Entry entry : chats) {
                        if (entry instanceof Chat) {
                            Chat chat = (Chat) entry;
                            if (TextUtils.isEmpty(target)) {
                                target = String.valueOf(chat.getAccountId());
                            } else {
                                target = target + "," + chat.getAccountId();
                            }
                        }
                    }
                    // When vchatid is null the literal 2046552 is passed instead.
                    ContainerActivity.goMessageTarget(mActivity, AppConfiguration.get().vchatid != null ? AppConfiguration.get().vchatid : 2046552, target);
                } else if (mChat != null && mChat.Type == 3) {
                    // The chat's own "onChain" extra is passed here, not the onChain value given
                    // to the constructor.
                    ContainerActivity.goRemoveMember(mActivity, mChat.getExtraInfo("onChain"), gk);
                } else {
                    if (mChat != null) {
                        if (mProfile != null) {
                            goProfile();
                        }
                    }
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is reported only for real members and only when the holder was
                // built with non-empty onChain and gk.
                if (mChat != null && mChat.Type != 2 && mChat.Type != 3) {
                    if (!TextUtils.isEmpty(onChain) && !TextUtils.isEmpty(gk)) {
                        onItemClickListener.onItemDelect(mChat);
                    }
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * Gated by the cached room JSON for gk: in a room of type 2 a profile opens only if the viewer
     * owns the room or it is the viewer's own profile. Other room types always open it, and with
     * no cached room only the viewer's own profile opens.
     */
    private void goProfile() {
        String json = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
        if (!TextUtils.isEmpty(json)) {
            GroupChatItem.ResultBean resultBean = new Gson().fromJson(json, GroupChatItem.ResultBean.class);
            if (resultBean.getType() == 2) {
                // Owner is stored as a string, so the viewer's numeric ACCOUNT_ID is turned into a
                // string before comparing.
                if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                }
            } else {
                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
            }
        } else {
            if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
            }
        }
    }

    @Override
    public void bindData(final Chat data) {
        this.mChat = data;
        // Tiles get a fixed icon and an empty name and skip the profile request entirely.
        if (data.Type == 3) {
            userIcon.setImageResource(R.mipmap.remove_member_icon);
            tvUserName.setText(null);
        } else if (data.Type == 2) {
            userIcon.setImageResource(R.mipmap.add_member_icon);
            tvUserName.setText(null);
        } else {
            // The profile arrives asynchronously; if the holder is rebound before it returns, the
            // late result is dropped.
            UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (mChat != data) {
                        return;
                    }
                    // mProfile is stored before the ret check, so the click handlers see whatever
                    // event came back.
                    mProfile = event;
                    if (ret == 1 && event != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the holder can be
                                // rebound between the callback and the moment this runnable runs.
                                if (mChat != data) {
                                    return;
                                }
                                // Clearing first lets the empty-text check below tell whether a
                                // contact alias was applied.
                                tvUserName.setText(null);
                                // The contact list is cached per viewer, keyed by the viewer's
                                // account id, not by the member's.
                                String json = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE).getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                                if (!TextUtils.isEmpty(json)) {
                                    ContactAliasCommon contactAliasCommon = new Gson().fromJson(json, ContactAliasCommon.class);
                                    List<ContactAliasCommon.ResultBean> resultBeen = contactAliasCommon.getResult();
                                    for (ContactAliasCommon.ResultBean resultBean : resultBeen) {
                                        if (String.valueOf(event.getAccountId()).equals(resultBean.getId())) {
                                            if (!TextUtils.isEmpty(resultBean.getAlias())) {
                                                tvUserName.setText(resultBean.getAlias());
                                            } else {
                                                loadProfile(event, data);
                                            }
                                            break;
                                        }
                                    }
                                    // Covers a member missing from the contact list: the loop ends
                                    // without setting text, so the room alias or first name is
                                    // used.
                                    if (TextUtils.isEmpty(tvUserName.getText())) {
                                        loadProfile(event, data);
                                    }
                                } else {
                                    loadProfile(event, data);
                                }
                                // The avatar is sized to the icon's layout width, and the initials
                                // come from the first and last name.
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId().longValue()), userIcon.getLayoutParams().width, userIcon);

                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Looks up this chat's account in the cached room members for gk: a non-empty member alias
     * wins; otherwise, or when the member or cache is absent, the event's first name is shown.
     */
    private void loadProfile(Event event, Chat chat) {
        String json = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
        if (!TextUtils.isEmpty(json)) {
            GroupChatItem.ResultBean roomItemBean = new Gson().fromJson(json, GroupChatItem.ResultBean.class);
            List<GroupChatItem.ResultBean.MembersBean> memberBeen = roomItemBean.getMembers();
            for (GroupChatItem.ResultBean.MembersBean membersBean : memberBeen) {
                if (String.valueOf(chat.getAccountId()).equals(membersBean.getAccount())) {
                    if (!TextUtils.isEmpty(membersBean.getAlias())) {
                        tvUserName.setText(membersBean.getAlias());
                    } else {
                        tvUserName.setText(event.FirstName);
                    }
                    break;
                }
            }
            if (TextUtils.isEmpty(tvUserName.getText())) {
                tvUserName.setText(event.FirstName);
            }
        } else {
            tvUserName.setText(event.FirstName);
        }
    }

    @Override
    public void bindDates(List<Entry> chatList) {
        // Keeps the list that the add tile's icon click walks to build its target string.
        this.chats = chatList;
    }


}
