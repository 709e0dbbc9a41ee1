/*
 * Displays one voice message in a chat history list and handles the actions on it. bindData parses
 * the chat's JSON message into a bean, then fills in the time, duration, description and
 * play-animation state. It then fetches the sender's profile in the background to show a name, or
 * the group alias if there is one, and an avatar. The click listeners set up in the constructor
 * read the fields that bindData fills (chat, eosHotNewsBean, mProfile, pvk), so they always act on
 * the most recently bound chat. Playback goes to VoicePlayService through intents, and a
 * VoiceStopEvent from the event bus resets the animation.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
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

/**
 * Holders are reused for different chats, so every view state set in bindData or a listener must
 * be set again, or reset, on the next bind.
 */
public class ChatHistoryVoiceChatViewHolder extends BaseViewHolder<Chat> {

    /**
     * One animation instance is loaded per holder in the constructor. Both the play click and
     * bindData start or stop this same object.
     */
    private AnimationDrawable frameAnim = null;
    public TextView durationView;
    public TextView textView;
    private ImageView playView;
    private LinearLayout voiceTile;
    private final ImageView ivUserIcon;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    /**
     * Set only from the profile callback, so it stays null until a profile reply arrives for the
     * bound chat.
     */
    private Event mProfile;
    /**
     * Reread from storage on every bind, with an empty-string default, and passed unchanged to
     * both ChainUtil calls.
     */
    private String pvk;
    private Chat chat;
    private EosHotNewsBean eosHotNewsBean;

    public ChatHistoryVoiceChatViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView);
        // Registering here lets every live holder receive VoiceStopEvent. onDestroy unregisters it
        // so a discarded holder stops getting events.
        EventBus.getBus().register(this);
        durationView = itemView.findViewById(R.id.duration_text_view);
        textView = itemView.findViewById(R.id.message_view);
        playView = itemView.findViewById(R.id.voice_view);
        voiceTile = itemView.findViewById(R.id.voice_tile);
        ImageView forwardView = itemView.findViewById(R.id.iv_user_forward);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ImageView ivLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        ImageView ivComment = itemView.findViewById(R.id.iv_comment_view);
        RelativeLayout rlMenu = itemView.findViewById(R.id.rl_menu_view);
        rlMenu.setVisibility(View.GONE);
        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields can still be null before the first bind or before the profile
                // reply arrives, so the click is ignored until they are set.
                if (chat != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goGroup(mActivity, chat, mProfile.FirstName);
                }
            }
        });
        frameAnim = (AnimationDrawable) itemView.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);
        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing plays unless the bound message parsed as JSON and carried a non-empty
                // audio URL.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                    String url;
                    // A URL beginning with "http" (which also matches "https") is signed through
                    // TransferMgr. Anything else is passed on as is, so "/x/a.amr" stays
                    // "/x/a.amr".
                    if (eosHotNewsBean.getAudio_url().startsWith("http")) {
                        url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                    } else {
                        url = eosHotNewsBean.getAudio_url();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // The animation starts as soon as the request goes out. It stops only when
                        // whenVoiceStop sees a matching filename, or when a later bind finds
                        // another clip is current.
                        playView.setImageDrawable(frameAnim);
                        frameAnim.start();
                        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                        itemView.getContext().startService(intent);
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProfile != null) {
                    ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                }
            }
        });
        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFavorite();
            }
        });
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding is offered only when a group chat id is configured.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    sendForward();
                }
            }
        });
        ivMore.setOnClickListener(view -> {
            if (chat != null) {
                // The "room_item" preferences map a chat's tag_Action to the JSON of its group's
                // ResultBean. The empty default means the group is not cached.
                SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String searchByGroup = preferences.getString(chat.tag_Action, "");
                List<NameValue> items = NameValue.list();

                // The pin option is added for the chat's own author, or otherwise for the group
                // owner when the group JSON is cached. Its label reads "unpin" when Type is 20 and
                // "pin" otherwise, and both carry code 3.
                if (chat.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    if (chat.Type == 20) {
                        items.add(new NameValue(itemView.getContext().getString(R.string.unpin), 3));
                    } else {
                        items.add(new NameValue(itemView.getContext().getString(R.string.pin), 3));
                    }
                } else if (!TextUtils.isEmpty(searchByGroup)) {
                    Gson gson = new Gson();
                    GroupChatItem.ResultBean resultBean = gson.fromJson(searchByGroup, GroupChatItem.ResultBean.class);
                    // The owner is stored as a string, so the numeric account id is turned into a
                    // string before comparing.
                    if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        if (chat.Type == 20) {
                            items.add(new NameValue(itemView.getContext().getString(R.string.unpin), 3));
                        } else {
                            items.add(new NameValue(itemView.getContext().getString(R.string.pin), 3));
                        }
                    }
                }

                OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int what) {
                        // Code 1 asks the list listener to delete the chat, 2 forwards it, and 3
                        // toggles its pin. Any other code is ignored.
                        switch (what) {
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

    @Override
    public void setTileWidth(int mTileWidth) {

    }

    private void sendForward() {
        ContainerActivity.goForward(mActivity, chat, 65);
    }

    private void setPin() {
        // Requests the opposite type: 20 becomes 0 and anything else becomes 20. Type is flipped
        // locally only when the call succeeds, so a Type of 20 becomes 0 and the next menu then
        // shows "pin".
        ChainUtil.updateGroupComment(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                chat.tag_Action, chat.Type == 20 ? 0 : 20, chat.Title,
                pvk, new StateCallback() {
                    @Override
                    public void callback(boolean isSuccess) {
                        if (isSuccess) {
                            chat.Type = chat.Type == 20 ? 0 : 20;
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void sendFavorite() {

        Gson gson = new Gson();
        // Parses a fresh bean from chat.Message, so the bound eosHotNewsBean field is left
        // unchanged.
        EosHotNewsBean eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
        // The creation time is stored in seconds: currentTimeMillis 5000 gives 5.
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        // Posts the restyled JSON to the configured favourite bot, passing along the chat's
        // sender, original id and address.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, json,
                pvk, chat.FromID, chat.OriginalID, chat.Address,
                new IDCallback() {
                    @Override
                    public void callback(boolean isSuccess, String favId, String transactionId) {
                        if (isSuccess) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    @Override
    public void bindData(Chat position) {
        // The chat is stored first because the listeners and the stale-reply check in the profile
        // callback both compare against this field.
        this.chat = position;
        // The more button is hidden on every bind, so its menu cannot be opened from this holder.
        ivMore.setVisibility(View.GONE);

        // The storage name is the md5 of "eos_keys_" plus the app value, and the key carries the
        // current account id as a suffix.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");


        // A message that does not parse as JSON skips every voice field below.
        if (ChainUtil.isJson(position.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(position.Message, EosHotNewsBean.class);
            // create_time is in seconds and the formatter takes milliseconds, so 60 becomes 60000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000));
            if (eosHotNewsBean.getDuration() > 0) {
                // Zero or a negative duration leaves the duration text untouched.
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }

            // Because holders are recycled, the animation is restarted only if this clip's URL
            // contains the service's current track. Otherwise it is stopped and shows the static
            // frame.
            if (eosHotNewsBean.getAudio_url() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                if (eosHotNewsBean.getAudio_url().contains(VoicePlayService.getInstance().getCurrent())) {
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                } else {
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                }
            }
            // The description is shown only when it is non-empty.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(eosHotNewsBean.getDescription());
            }
        }
        // The profile reply can arrive after this method returns, so the UI work is posted to the
        // activity's main thread.
        UserProxy.getInstance().getProfile(position.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The holder may have been rebound by the time this runs; a reply for a
                        // chat it no longer shows is dropped.
                        if (ret == 1 && event != null && chat == position) {
                            mProfile = event;
                            SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            // If the group is cached, a matching member's alias wins over
                            // FirstName, and an empty alias falls back to it. If no member
                            // matches, the name view is left as it was.
                            String searchByGroup = preferences.getString(position.tag_Action, "");
                            if (!TextUtils.isEmpty(searchByGroup)) {
                                Gson gson = new Gson();
                                GroupChatItem.ResultBean resultBean = gson.fromJson(searchByGroup, GroupChatItem.ResultBean.class);
                                for (GroupChatItem.ResultBean.MembersBean item : resultBean.getMembers()) {
                                    if (String.valueOf(position.getAccountId()).equals(item.getAccount())) {
                                        if (TextUtils.isEmpty(item.getAlias())) {
                                            tvUserName.setText(event.FirstName);
                                        } else {
                                            tvUserName.setText(item.getAlias());
                                        }
                                        break;
                                    }
                                }
                            } else {
                                tvUserName.setText(event.FirstName);
                            }
                            // The avatar is sized to the icon view's layout width, and the
                            // background colour is derived from the account id.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()),
                                    ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        // Matches by substring: the audio URL only has to contain the stopped filename. Any other
        // clip's stop leaves this holder animating.
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url() != null && event.filename != null) {
            if (eosHotNewsBean.getAudio_url().contains(event.filename)) {
                frameAnim.stop();
                playView.setImageResource(R.drawable.voice_playing_f3);
            }
        }
    }

    @Override
    public void onDestroy() {
        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
        itemView.getContext().startService(intent);
        // Unregisters from the bus registered in the constructor, so a destroyed holder no longer
        // reacts to VoiceStopEvent.
        EventBus.getBus().unregister(this);
    }
}
