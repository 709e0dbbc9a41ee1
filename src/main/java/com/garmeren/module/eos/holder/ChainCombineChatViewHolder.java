/*
 * Renders one chat row whose message text is a JSON array of forwarded entries. It shows up to
 * three sender-prefixed preview lines, plus the sender's avatar and name, the time, and lock and
 * send-failure icons. bindData stores the row in mData, reloads pvk, and starts asynchronous
 * profile lookups; their UI-thread callbacks check that the holder is still bound to the same Chat
 * before writing. Click handlers read mData and mProfile, while the retry handler, whenSubmitState
 * and bindData share the "error_message" preferences, keyed by the row's CreateTime. The
 * constructor registers the holder on the event bus, so onDestroy must run to unregister it.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.List;

/**
 * View holder for one combined chat row; one instance is rebound through bindData, so every field
 * below describes the row bound most recently.
 */
public class ChainCombineChatViewHolder extends BaseViewHolder<Chat> {
    public LinearLayout itemContentView;
    private final ImageView ivUserIcon;
    private final TextView tvUserName;
    private final FontTextView chatMessageF;
    private final FontTextView chatMessageS;
    private final FontTextView chatMessageT;
    private final FontTextView timeContentView;
    private final ImageView ivFailedState;
    private final ImageView ivLockState;
    private final CheckBox selectedBox;

    /**
     * Row currently bound; set by bindData and compared by identity in async callbacks to drop
     * results meant for an earlier row.
     */
    private Chat mData;
    /**
     * Sender profile, cleared on each bind and filled only when loadUserInfo succeeds; the avatar
     * click and long-click do nothing while it is null.
     */
    private Event mProfile;
    /**
     * Read from PersistStorage on each bind and lazily in setForbidden, then passed to every
     * ChainUtil call; it is an empty string when nothing is stored.
     */
    private String pvk;

    private static final int ACTION_FORBIDDEN = 1;
    private static final int ACTION_UNFORBIDDEN = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;
    private static final int ACTION_FAVORITE = 5;
    private static final int ACTION_FORWARD = 6;
    private static final int ACTION_PIN = 7;
    private static final int ACTION_SELECT = 8;

