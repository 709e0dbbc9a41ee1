/*
 * Binds a chat whose Message holds a JSON audio news item into a list row. The row shows the post
 * time, duration, description, author name and avatar, and offers play, like, forward, comments
 * and pin. Playback is requested from VoicePlayService by intent, and the row animates its play
 * icon on start. The holder is registered on the app event bus in the constructor so whenVoiceStop
 * can reset the icon, and onDestroy unregisters it. The author profile is fetched asynchronously
 * in bindData and applied on the UI thread; the name prefers a contact alias, then a room member
 * alias, then the first name. Pin and favourite requests go through ChainUtil with the pvk value
 * read at bind time.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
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
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LiveBoardVoiceChatViewHolder extends BaseViewHolder<Chat> {
    public TextView textView;
    public TextView durationView;

    private final ImageView ivUserIcon;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    private ImageView playView;
    private LinearLayout voiceTile;

    /**
     * Author profile of the bound chat, set only by a successful lookup in bindData; the comment
     * and avatar click handlers do nothing while it is null.
     */
    private Event mProfile;
    private Chat chat;
    /**
     * Read again on every bindData and passed to ChainUtil for pin and favourite requests; it is
     * an empty string when storage holds no entry.
     */
    private String pvk;

    /**
     * One drawable shared by the play icon: started on a tap or when a rebound row's clip is the
     * one playing, stopped by bindData for another clip or by whenVoiceStop.
     */
    private AnimationDrawable frameAnim = null;
    /**
     * Parsed from chat.Message in bindData; while it is null, tapping the voice tile does nothing.
     */
    private EosHotNewsBean eosHotNewsBean;

    public LiveBoardVoiceChatViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView);
        // This registration is what delivers VoiceStopEvent to whenVoiceStop; onDestroy holds the
        // matching unregister.
        EventBus.getBus().register(this);
        durationView = (TextView) itemView.findViewById(R.id.duration_text_view);
        playView = (ImageView) itemView.findViewById(R.id.voice_view);
        voiceTile = (LinearLayout) itemView.findViewById(R.id.voice_tile);

        ImageView ivUserForward = (ImageView) itemView.findViewById(R.id.iv_user_forward);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ImageView ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ImageView ivCommentView = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        ivCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && mActivity != null && mProfile != null) {
                    // Opens the comment screen for this chat with the author's first name, so it
                    // needs both a bound chat and a loaded profile.
                    EosStoryItemActivity.goGroup(mActivity, chat, mProfile.FirstName);
                }
            }
        });
        // The cast requires room_voice_play_anim to be an animation-list drawable; the same
        // instance is reused for every play in this row.
        frameAnim = (AnimationDrawable) itemView.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);
        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                    String filename;
                    // URLs starting with "http" are passed through TransferMgr.signUrl before
                    // playback; any other value is handed to the service unchanged.
                    if (eosHotNewsBean.getAudio_url().startsWith("http")) {
                        filename = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                    } else {
                        filename = eosHotNewsBean.getAudio_url();
                    }
                    // An empty result skips playback and leaves the icon as it was.
                    if (!TextUtils.isEmpty(filename)) {
                        // The animation starts at once, before the service reports anything; only
                        // whenVoiceStop or a rebind to a different clip stops it.
                        playView.setImageDrawable(frameAnim);
                        frameAnim.start();
                        // Playback is requested by starting VoicePlayService with "url" and
                        // "action" extras, not by binding to it.
                        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                        intent.putExtra("url", filename);
                        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                        itemView.getContext().startService(intent);
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null) {
                    ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                }
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        ivUserForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding from the icon happens only when a profile group chat id is
                // configured; otherwise the tap is ignored.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    sendForward();
                }
            }
        });
        ivMore.setOnClickListener(v -> {
            if (chat != null) {
                // room_item preferences hold one room JSON per chat.tag_Action; with no entry, a
                // user who is not the author cannot be treated as owner.
                SharedPreferences roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String roomJson = roomItem.getString(chat.tag_Action, "");
                List<NameValue> list = NameValue.list();
                // The chat's author may always pin or unpin it; another user only when the cached
                // room names them as owner. Type 20 shows the unpin label, any other type the pin
                // label, and both use action 3.
                if (chat.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    if (chat.Type == 20) {
                        list.add(new NameValue(itemView.getContext().getString(R.string.unpin), 3));
                    } else {
                        list.add(new NameValue(itemView.getContext().getString(R.string.pin), 3));
                    }
                } else {
                    boolean manager = false;
                    if (!TextUtils.isEmpty(roomJson)) {
                        Gson gson = new Gson();
                        // The owner is compared with the account id converted by String.valueOf,
                        // so both sides of equals are strings.
                        GroupChatItem.ResultBean groupChatItem = gson.fromJson(roomJson, GroupChatItem.ResultBean.class);
                        if (groupChatItem.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            manager = true;
                        }
                    }
                    if (manager) {
                        if (chat.Type == 20) {
                            list.add(new NameValue(itemView.getContext().getString(R.string.unpin), 3));
                        } else {
                            list.add(new NameValue(itemView.getContext().getString(R.string.pin), 3));
                        }
                    }
                }

                // Action 1 asks the listener to delete, 2 forwards and 3 toggles pin; only action
                // 3 is added here, and any other entries come from NameValue.list().
                OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int action) {
                        switch (action) {
                            case 1:
                                onItemClickListener.onItemDelect(chat);
                                break;
                            case 2:
                                sendForward();
                                break;
                            case 3:
                                setPin();
                                break;
                        }
                    }
                });
            }
        });
    }

    private void sendForward() {
        // Shared by the forward icon and menu action 2; it reads chat directly, so it can only run
        // after bindData.
        ContainerActivity.goForward(mActivity, chat, 65);
    }

    private void setPin() {
        // Sends the toggled type: a chat of Type 20 is sent as 0, any other type as 20, together
        // with its onChain extra, tag_Action, title and pvk. chat.Type changes only after the
        // callback reports success, so a failed request leaves the row's state as it was.
        ChainUtil.updateGroupComment(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), chat.tag_Action, chat.Type == 20 ? 0 : 20, chat.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean isSuccess) {
                if (isSuccess) {
                    // Same toggle as the request: 20 becomes 0, and 0 or any other value such as 5
                    // becomes 20.
                    chat.Type = chat.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendFavorite() {
        // The item is parsed again from chat.Message rather than taken from eosHotNewsBean, so
        // this works on the chat's own content.
        Gson gson = new Gson();
        //喜欢每天的新闻
        EosHotNewsBean messageBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
        // create_time is stored in seconds, matching the *1000 conversion in bindData; style is
        // reset to 0 before the item is serialised.
        messageBean.setCreate_time(System.currentTimeMillis() / 1000);
        messageBean.setStyle(0);
        String favoritesString = gson.toJson(messageBean);
        // Posts from the configured profile bot to favBot with the source chat's FromID,
        // OriginalID and Address; the callback only shows a toast and changes no state.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, favoritesString, pvk, chat.FromID, chat.OriginalID, chat.Address, new IDCallback() {
            @Override
            public void callback(boolean isSuccess, String transactionId, String comment) {
                if (isSuccess) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void bindData(Chat object) {
        this.chat = object;
        // The more button is hidden on every bind, so its menu is not reachable from a freshly
        // bound row.
        ivMore.setVisibility(View.GONE);
        // The storage name is the MD5 of "eos_keys_" plus the app value, and the key joins
        // "_user_pvk" with the account id; a missing entry gives an empty pvk.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Only a JSON Message fills the time, duration, play-state and description views.
        if (ChainUtil.isJson(object.Message)) {
            //编译每天的听听的数据
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(object.Message, EosHotNewsBean.class);
            //设置时间
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            // A duration of zero or less leaves the duration text untouched.
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            //检测当前语音条
            if (eosHotNewsBean.getAudio_url() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                // When the playing clip's name is contained in this row's URL, the animation
                // restarts on rebind, so a row scrolled back into view still shows playback;
                // otherwise the icon is set to its static frame.
                if (eosHotNewsBean.getAudio_url().contains(VoicePlayService.getInstance().getCurrent())) {
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                } else {
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                }
            }
            // An empty description leaves textView untouched; it is made visible only here.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(eosHotNewsBean.getDescription());
            }
        }
        // The profile arrives asynchronously and is applied on the UI thread. If the row was
        // rebound in the meantime, the late callback is ignored.
        UserProxy.getInstance().getProfile(object.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null && chat == object) {
                            // The name is cleared first so the emptiness checks below can tell
                            // whether an alias was applied.
                            mProfile = event;
                            tvUserName.setText(null);
                            String groupName = null;
                            SharedPreferences sp = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                            // contacts_item is keyed by the signed-in account id and holds
                            // ContactAliasCommon JSON whose result list pairs account ids with
                            // aliases.
                            String myClass = sp.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                            if (!TextUtils.isEmpty(myClass)) {
                                Gson gson = new Gson();
                                ContactAliasCommon contactAliasCommon = gson.fromJson(myClass, ContactAliasCommon.class);
                                for (ContactAliasCommon.ResultBean bean : contactAliasCommon.getResult()) {
                                    // Ids are compared as strings, and only the first matching
                                    // entry counts: a non-empty alias is shown, otherwise
                                    // loadUserName picks a room-level name.
                                    if (String.valueOf(mProfile.getAccountId()).equals(bean.getId())) {
                                        if (!TextUtils.isEmpty(bean.getAlias())) {
                                            groupName = bean.getAlias();
                                            tvUserName.setText(groupName);
                                        } else {
                                            loadUserName(event);
                                        }
                                        break;
                                    }
                                }
                                // Reached when no contact entry matched the author, so the name is
                                // still empty.
                                if (TextUtils.isEmpty(tvUserName.getText())) {
                                    loadUserName(event);
                                }
                            } else {
                                loadUserName(event);
                            }
                            //显示图标
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()),
                                    ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * Author name fallback: a non-empty member alias from the room JSON cached under
     * chat.tag_Action, otherwise event.FirstName. A member entry with an empty alias, no matching
     * member, or no cached room all end in FirstName.
     */
    private void loadUserName(Event event) {
        SharedPreferences roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String roomJson = roomItem.getString(chat.tag_Action, "");
        if (!TextUtils.isEmpty(roomJson)) {
            Gson gson = new Gson();
            GroupChatItem.ResultBean groupChatItem = gson.fromJson(roomJson, GroupChatItem.ResultBean.class);
            // Members are matched on the chat's account id converted to a string; only the first
            // match is used.
            for (GroupChatItem.ResultBean.MembersBean member : groupChatItem.getMembers()) {
                if (String.valueOf(chat.getAccountId()).equals(member.getAccount())) {
                    if (TextUtils.isEmpty(member.getAlias())) {
                        tvUserName.setText(event.FirstName);
                    } else {
                        tvUserName.setText(member.getAlias());
                    }
                    break;
                }
            }
            // No member matched, so the first name is the last resort.
            if (TextUtils.isEmpty(tvUserName.getText())) {
                tvUserName.setText(event.FirstName);
            }
        } else {
            tvUserName.setText(event.FirstName);
        }
    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        // The stopped filename is matched by containment in this row's audio URL, so holders whose
        // URL does not contain it ignore the event.
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url() != null && event.filename != null && eosHotNewsBean.getAudio_url().contains(event.filename)) {
            frameAnim.stop();
            playView.setImageResource(R.drawable.voice_playing_f3);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void onDestroy() {
        // Sends the service another ACTION_PLAY intent, this time with no url extra, then leaves
        // the event bus so stop events no longer reach this holder.
        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
        itemView.getContext().startService(intent);
        EventBus.getBus().unregister(this);
    }
}
