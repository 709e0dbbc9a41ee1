/*
 * Renders a chat-list row for a group invite. When the message body is JSON it is parsed into an
 * invite bean, then the sender's profile and the group's on-chain info are fetched asynchronously
 * to fill the notice text, the avatar and the group icon. bindData stores the bound Chat in mData
 * and reads pvk before both loads start, and the profile callback checks its captured Chat against
 * mData before touching any view. The sender's display name comes from a contact alias, then a
 * group-member alias, then the profile first name, using JSON cached in the "room_item" and
 * "contacts_item" SharedPreferences.
 */
package com.garmeren.module.eos.holder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.bean.GroupChatMessage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.JoinLayout;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GroupInviteChatViewHolder extends BaseViewHolder<Chat> {
    public TextView groupMessage;
    public TextView groupTitle;
    private final ImageView ivUserIcon;
    private Chat mData;

    private String pvk;
    private final ImageView ivFailedState;
    private final TextView tvUserName;
    /**
     * Holds the invite parsed from the last JSON message; bindData replaces it only on the JSON
     * path, so a non-JSON bind leaves the previous value in place for the click handler.
     */
    private EosHotNewsBean eosHotNewsBean;
    private Event mProfile;
    private final ImageView groupIcon;
    /**
     * Counts finished member-profile replies for the composite group icon; it is reset to zero
     * before each round of requests.
     */
    private int loadIndex;
    private final FontTextView timeContentView;

    public GroupInviteChatViewHolder(View itemView, final OnItemClickListener mItemListener) {
        super(itemView);

        // Registration happens once per holder at construction, not on every bind.
        EventBus.getBus().register(GroupInviteChatViewHolder.this);

        ivUserIcon = itemView.findViewById(R.id.iv_user_icon);
        groupMessage = itemView.findViewById(R.id.group_message);
        groupTitle = itemView.findViewById(R.id.group_title);
        tvUserName = itemView.findViewById(R.id.tv_user_name);
        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        groupIcon = itemView.findViewById(R.id.group_icon);
        timeContentView = itemView.findViewById(R.id.time_content_view);

        LinearLayout ll_group = itemView.findViewById(R.id.text_content_view);
        // The invite screen opens only when the item is not selected, the chat carries an
        // "onChain" extra and the parsed invite has a non-empty gk; the extra, the invite name and
        // gk are passed on.
        ll_group.setOnClickListener(v -> {
            if (!mData.getSelect() && mData != null && mData.hasExtraInfo("onChain")) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getGk())) {
                    ContainerActivity.groupInvite(mActivity, mData.getExtraInfo("onChain"), eosHotNewsBean.getName(), eosHotNewsBean.getGk());
                }
            }
        });

        // Avatar clicks open the sender's profile unless the item is currently selected.
        ivUserIcon.setOnClickListener(v -> {
            if (!mData.getSelect()) {
                ActivityHelper.goProfile(mActivity, mData.getAccountId());
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        this.mData = item;
        tvUserName.setVisibility(View.GONE);

        // pvk is read from a PersistStorage file named by the md5 of "eos_keys_" plus the app id,
        // under "_user_pvk" plus the current account id, defaulting to an empty string;
        // loadGroupInfo passes it on.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ivFailedState.setVisibility(View.GONE);

        // A ModifyTime of -1 shows the timestamp; CreateTime is in seconds and is multiplied by
        // 1000 for milliseconds, so 60 becomes 60000.
        if (mData.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, (long) mData.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }

        // Only JSON bodies start the loads; otherwise both text views are cleared so a recycled
        // row does not keep the previous row's text.
        if (ChainUtil.isJson(mData.Message)) {
            eosHotNewsBean = new Gson().fromJson(mData.Message, EosHotNewsBean.class);
            loadUserInfo(mData.getAccountId());
            loadGroupInfo();
        } else {
            groupMessage.setText(null);
            groupTitle.setText(null);
        }

    }

    private void loadUserInfo(Long accountId) {
        // Captured so a late reply can tell whether this holder has since been rebound to another
        // Chat; the check is by reference, not by content.
        final Chat requestedData = mData;
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {

            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is applied only when ret is 1, the event is non-null and the
                        // holder is still bound to the Chat that made the request.
                        if (ret == 1 && event != null && requestedData == mData) {
                            mProfile = event;

                            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE);
                            // tag_Action is the key for the cached group JSON; when nothing is
                            // cached the notice falls back to the profile first name.
                            String groupItemResult = sharedPreferences.getString(mData.tag_Action, "");
                            if (!TextUtils.isEmpty(groupItemResult)) {
                                Gson groupItemResultGson = new Gson();
                                GroupChatItem.ResultBean groupItem = groupItemResultGson.fromJson(groupItemResult, GroupChatItem.ResultBean.class);

                                // For groups of type 11, or when the sender is the current
                                // account, the notice uses the first name directly and the
                                // separate name view stays hidden.
                                if (groupItem.getType() == 11 || AppConfiguration.get().ACCOUNT_ID.equals(accountId)) {
                                    tvUserName.setVisibility(View.GONE);
                                    groupMessage.setText(event.FirstName + mActivity.getString(R.string.tip_accept_notification) + eosHotNewsBean.getName());
                                } else {
                                    tvUserName.setVisibility(View.VISIBLE);
                                    tvUserName.setText(null);
                                    // Prefer the alias the current user gave this contact
                                    SharedPreferences contactsPreferences = mActivity.getSharedPreferences("contacts_item", Activity.MODE_PRIVATE);
                                    // The contacts cache is keyed by the current account id; its
                                    // list is scanned for an entry whose id equals the sender id
                                    // as a string.
                                    String contactJson = contactsPreferences.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                                    if (!TextUtils.isEmpty(contactJson)) {
                                        Gson contactGson = new Gson();
                                        ContactAliasCommon contactAliasCommon = contactGson.fromJson(contactJson, ContactAliasCommon.class);
                                        List<ContactAliasCommon.ResultBean> contactsList = contactAliasCommon.getResult();
                                        for (int j = 0; j < contactsList.size(); j++) {
                                            ContactAliasCommon.ResultBean contact = contactsList.get(j);
                                            if (String.valueOf(mData.getAccountId()).equals(contact.getId())) {
                                                if (!TextUtils.isEmpty(contact.getAlias())) {
                                                    tvUserName.setText(contact.getAlias());
                                                    groupMessage.setText(tvUserName.getText() + mActivity.getString(R.string.tip_accept_notification) + eosHotNewsBean.getName());
                                                } else {
                                                    loadUserName(groupItem, event);
                                                }
                                                // Only the first matching contact is used, whether
                                                // it yields an alias or falls back to the member
                                                // lookup.
                                                break;
                                            }
                                        }
                                        // When no contact matched, the name view is still empty
                                        // from the reset above, so the group-member lookup is used
                                        // instead.
                                        if (TextUtils.isEmpty(tvUserName.getText())) {
                                            loadUserName(groupItem, event);
                                        }
                                    } else {
                                        loadUserName(groupItem, event);
                                    }
                                }
                            } else {
                                groupMessage.setText(event.FirstName + mActivity.getString(R.string.tip_accept_notification) + eosHotNewsBean.getName());
                            }
                            // The avatar is drawn from the sender's account id, a short name and
                            // an id-derived background colour, sized to the icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the member alias, or the profile first name when the alias is empty, for the member
     * whose account equals the sender id; if no member matches, the name view keeps its current
     * text and the notice is still built from it.
     */
    private void loadUserName(GroupChatItem.ResultBean groupItem, Event event) {
        for (GroupChatItem.ResultBean.MembersBean memberBean : groupItem.getMembers()) {
            if (String.valueOf(mData.getAccountId()).equals(memberBean.getAccount())) {
                if (TextUtils.isEmpty(memberBean.getAlias())) {
                    tvUserName.setText(event.FirstName);
                } else {
                    tvUserName.setText(memberBean.getAlias());
                }
                break;
            }
        }
        groupMessage.setText(tvUserName.getText() + mActivity.getString(R.string.tip_accept_notification) + eosHotNewsBean.getName());
    }

    private void loadGroupInfo() {
        // A null chat in the reply leaves the icon untouched; otherwise the group data is read
        // from the "room_item" cache under gk, not from the returned chat.
        ChainUtil.getGroupInfo(mData.getExtraInfo("onChain"), eosHotNewsBean.getGk(), pvk, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (chat == null) {
                    return;
                }
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE);
                String roomDataResult = sharedPreferences.getString(eosHotNewsBean.getGk(), "");
                Gson groupDataResultGson = new Gson();
                GroupChatMessage.ResultBean groupDataResultBean = groupDataResultGson.fromJson(roomDataResult, GroupChatMessage.ResultBean.class);
                List<GroupChatMessage.ResultBean.MembersBean> members = groupDataResultBean.getMembers();
                // With a cover URL, Picasso loads it resized to a square of the icon width and
                // centre-cropped, plays a scale animation on success and shows the shadow image on
                // error.
                if (!TextUtils.isEmpty(groupDataResultBean.getCover())) {
                    Picasso.with(mActivity).load(groupDataResultBean.getCover()).resize(groupIcon.getLayoutParams().width, groupIcon.getLayoutParams().width).centerCrop().into(groupIcon, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            ImageScaleAnimation animation = new ImageScaleAnimation(groupIcon);
                            animation.start();
                        }

                        @Override
                        public void onError() {
                            groupIcon.setImageResource(R.mipmap.shadow);
                        }
                    });
                } else {
                    // Without a cover, a composite icon is built from at most JoinLayout.max()
                    // members; with 7 members and a max of 4, both arrays get 4 slots and 4
                    // profile requests are sent.
                    final Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
                    final String[] names = new String[Math.min(members.size(), JoinLayout.max())];
                    loadIndex = 0;
                    for (int i = 0; i < Math.min(members.size(), JoinLayout.max()); i++) {
                        // Each slot is prefilled with the current account id and EOS account name,
                        // so it holds a value before its reply arrives.
                        ids[i] = AppConfiguration.get().ACCOUNT_ID;
                        names[i] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                        final int finalPosition = i;
                        UserProxy.getInstance().getProfile(Long.valueOf(members.get(i).getAccount()), new EventCallback() {

                            @Override
                            public void callback(final Event event) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Every reply, success or failure, advances the counter;
                                        // replies can arrive in any order, and each writes only
                                        // its own slot through finalPosition.
                                        loadIndex++;
                                        if (ret == 1 && event != null) {
                                            ids[finalPosition] = event.getAccountId();
                                            names[finalPosition] = event.FirstName;
                                            if (!TextUtils.isEmpty(names[finalPosition])) {
                                                // Only the first letter of the first name is kept,
                                                // for example "Anna" becomes "A"; an empty name
                                                // becomes "U".
                                                names[finalPosition] = names[finalPosition].substring(0, 1);
                                            } else {
                                                names[finalPosition] = "U";
                                            }

                                            // The composite is drawn once, by whichever reply
                                            // brings the counter up to the slot count, for example
                                            // the third reply when there are three slots.
                                            if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                                FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L, ids, names, groupIcon.getLayoutParams().width, (Bitmap bitmap) -> groupIcon.setImageBitmap(bitmap));
                                            }
                                        } else {
                                            // A failed reply fills its slot with the current
                                            // account id and "U" so the composite can still be
                                            // drawn.
                                            ids[finalPosition] = AppConfiguration.get().ACCOUNT_ID;
                                            names[finalPosition] = "U";
                                            if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                                FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L, ids, names, groupIcon.getLayoutParams().width, (Bitmap bitmap) -> groupIcon.setImageBitmap(bitmap));
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Tile width is not used by this holder, so the override does nothing.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
