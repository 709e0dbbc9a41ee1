/*
 * Shows one group-chat message that points to a live or recorded broadcast, inside a list adapter.
 * bindData stores the message, parses its JSON body for a stream ID and starts two asynchronous
 * loads: the broadcast chat (loadLiveChat), which fills the title, cover, duration and action
 * label, and the sender's profile, which fills the avatar and display name. Both replies are
 * applied on the UI thread and dropped if the holder has been rebound to another message by then.
 * The click listeners set in the constructor read mData and mLiveChat, so they act on whatever the
 * last bindData and loadLiveChat left there. Group settings and contact aliases are read as JSON
 * strings from the "room_item" and "contacts_item" shared preferences.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.RtmpPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class GroupLiveViewHolder extends BaseViewHolder<Chat> {

    private final static int ACTION_COPY = 1;
    private final static int ACTION_DELECT = 2;

    private final ImageView videoCoverView;
    private final TextView durationView;

    private final TextView actionView;
    private final TextView titleView;

    private final ImageView userIcon;
    private final FontTextView tvUserName;
    private final ImageView ivFailedState;
    private final ImageView ivLockState;
    private final FontTextView timeContentView;
    public TextView textView;

    /**
     * Message currently bound; the async callbacks compare against it to detect a rebind, and
     * every listener reads it at click time.
     */
    private Chat mData;
    private String pvk;
    private Event mProfile;
    /**
     * Broadcast chat loaded from the message's stream ID. bindData resets it to null, so a tap on
     * the item does nothing until the load for the new message succeeds.
     */
    private Chat mLiveChat;
    private EosHotNewsBean eosHotNewsBean;

    public GroupLiveViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        videoCoverView = (ImageView) itemView.findViewById(R.id.cover_video_view);
        durationView = (TextView) itemView.findViewById(R.id.duration_time_view);

        actionView = (TextView) itemView.findViewById(R.id.action_text_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);

        userIcon = itemView.findViewById(R.id.iv_user_icon);
        tvUserName = itemView.findViewById(R.id.tv_user_name);
        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        ivLockState = itemView.findViewById(R.id.iv_lock_state); //聊天类型
        timeContentView = itemView.findViewById(R.id.time_content_view);

        // Avatar tap opens the sender's profile, but the group settings stored under
        // mData.tag_Action decide who may do so. In a type 2 group the owner can open anyone's
        // profile and other members only their own. In other group types anyone can be opened.
        // With no stored settings, only the current user's own profile opens.
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the item is selected, taps are ignored so selection mode is not
                // interrupted.
                if (mData.getSelect()) return;

                Long accountId = mData.getAccountId();
                if (accountId != null) {
                    int type; //群组类型
                    String ownerId;
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String item = sharedPreferences.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(item)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean resultBean = gson.fromJson(item, GroupChatItem.ResultBean.class);
                        type = resultBean.getType();
                        if (type == 2) {
                            ownerId = resultBean.getOwner();
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(ownerId)) {
                                ActivityHelper.goProfile(mActivity, mData.getAccountId());
                            } else {
                                if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                                }
                            }
                        } else {
                            ActivityHelper.goProfile(mActivity, mData.getAccountId());
                        }
                    } else {
                        if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                            ActivityHelper.goProfile(mActivity, mData.getAccountId());
                        }
                    }
                }
            }
        });

        // Item tap plays the loaded broadcast. A PageUrl containing "rtmp" goes to the RTMP player
        // with the channel ID, or null when there is no channel. Any other URL goes to the generic
        // item screen.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getSelect()) return;

                if (mLiveChat != null) {
                    String pageUrl = mLiveChat.PageUrl;
                    if (!TextUtils.isEmpty(pageUrl) && pageUrl.contains("rtmp")) {
                        RtmpPlayerActivity.play(mActivity, channel != null ? channel.ID : null, mLiveChat.ID, null, null, mLiveChat.ID);
                    } else {
                        ActivityHelper.goItem(mActivity, channel, mLiveChat);
                    }
                }
            }
        });
        // Long press shows an option list. The delete entry is added only for the current user's
        // own messages. Its value 1 is what onOptionSelected compares against, so the two must
        // stay in step. Returning true consumes the press, so a normal click does not follow.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mData.getSelect()) return true;

                if (mData != null) {
                    List<NameValue> list = NameValue.list();
                    if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                        list.add(new NameValue(itemView.getContext().getString(R.string.delete), 1));
                    }

                    OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int which) {
                            if (which == 1){
                                onItemClickListener.onItemDelect(mData);
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        // Each rebind replaces mData first, so callbacks from the previous binding see a different
        // object and return early.
        this.mData = data;
        // Cleared so a tap cannot open the previous message's broadcast while the new one is
        // loading.
        this.mLiveChat = null;
        // The name starts hidden and is shown only by the profile callback, so a recycled row
        // never shows a stale name.
        tvUserName.setVisibility(View.GONE);
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        ivFailedState.setVisibility(View.GONE);
        // The timestamp is shown only when ModifyTime is -1. CreateTime is scaled by 1000 before
        // formatting, so a CreateTime of 5 is passed as 5000.
        if ((long)this.mData.ModifyTime == -1){
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, data.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }

        // Type 99 shows the lock icon. Every other type hides it, which also resets recycled rows.
        if (this.mData.Type == 99){
            ivLockState.setVisibility(View.VISIBLE);
        } else {
            ivLockState.setVisibility(View.GONE);
        }

        // A missing or non-JSON body clears the name, title and avatar, and no network load is
        // started.
        if (TextUtils.isEmpty(data.Message) || !ChainUtil.isJson(data.Message)) {
            tvUserName.setText(null);
            titleView.setText(null);
            userIcon.setImageBitmap(null);
        } else {
            Gson gson = new Gson();
            // The body is parsed into EosHotNewsBean; its stream ID is the chat ID of the
            // broadcast to load.
            eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);
            loadLiveChat(eosHotNewsBean.getStreamID());

            // Without a sender account there is no profile to fetch, so the name and avatar are
            // cleared and binding stops here. The broadcast load already started above still runs.
            if (mData.getAccountId() == null){
                tvUserName.setText(null);
                userIcon.setImageBitmap(null);
                return;
            }
            // The profile is fetched asynchronously and applied on the UI thread. If the holder is
            // rebound before the reply arrives, the reply is ignored.
            final Chat boundChat = mData;
            UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mData != boundChat) return;
                            // A ret of 1 is taken as a successful reply. Otherwise the name and
                            // avatar are left as bindData set them.
                            if (ret == 1) {
                                if (event != null) {
                                    mProfile = event;
                                    int type;
                                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                                    String item = sharedPreferences.getString(mData.tag_Action, "");
                                    if (!TextUtils.isEmpty(item)) {
                                        Gson gson = new Gson();
                                        GroupChatItem.ResultBean resultBean = gson.fromJson(item, GroupChatItem.ResultBean.class);
                                        type = resultBean.getType();
                                        // The sender name is hidden in type 11 groups and for the
                                        // current user's own messages. Elsewhere it is looked up
                                        // in this order: the current user's contact alias, then
                                        // the member alias from the group settings, then the
                                        // profile's first name.
                                        if (type == 11 || AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                                            tvUserName.setVisibility(View.GONE);
                                        } else {
                                            tvUserName.setVisibility(View.VISIBLE);
                                            // Cleared before the lookup so that the emptiness
                                            // check after the loop can tell whether a contact
                                            // alias was found.
                                            tvUserName.setText(null);
                                            SharedPreferences sharedPreferencesCommon = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                                            String result = sharedPreferencesCommon.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                                            if (!TextUtils.isEmpty(result)) {
                                                Gson gsonContact = new Gson();
                                                ContactAliasCommon contactAliasCommon = gsonContact.fromJson(result, ContactAliasCommon.class);
                                                // Contact aliases are stored as one JSON list under
                                                // the current user's account ID; the entry whose ID
                                                // matches the sender's account is used.
                                                for (ContactAliasCommon.ResultBean commons : contactAliasCommon.getResult()) {
                                                    if (String.valueOf(mData.getAccountId()).equals(commons.getId())) {
                                                        if (!TextUtils.isEmpty(commons.getAlias())) {
                                                            tvUserName.setText(commons.getAlias());
                                                        } else {
                                                            loadUserName(resultBean, event);
                                                        }
                                                        break;
                                                    }
                                                }
                                                // Covers the case where no contact entry matched the
                                                // sender, so the loop set no name.
                                                if (TextUtils.isEmpty(tvUserName.getText())) {
                                                    loadUserName(resultBean, event);
                                                }
                                            } else {
                                                loadUserName(resultBean, event);
                                            }
                                        }
                                    }

                                    // The avatar is drawn from the profile's account ID, with
                                    // initials from its account name and a background colour
                                    // derived from the account ID, sized to the icon's layout
                                    // width.
                                    FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId().longValue()), userIcon.getLayoutParams().width, userIcon);
                                }
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Looks up the sender among the group members by account ID string. It uses the member alias
     * when it is set and the profile's FirstName when it is not. If the sender is not among the
     * members, the name stays as it was.
     */
    private void loadUserName(GroupChatItem.ResultBean resultBean, Event event) {
        for (GroupChatItem.ResultBean.MembersBean membersBean : resultBean.getMembers()) {
            if (String.valueOf(mData.getAccountId()).equals(membersBean.getAccount())) {
                if (TextUtils.isEmpty(membersBean.getAlias())) {
                    tvUserName.setText(event.FirstName);
                } else {
                    tvUserName.setText(membersBean.getAlias());
                }
                break;
            }
        }
    }

    /**
     * Fetches the broadcast chat for the stream ID and fills the cover, title, duration and action
     * label. The result is kept in mLiveChat for the item click. boundChat captures the message
     * this load was started for, so a reply that arrives after a rebind is ignored.
     */
    private void loadLiveChat(Long itemId) {
        final Chat boundChat = mData;
        ChatProxy.getInstance().getChat(itemId, new ChatCallback() {
            @Override
            public void callback(final Chat entry) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mData != boundChat) return;
                        if (ret == 1 && entry != null) {
                            mLiveChat = entry;
                            titleView.setText(mLiveChat.getTitle());
                            // A chat with a file URL gets its cover image from a signed URL. The
                            // image is resized from the screen width and the cover view's layout
                            // height, then centre-cropped.
                            if (mLiveChat.FileUrl != null && mLiveChat.FileUrl.length() > 0) {
                                String fileUrl = TransferMgr.signUrl(mLiveChat.FileUrl);
                                int[] wh = Util.resize(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height);

                                Picasso.with(mActivity).load(fileUrl).resize(wh[0], wh[1]).centerCrop().into(videoCoverView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                            } else {
                                // Without a file URL, a generated face image stands in for the
                                // cover. It is built from the broadcaster's initials and an
                                // account-based colour. The absolute value of AccountID is used,
                                // so a negative ID gives the same image as its positive form.
                                String name = Util.getShortName(mLiveChat.m_FirstName, mLiveChat.m_LastName);
                                FaceLoader.load(mActivity, Math.abs(mLiveChat.AccountID), name, Util.getBackgroundColor(Math.abs(mLiveChat.AccountID)), SystemUtil.getScreenWidth(mActivity), videoCoverView);
                            }

                            if (!TextUtils.isEmpty(entry.PageUrl)) {
                                // The duration is ten times the absolute PhotoID, so a PhotoID of
                                // -12 is formatted as 120.
                                durationView.setText(DateUtil.getDurationTime(Math.abs(entry.PhotoID) * 10));
                                if (actionView != null) {
                                    // The action label depends on the PageUrl. URLs ending in
                                    // "-vod.m3u8" or starting with the YouTube address are one
                                    // case, "-event.m3u8" is another, and everything else is
                                    // treated as a live stream.
                                    if (entry.PageUrl.endsWith("-vod.m3u8") || entry.PageUrl.startsWith("https://www.youtube.com")) {
                                        // The broadcaster, matched by absolute AccountID, may
                                        // continue the broadcast. Other viewers see a replay label
                                        // with no action.
                                        if (Math.abs(entry.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.continue_pink));
                                            actionView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (isSelectFunction()) return;

                                                    // Whether the chat has the "audio" extra is passed
                                                    // to the recorder as 1 or 0.
                                                    boolean keepAudio = entry.hasExtraInfo("audio");
                                                    // From Android M on, recording starts only if
                                                    // requestRecordPermission reports the permission is
                                                    // held. Earlier versions grant it at install, so the
                                                    // recorder opens directly.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (SystemUtil.requestRecordPermission(mActivity)) {
                                                            HLSRecorderActivity.goActivity(mActivity, entry.getFollowingId(), null, keepAudio ? 1 : 0, entry.getId());
                                                        }
                                                    } else {
                                                        HLSRecorderActivity.goActivity(mActivity, entry.getFollowingId(), null, keepAudio ? 1 : 0, entry.getId());
                                                    }
                                                }
                                            });
                                        } else {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                                            // The listener is cleared because rows are recycled;
                                            // otherwise a listener from a previous binding would
                                            // stay on the label.
                                            actionView.setOnClickListener(null);
                                        }

                                    } else if (entry.PageUrl.endsWith("-event.m3u8")) { // 回放视频
                                        if (Math.abs(entry.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                                            actionView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // BroadcastFixer runs the fix for this chat. On a
                                                    // ret of 1 the chat's PageUrl is replaced with the
                                                    // returned one, so later taps use the fixed URL.
                                                    final BroadcastFixer fixer = new BroadcastFixer(actionView.getContext(), entry, new ChatCallback() {
                                                        @Override
                                                        public void callback(Chat e, List<Comment> comments) {
                                                            if (ret == 1) {
                                                                entry.PageUrl = e.PageUrl;
                                                            }
                                                        }
                                                    });

                                                    fixer.executeFix();
                                                }
                                            });
                                        } else {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                                            actionView.setOnClickListener(null);
                                        }
                                    } else { // 直播视频
                                        // A file in the cache directory named after the chat ID is
                                        // part of the check that offers the fix action on a live
                                        // stream.
                                        File file = new File(FileUtil.getDirectory("cache"), entry.getId().toString());

                                        if (Math.abs(entry.getId()) == AppConfiguration.get().ACCOUNT_ID || file.exists()) {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                                            actionView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (isSelectFunction()) return;
                                                    final BroadcastFixer fixer = new BroadcastFixer(actionView.getContext(), entry, new ChatCallback() {
                                                        @Override
                                                        public void callback(Chat e, List<Comment> comments) {
                                                            if (ret == 1) {
                                                                entry.PageUrl = e.PageUrl;
                                                            }
                                                        }
                                                    });

                                                    fixer.executeFix();
                                                }
                                            });
                                        } else {
                                            // When the fix action is not offered, the label shows
                                            // the live state and the row has no action listener.
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.live_red));
                                            actionView.setOnClickListener(null);
                                        }
                                    }
                                    // The label and the duration are made visible only for chats
                                    // that have a PageUrl. Chats without one leave both views as
                                    // the row last set them.
                                    actionView.setVisibility(View.VISIBLE);
                                }
                                durationView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // When the broadcast cannot be loaded, the label is set to the ended
                            // state.
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.over));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.black_black_small));
                        }
                    }
                });
            }
        });
    }

    /**
     * The width is not used; the cover size comes from the screen width and the layout height in
     * loadLiveChat.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