    public ChainCombineChatViewHolder(View itemView, OnItemClickListener itemClickListener) {
        super(itemView);
        // Registration makes whenSubmitState receive PostStateEvent posts; onDestroy undoes it.
        EventBus.getBus().register(this);
        itemContentView = itemView.findViewById(R.id.text_content_view);
        ivUserIcon = itemView.findViewById(R.id.iv_user_icon);
        ivLockState = itemView.findViewById(R.id.iv_lock_state);
        tvUserName = itemView.findViewById(R.id.tv_user_name);
        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        timeContentView = itemView.findViewById(R.id.time_content_view);
        selectedBox = itemView.findViewById(R.id.selected_box);
        chatMessageF = itemView.findViewById(R.id.chat_message_f);
        chatMessageS = itemView.findViewById(R.id.chat_message_s);
        chatMessageT = itemView.findViewById(R.id.chat_message_t);
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is hidden before the resend starts, and it stays hidden when the guard
                // below fails, since no request is then made.
                ivFailedState.setVisibility(View.GONE);
                // A resend needs both the "onChain" extra and a non-empty tag_Action; rows lacking
                // either are not sent again.
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Message, pvk, new IDCallback() {
                        @Override
                        public void callback(boolean isSuccess, String idStr, String errorInfo) {
                            // On failure the icon comes back; on success the stored failure mark
                            // is removed so the next bindData of this row no longer shows the
                            // icon.
                            if (!isSuccess) {
                                ivFailedState.setVisibility(View.VISIBLE);
                            } else {
                                SharedPreferences errorPrf = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = errorPrf.edit();
                                // The key is the row's CreateTime as a string, the same key
                                // written by whenSubmitState and read by bindData.
                                editor.remove(mData.CreateTime + "");
                                editor.apply();
                            }
                        }
                    });
                }
            }
        });
        itemContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the retry handler: the history screen opens only for rows carrying
                // both the chain and action values.
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    // Passes the chain value, action, title and raw message text to the history
                    // screen.
                    ContainerActivity.chatHistory(mActivity, mData.getExtraInfo("onChain"), mData.getTag_Action(), mData.getTitle(), mData.Message);
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the row is in selection mode the avatar tap is ignored.
                if (mData.getSelect()) {
                    return;
                }
                // Nothing happens until loadUserInfo has set mProfile for this row.
                if (mProfile != null) {
                    SharedPreferences roomPrf = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String itemResult = roomPrf.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(itemResult)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean groupItem = gson.fromJson(itemResult, GroupChatItem.ResultBean.class);
                        // With cached room data of type 2, a profile opens only when the current
                        // account owns the room or the tapped sender is the current account; any
                        // other room type opens every sender's profile.
                        if (groupItem.getType() == 2) {
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(groupItem.getOwner()) ||
                                    mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                            }
                        } else {
                            ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                        }
                    } else {
                        // Without cached room data only the current account's own profile can be
                        // opened from here.
                        if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                            ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                        }
                    }
                }
            }
        });
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true in every path consumes the long press, so no click follows it.
                if (mData.getSelect()) {
                    return true;
                }
                // Long-pressing another member's avatar posts an AtMemberEvent with that member's
                // first name and account id; pressing one's own avatar posts nothing.
                if (mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                }
                return true;
            }
        });
    }

    private void setForbidden(boolean isForbidden) {
        // Chain and action are read once into finals so the callbacks below use the values of the
        // row bound when the call started.
        final String chain = mData.getExtraInfo("onChain");
        final String tagAction = mData.tag_Action;
        // pvk is normally set by bindData; this reload uses the same storage name and key, so an
        // empty value is fetched again before the request.
        if (TextUtils.isEmpty(pvk)) {
            String prfKey = Util.md5("eos_keys_" + AppConfiguration.get().APP);
            PersistStorage prf = PersistStorage.getStorage(prfKey);
            String privateKey = prf.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            pvk = privateKey;
        }
        // Both branches send a complete replacement list of member ids, built from the ban list
        // cached in "room_item" for this tag_Action, rather than a single change.
        if (isForbidden) {
            // Forbidding starts with the sender and appends each numeric cached entry; sender 42
            // with cached ban list ["7", "x", "9"] gives "42,7,9".
            String memberIdArray = String.valueOf(mData.getAccountId());
            SharedPreferences roomPrf = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String itemResult = roomPrf.getString(tagAction, "");
            if (!TextUtils.isEmpty(itemResult)) {
                Gson gson = new Gson();
                GroupChatItem.ResultBean groupItem = gson.fromJson(itemResult, GroupChatItem.ResultBean.class);
                // Cached entries that fail Util.isLong are skipped, so non-numeric values never
                // reach the request.
                if (groupItem.getBan_list() != null && groupItem.getBan_list().size() > 0) {
                    for (String s : groupItem.getBan_list()) {
                        if (Util.isLong(s)) {
                            memberIdArray = memberIdArray + "," + s;
                        }
                    }
                }
            }
            // On success the group info is fetched again so it reflects the new list; either way a
            // toast reports the outcome.
            ChainUtil.changeGroupSilentRoom(chain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), memberIdArray, false, tagAction, pvk, new IDCallback() {
                @Override
                public void callback(boolean isSuccess, String idStr, String errorInfo) {
                    if (isSuccess) {
                        ChainUtil.getGroupInfo(chain, tagAction, pvk, new ChatCallback());
                        Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Lifting the ban rebuilds the list without the sender; with cached list ["7", "42",
            // "9"] and sender 42 the result is "7,9", and with no cache it stays empty.
            String memberIdArray = "";
            SharedPreferences roomPrf = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String itemResult = roomPrf.getString(tagAction, "");
            if (!TextUtils.isEmpty(itemResult)) {
                Gson gson = new Gson();
                GroupChatItem.ResultBean groupItem = gson.fromJson(itemResult, GroupChatItem.ResultBean.class);
                if (groupItem.getBan_list() != null && groupItem.getBan_list().size() > 0) {
                    for (String s : groupItem.getBan_list()) {
                        if (Util.isLong(s) && !s.equals(String.valueOf(mData.getAccountId()))) {
                            // The first kept id starts the string and later ones are joined with
                            // commas, so there is no leading comma.
                            if (TextUtils.isEmpty(memberIdArray)) {
                                memberIdArray = s;
                            } else {
                                memberIdArray = memberIdArray + "," + s;
                            }
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(chain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), memberIdArray, false, tagAction, pvk, new IDCallback() {
                @Override
                public void callback(boolean isSuccess, String idStr, String errorInfo) {
                    if (isSuccess) {
                        ChainUtil.getGroupInfo(chain, tagAction, pvk, new ChatCallback());
                        Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void setPin() {
        // The type value sent flips between 20 and 0: a row of type 20 sends 0, and any other type
        // sends 20.
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(mData.getAccountId()), mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {

            @Override
            public void callback(boolean state) {
                if (state) {
                    // mData.Type changes only after the chain call succeeds, mirroring the value
                    // sent; a type 5 row becomes 20, and a type 20 row becomes 0.
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendForward() {
        // Passes the whole bound Chat with code 65 to the forward screen.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    private void sendFavorite() {
        Gson gson = new Gson();
        // Unlike bindData, which reads Message as a list, this parses it as a single
        // EosHotNewsBean.
        EosHotNewsBean hotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // The stored time is in seconds, so 12345678 ms becomes 12345.
        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        hotNewsBean.setStyle(0);
        String message = gson.toJson(hotNewsBean);
        // The entry is sent to the configured favourites bot under profileBotId, keeping the row's
        // FromID, OriginalID and Address.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean isSuccess, String idStr, String errorInfo) {
                        if (isSuccess) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Left empty; this row's width is set in bindData instead.
     */
    @Override
    public void setTileWidth(final int size) {
    }

    @Override
    public void bindData(Chat chat) {
        mData = chat;
        // Cleared so taps made before the new profile arrives do not act on the previous row's
        // sender.
        mProfile = null;
        // The content area is fixed to two thirds of the screen width, so 1080 px gives 720 px.
        int maxWidth = SystemUtil.getScreenWidth(mActivity) * 2 / 3;
        itemContentView.getLayoutParams().width = maxWidth;
        selectedBox.setVisibility(View.GONE);
        // Reloaded on each bind from the store named by the md5 of "eos_keys_" plus the app value,
        // under "_user_pvk" plus the account id; a missing value reads as "".
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Any non-empty value stored under this row's CreateTime marks a failed send, so the icon
        // survives recycling and restarts.
        SharedPreferences errorPrf = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        String errorState = errorPrf.getString(mData.CreateTime + "", "");
        if (TextUtils.isEmpty(errorState)) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }
        // Only a ModifyTime of -1 shows the time; CreateTime is in seconds and is multiplied by
        // 1000 for DateUtil.
        if (mData.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, mData.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }
        // Type 99 rows show the lock icon; all others hide it.
        if (mData.Type == 99) {
            ivLockState.setVisibility(View.VISIBLE);
        } else {
            ivLockState.setVisibility(View.GONE);
        }
        // Only a message wrapped in square brackets is treated as a JSON list; other rows skip the
        // name and preview handling and only get the profile lookup at the end.
        if (!TextUtils.isEmpty(mData.Message) && mData.Message.startsWith("[") && mData.Message.endsWith("]")) {
            ivUserIcon.setVisibility(View.VISIBLE);
            SharedPreferences roomPrf = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String itemResult = roomPrf.getString(mData.tag_Action, "");
            GroupChatItem.ResultBean groupItem = null;
            if (!TextUtils.isEmpty(itemResult)) {
                Gson gson = new Gson();
                groupItem = gson.fromJson(itemResult, GroupChatItem.ResultBean.class);
                // The name shows for other senders in rooms whose cached type isn't 11; own
                // messages and type 11 rooms hide it.
                if (groupItem.getType() != 11 && !AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                    tvUserName.setVisibility(View.VISIBLE);
                    tvUserName.setText(null);
                    // The contact alias list is cached in "contacts_item" under the current
                    // account id, not the sender's.
                    String contactResult = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE).getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                    if (!TextUtils.isEmpty(contactResult)) {
                        Gson gson1 = new Gson();
                        ContactAliasCommon contactAliasCommon = gson1.fromJson(contactResult, ContactAliasCommon.class);
                        // A matching contact alias wins; a match without an alias falls back to
                        // the room member alias or profile name through loadUserName.
                        for (ContactAliasCommon.ResultBean resultBean : contactAliasCommon.getResult()) {
                            if (!String.valueOf(mData.getAccountId()).equals(resultBean.getId())) {
                                continue;
                            }
                            if (!TextUtils.isEmpty(resultBean.getAlias())) {
                                tvUserName.setText(resultBean.getAlias());
                            } else {
                                loadUserName(groupItem);
                            }
                            break;
                        }
                        // Covers the case where no contact matched, which leaves the name empty
                        // after the loop.
                        if (TextUtils.isEmpty(tvUserName.getText())) {
                            loadUserName(groupItem);
                        }
                    } else {
                        loadUserName(groupItem);
                    }
                } else {
                    tvUserName.setVisibility(View.GONE);
                }
            } else {
                // With no cached room data the name view is shown, but it is only cleared here.
                tvUserName.setVisibility(View.VISIBLE);
                tvUserName.setText(null);
            }
            // The TypeToken lets Gson build a List of EosHotNewsBean rather than a list of untyped
            // maps.
            Gson gson = new Gson();
            Type type = new TypeToken<List<EosHotNewsBean>>() {
            }.getType();
            List<EosHotNewsBean> hotNewsBeans = gson.fromJson(mData.Message, type);
            // The first line stays hidden until its sender profile arrives, so a failed lookup
            // leaves it hidden.
            chatMessageF.setVisibility(View.GONE);
            // Each of the first three entries gets its own profile lookup and line; entries past
            // the third are not shown.
            if (hotNewsBeans.size() > 0) {
                EosHotNewsBean message1 = hotNewsBeans.get(0);
                UserProxy.getInstance().getProfile(Long.valueOf(message1.getAccount_id()), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The identity check against chat drops results that arrive after
                                // the holder was rebound to another row.
                                if (event != null && mData == chat) {
                                    chatMessageF.setVisibility(View.VISIBLE);
                                    // The line shows the sender's first name and the description
                                    // if there is one; otherwise the first present of image, file,
                                    // video or link picks a type label, else a generic label.
                                    if (!TextUtils.isEmpty(message1.getDescription())) {
                                        chatMessageF.setText(event.FirstName + ": " + message1.getDescription());
                                    } else if (!TextUtils.isEmpty(message1.getImage_url())) {
                                        chatMessageF.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_pic));
                                    } else if (!TextUtils.isEmpty(message1.getFileUrl())) {
                                        chatMessageF.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_file));
                                    } else if (!TextUtils.isEmpty(message1.getVideo_url())) {
                                        chatMessageF.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_video));
                                    } else if (!TextUtils.isEmpty(message1.getLink_url())) {
                                        chatMessageF.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_link));
                                    } else {
                                        chatMessageF.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_other));
                                    }
                                }
                            }
                        });
                    }
                });
            }
            if (hotNewsBeans.size() > 1) {
                EosHotNewsBean message1 = hotNewsBeans.get(1);
                UserProxy.getInstance().getProfile(Long.valueOf(message1.getAccount_id()), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (event != null && mData == chat) {
                                    chatMessageS.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(message1.getDescription())) {
                                        chatMessageS.setText(event.FirstName + ": " + message1.getDescription());
                                    } else if (!TextUtils.isEmpty(message1.getImage_url())) {
                                        chatMessageS.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_pic));
                                    } else if (!TextUtils.isEmpty(message1.getFileUrl())) {
                                        chatMessageS.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_file));
                                    } else if (!TextUtils.isEmpty(message1.getVideo_url())) {
                                        chatMessageS.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_video));
                                    } else if (!TextUtils.isEmpty(message1.getLink_url())) {
                                        chatMessageS.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_link));
                                    } else {
                                        chatMessageS.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_other));
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                // With fewer than two entries the second line is hidden; with two or more it is
                // made visible only by the profile callback.
                chatMessageS.setVisibility(View.GONE);
            }
            if (hotNewsBeans.size() > 2) {
                EosHotNewsBean message1 = hotNewsBeans.get(2);
                UserProxy.getInstance().getProfile(Long.valueOf(message1.getAccount_id()), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (event != null && mData == chat) {
                                    chatMessageT.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(message1.getDescription())) {
                                        chatMessageT.setText(event.FirstName + ": " + message1.getDescription());
                                    } else if (!TextUtils.isEmpty(message1.getImage_url())) {
                                        chatMessageT.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_pic));
                                    } else if (!TextUtils.isEmpty(message1.getFileUrl())) {
                                        chatMessageT.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_file));
                                    } else if (!TextUtils.isEmpty(message1.getVideo_url())) {
                                        chatMessageT.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_video));
                                    } else if (!TextUtils.isEmpty(message1.getLink_url())) {
                                        chatMessageT.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_link));
                                    } else {
                                        chatMessageT.setText(event.FirstName + ": " + mActivity.getString(R.string.tip_other));
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                // Same rule for the third line when there are fewer than three entries.
                chatMessageT.setVisibility(View.GONE);
            }
        }
        // Runs for every row, list or not, to fill mProfile and the avatar.
        loadUserInfo(mData.getAccountId());
    }

    private void loadUserName(GroupChatItem.ResultBean groupItem) {
        // Scans the cached room members for the sender; with no match the name view keeps whatever
        // text it has.
        for (GroupChatItem.ResultBean.MembersBean item : groupItem.getMembers()) {
            if (!String.valueOf(mData.getAccountId()).equals(item.getAccount())) {
                continue;
            }
            // A member alias is shown right away; without one the sender's profile name is fetched
            // asynchronously.
            if (TextUtils.isEmpty(item.getAlias())) {
                // Captures the row so a late reply for a recycled holder is discarded.
                final Chat bound = mData;
                UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (event != null && bound == mData) {
                                    tvUserName.setText(event.FirstName);
                                }
                            }
                        });
                    }
                });
            } else {
                tvUserName.setText(item.getAlias());
            }
            break;
        }
    }

    /**
     * mProfile is replaced only when the result code is 1 and a profile came back for the sender
     * of the row as currently bound, so a failed lookup leaves it unset.
     */
    private void loadUserInfo(Long accountID) {
        // Captured so the callback can compare it with mData, which may have changed by the time
        // the reply arrives.
        final Chat bound = mData;
        UserProxy.getInstance().getProfile(accountID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret is the result code set on the callback by the proxy
                        if (ret == 1 && event != null && bound == mData) {
                            mProfile = event;
                            // The avatar is drawn at the icon's layout width, with a short name
                            // and a background colour derived from the account id.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""),
                                    Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called by the bus for each PostStateEvent while this holder is registered.
     */
    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        // Matches by message text, so any registered holder whose bound row has the same Message
        // reacts to a failed post.
        if (!event.isSuccess && event.message.equals(mData.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);
            SharedPreferences errorPrf = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = errorPrf.edit();
            // Storing the mark lets bindData show the failure icon again after the row is
            // recycled; the retry handler clears it on success.
            editor.putString(mData.CreateTime + "", "error");
            editor.apply();
        }
    }

    @Override
    public void onDestroy() {
        // Must run when the holder is discarded, or the bus keeps a reference to it and keeps
        // delivering events.
        EventBus.getBus().unregister(this);
    }

}
