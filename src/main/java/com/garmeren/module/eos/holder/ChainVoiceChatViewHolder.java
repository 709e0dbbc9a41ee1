/*
 * Binds one voice chat message to a list row: it plays the message's audio, shows its duration,
 * sender and transcript, and offers a long-press menu of message actions. bindData stores the
 * Chat, parses its JSON Message into an EosHotNewsBean and fetches the sender's profile. The click
 * handlers, menu actions and bus subscribers then all read that stored state (mData,
 * eosHotNewsBean, mProfile, pvk) at the moment they run. Playback is handed to VoicePlayService,
 * and the holder learns about stopped clips and transcripts through the event bus it joins in the
 * constructor and leaves in onDestroy. Group data such as the owner and ban list comes from JSON
 * cached in the room_item preferences under the message's tag_Action.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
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
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * One holder is reused for many rows, so the handlers set up in the constructor read mData and the
 * other fields when they fire, never a Chat captured at construction.
 */
public class ChainVoiceChatViewHolder extends BaseViewHolder<Chat>{

    public TextView durationView;
    public TextView textView;
    private ImageView playView;
    private LinearLayout voiceTile;
    /**
     * A single animation instance per holder; it is put into playView when playback starts and
     * stopped by whenVoiceStop or by a rebind to a different clip.
     */
    private AnimationDrawable frameAnim;
    /**
     * Assigned in bindData only when the message text is JSON; a bind with non-JSON text leaves
     * the value from the earlier bind in place.
     */
    private EosHotNewsBean eosHotNewsBean;
    private Chat mData;
    private final ImageView ivUserIcon;
    private final ImageView ivLockState;
    private final FontTextView timeContentView;
    private final TextView tvUserName;
    /**
     * Sender profile from UserProxy; while it is null, avatar taps and long presses do nothing.
     */
    private Event mProfile;
    /**
     * Key string read from PersistStorage under "_user_pvk" plus the account id, or an empty
     * string if none is stored; every ChainUtil call in this class receives it.
     */
    private String pvk;
    private final ImageView ivFailedState;
    private static final int ACTION_TRANSLATE = 1;
    private static final int ACTION_TRANSLATE_CANCEL = 2;
    /**
     * Menu values for muting and unmuting the sender; the other menu items use the literal values
     * 1, 2, 3, 4 and 7.
     */
    private static final int ACTION_FORBIDDEN = 5;
    private static final int ACTION_UNFORBIDDEN = 6;
    /**
     * The recall menu item is also added with value 1, so choosing recall runs the
     * ACTION_RECOGNIZE case of the option switch.
     */
    private static final int ACTION_RECOGNIZE = 1;
    /**
     * -1 means no volume has been saved; openSpeaker stores the voice-call volume here, and
     * closeSpeaker restores it only when it is 0 or more.
     */
    private int currVolume = -1;

    public ChainVoiceChatViewHolder(View parent, boolean alignRight, OnItemClickListener onItemClickListener) {
        super(parent);
        // Registering here means each holder receives bus events from creation until onDestroy
        // unregisters it.
        EventBus.getBus().register(this);
        durationView = parent.findViewById(R.id.duration_view);
        textView = parent.findViewById(R.id.text_view);
        playView = parent.findViewById(R.id.voice_view);
        voiceTile = parent.findViewById(R.id.voice_tile);
        ivUserIcon = parent.findViewById(R.id.iv_user_icon);
        ivLockState = parent.findViewById(R.id.iv_lock_state);
        tvUserName = parent.findViewById(R.id.tv_user_name);
        timeContentView = parent.findViewById(R.id.time_content_view);

        // Loaded once per holder and reused on every play instead of creating a new drawable for
        // each tap.
        frameAnim = (AnimationDrawable) parent.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);
        // The rules are added to the views' existing params, so each view's parent must be a
        // RelativeLayout or these casts throw.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) voiceTile.getLayoutParams();
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        RelativeLayout.LayoutParams durationParams = (RelativeLayout.LayoutParams) durationView.getLayoutParams();
        // With alignRight true the tile sits at the parent's right edge, the duration goes to its
        // left, and the play icon is tinted green and rotated 180 degrees to face the other way.
        if(alignRight) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            durationParams.addRule(RelativeLayout.LEFT_OF,R.id.voice_tile);
            voiceTile.setGravity(Gravity.RIGHT);
            voiceTile.setBackgroundResource(R.drawable.right_chat_icon);
            playView.setColorFilter(parent.getContext().getResources().getColor(R.color.icon_green));
            playView.setRotation(180);
        }
        else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            voiceTile.setGravity(Gravity.LEFT);
            durationParams.addRule(RelativeLayout.RIGHT_OF,R.id.voice_tile);
            playView.setColorFilter(parent.getContext().getResources().getColor(R.color.black_black_middle));
            voiceTile.setBackgroundResource(R.drawable.left_chat_icon);
            playView.setRotation(0);
        }

        // A tap plays the clip through the normal earpiece path; closeSpeaker runs first to undo
        // any speaker setup left by the menu's speaker option.
        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelect true means the row is in selection mode, so the tap is consumed
                // without playing.
                if (mData.getSelect()){
                    return;
                }
                if(eosHotNewsBean == null){
                    return;
                }
                closeSpeaker();
                if(!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())){
                    String audio_url;
                    // URLs starting with "http" are signed through TransferMgr.signUrl; other
                    // values are used as they are. An empty result stops here, before the
                    // animation starts.
                    if (eosHotNewsBean.getAudio_url().startsWith("http")){
                        audio_url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                    } else {
                        audio_url = eosHotNewsBean.getAudio_url();
                    }
                    if(TextUtils.isEmpty(audio_url)){
                        return;
                    }
                    // The animation starts before the service is asked to play; whenVoiceStop
                    // stops it when the service reports this clip's file.
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                    Intent intent = new Intent(parent.getContext(), VoicePlayService.class);
                    intent.putExtra("url", audio_url);
                    intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                    parent.getContext().startService(intent);
                }
            }
        });


        // Opens the sender's profile; a tap that comes before the profile callback is ignored.
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getSelect()){
                    return;
                }
                if (mProfile == null){
                    return;
                }
                ActivityHelper.goProfile(mActivity,mProfile.getAccountId());

            }
        });


        // A long press on the avatar posts an AtMemberEvent to mention the sender. Every path
        // returns true, so no click follows the long press.
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mData.getSelect()){
                    return true;
                }
                if (mProfile == null){
                    return true;
                }
                // A long press on your own avatar creates no mention.
                if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                    return true;
                }
                EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                return true;
            }
        });


        ivFailedState = parent.findViewById(R.id.iv_failed_state);
        // Retry for a failed send. The icon is hidden first; the message is sent again only when
        // the chat has an "onChain" contract id and a group id in tag_Action. If that precondition
        // fails, the icon stays hidden until the next bind.
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivFailedState.setVisibility(View.GONE);
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Message, pvk, new IDCallback() {
                        @Override
                        public void callback(boolean valid, String id, String to) {
                            // On failure the icon comes back. On success the error_message entry
                            // is removed, so a later bindData no longer shows the icon.
                            if (!valid){
                                ivFailedState.setVisibility(View.VISIBLE);
                            } else {
                                SharedPreferences.Editor editor = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE).edit();
                                // The key is CreateTime as a string, the same key that
                                // whenSubmitState writes and bindData reads.
                                editor.remove("" + mData.CreateTime);
                                editor.apply();
                            }
                        }
                    });
                }
            }
        });

        voiceTile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mData.getSelect()){
                    return true;
                }
                if(mData == null){
                    return true;
                }
                // Each NameValue pairs a label with the action number that onOptionSelected
                // receives; the list order is the order the dialog shows.
                List<NameValue> list = NameValue.list();
                // Action 7 plays the clip through the loudspeaker. It is always the first entry.
                list.add(new NameValue(mActivity.getString(R.string.tip_voice_manager), 7));

                // Favorite is offered only when the message has text and both favBot and
                // profileBotId are configured, because sendFavorite parses that text and sends it
                // to those ids.
                if (!TextUtils.isEmpty(mData.Message) && !TextUtils.isEmpty(AppConfiguration.get().favBot)
                        && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    list.add(new NameValue(itemView.getContext().getString(R.string.favorite), 2));
                }

                if(!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    list.add(new NameValue(itemView.getContext().getString(R.string.forward), 3));
                }

                // Age in seconds, since CreateTime is in seconds. For example, a message created
                // 200 seconds ago gives 200, which is within the 300-second window, so its sender
                // can still recall it.
                long time = System.currentTimeMillis() / 1000 - mData.CreateTime;
                //从本地room_item文件中取值
                SharedPreferences roomPrefs = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                // An empty string here means the group is not cached, and then every owner-only
                // item below is skipped.
                String roomJson = roomPrefs.getString(mData.tag_Action, "");
                if(mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && time <= 300L) {//只能撤回自己的信息
                    list.add(new NameValue(itemView.getContext().getString(R.string.recall), 1));
                } else if(!TextUtils.isEmpty(roomJson)){
                    GroupChatItem.ResultBean eosGroupChatItem = new Gson().fromJson(roomJson, GroupChatItem.ResultBean.class);
                    if(String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(eosGroupChatItem.getOwner())) {//群主可以撤回群内所有消息
                        list.add(new NameValue(itemView.getContext().getString(R.string.recall), 1));
                    }
                }
                // Pin is offered only for your own messages. The label uses the same Type == 20
                // test that setPin uses to choose the target type.
                if(mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    if(mData.Type.intValue() == 20){
                        list.add(new NameValue(itemView.getContext().getString(R.string.unpin), 4));
                    } else {
                        list.add(new NameValue(itemView.getContext().getString(R.string.pin), 4));
                    }
                }
                if(!TextUtils.isEmpty(roomJson)) {
                    GroupChatItem.ResultBean eosGroupChatItem = new Gson().fromJson(roomJson, GroupChatItem.ResultBean.class);
                    // The mute items appear only when the current account owns the group and the
                    // message is someone else's.
                    if(String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(eosGroupChatItem.getOwner()) && !AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                        boolean hasBan = false;
                        //暂时只允许群主禁言
                        if(eosGroupChatItem.getBan_list() != null && eosGroupChatItem.getBan_list().size() > 0){
                            for (String accountId : eosGroupChatItem.getBan_list()){
                                if (accountId != null && accountId.equals(String.valueOf(mData.getAccountId()))){
                                    hasBan = true;
                                    break;
                                }
                            }
                            if (hasBan){
                                list.add(new NameValue(mActivity.getString(R.string.unforbidden_words), ACTION_UNFORBIDDEN));
                            } else {
                                list.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                            }
                        } else {
                            list.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                        }
                    }
                }

                // The cast requires the hosting activity to be a FragmentActivity.
                OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int action) {
                        switch (action) {
                            case ACTION_RECOGNIZE:
                                onItemClickListener.onItemDelect(mData);
                                break;
                            case 2:
                                sendFavorite(); //收藏
                                break;
                            case 3:
                                sendForward(); //转发
                                break;
                            case 4:
                                setPin();
                                break;
                            case ACTION_FORBIDDEN:
                                setForbidden(true);
                                break;
                            case ACTION_UNFORBIDDEN:
                                setForbidden(false);
                                break;
                            case 7:
                                // This return leaves only onOptionSelected; the dialog has already
                                // delivered the choice.
                                if(eosHotNewsBean == null){
                                    return;
                                }
                                // Unlike the tile tap, this path routes audio to the loudspeaker
                                // at maximum voice-call volume before playing.
                                openSpeaker();
                                if(!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())){
                                    String audio_url;
                                    if (eosHotNewsBean.getAudio_url().startsWith("http")){
                                        audio_url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                                    } else {
                                        audio_url = eosHotNewsBean.getAudio_url();
                                    }
                                    if(TextUtils.isEmpty(audio_url)){
                                        return;
                                    }
                                    playView.setImageDrawable(frameAnim);
                                    frameAnim.start();
                                    Intent intent = new Intent(parent.getContext(), VoicePlayService.class);
                                    intent.putExtra("url", audio_url);
                                    intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                                    parent.getContext().startService(intent);
                                }
                                break;
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * 禁言
     */
    private void setForbidden(final boolean needSilent) {
        // The contract id and group id come from the bound message. pvk is read again from storage
        // only if bindData left it empty.
        final String contractId = mData.getExtraInfo("onChain");
        final String groupId = mData.tag_Action;
        if(TextUtils.isEmpty(pvk)) {
            SharedPreferences keypref = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP));
            pvk = keypref.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID, "");
        }
        if (needSilent){
            // Muting sends the whole new ban list as a comma-separated string, starting with the
            // sender. For example, a cached list of ["12","abc","34"] and sender 56 gives
            // "56,12,34": entries that are not valid long values are dropped.
            String ban_list = String.valueOf(mData.getAccountId());

            //从本地room_item文件中取值
            SharedPreferences roomPrefs = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String roomJson = roomPrefs.getString(groupId, "");
            if(!TextUtils.isEmpty(roomJson)) {
                GroupChatItem.ResultBean eosGroupChatItem = new Gson().fromJson(roomJson, GroupChatItem.ResultBean.class);
                if(eosGroupChatItem.getBan_list() != null && eosGroupChatItem.getBan_list().size() > 0) {
                    for(String account_id : eosGroupChatItem.getBan_list()) {
                        if(Util.isLong(account_id)) {
                            ban_list = ban_list+","+account_id;
                        }
                    }
                }
            }

            // On success the group info is requested again through getGroupInfo and a success
            // toast is shown; on failure only an error toast appears.
            ChainUtil.changeGroupSilentRoom(contractId, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), ban_list, false, groupId, pvk,
                    new IDCallback() {
                        @Override
                        public void callback(boolean valid, String id, String to) {
                            if (valid){
                                ChainUtil.getGroupInfo(contractId, groupId, pvk, new ChatCallback());
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // Unmuting rebuilds the list without the sender. For example, a cached list of
            // ["12","56","34"] and sender 56 gives "12,34"; if the sender was the only entry, an
            // empty string is sent.
            String ban_list = "";

            //从本地room_item文件中取值
            SharedPreferences roomPrefs = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String roomJson = roomPrefs.getString(groupId, "");
            if(!TextUtils.isEmpty(roomJson)) {
                GroupChatItem.ResultBean eosGroupChatItem = new Gson().fromJson(roomJson, GroupChatItem.ResultBean.class);
                if(eosGroupChatItem.getBan_list() != null && eosGroupChatItem.getBan_list().size() > 0) {
                    for(String account_id : eosGroupChatItem.getBan_list()) {
                        if(Util.isLong(account_id) && !account_id.equals(String.valueOf(mData.getAccountId()))) {
                            if(TextUtils.isEmpty(ban_list)) {
                                ban_list = account_id;
                            } else {
                                ban_list = ban_list+","+account_id;
                            }
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(contractId, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), ban_list, false, groupId, pvk,
                    new IDCallback() {
                        @Override
                        public void callback(boolean valid, String id, String to) {
                            if (valid){
                                ChainUtil.getGroupInfo(contractId, groupId, pvk, new ChatCallback());
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * 置顶
     */
    private void setPin(){
        // The target type is the opposite of the current one: 20 becomes 0 and anything else
        // becomes 20. mData.Title, which whenSpeechRecognize may have filled with a transcript, is
        // sent as the text.
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"),
                String.valueOf(mData.getAccountId()), mData.tag_Action,
                mData.Type.intValue() == 20?
                        0:20, mData.Title, pvk,
                new StateCallback() {
                    @Override
                    public void callback(boolean valid) {
                        if (valid){
                            // The local Type is flipped only after the chain call succeeds, so the
                            // next long press shows the matching pin or unpin label. For example,
                            // Type 0 sends 20, and after success the menu offers unpin.
                            mData.Type = mData.Type.intValue() == 20?0:20;
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 收藏
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        // The message text is parsed again rather than reusing eosHotNewsBean, so the copy that is
        // sent gets its own create_time in seconds and style 0.
        EosHotNewsBean bean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        bean.setCreate_time(System.currentTimeMillis()/1000);
        bean.setStyle(0);
        String json = gson.toJson(bean);
        // The favorite goes to the favBot account through profileBotId, along with the message's
        // FromID, OriginalID and Address.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, json, pvk,
                mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean valid, String id, String from) {
                        if (valid){
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void sendForward() {
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Chat data) {
        mData = data;

        // The name starts hidden on every bind and is shown only if the profile callback decides
        // to show it.
        tvUserName.setVisibility(View.GONE);
        SharedPreferences l = PersistStorage.getStorage(Util.md5("eos_keys_"+ AppConfiguration.get().APP));
        // pvk is read again on every bind, so a key stored after the holder was created is picked
        // up.
        pvk = l.getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID, "");

        SharedPreferences s = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        // Any stored value for this CreateTime, written by whenSubmitState, means the send failed,
        // so the retry icon is shown.
        String errCode = s.getString(""+data.CreateTime, "");
        if(TextUtils.isEmpty(errCode)) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }

        // The time header appears only when ModifyTime is -1; CreateTime is in seconds and is
        // multiplied by 1000 for the millisecond-based formatter.
        if (data.ModifyTime == -1){
            timeContentView.setVisibility(View.VISIBLE);
            String dateTimeAgo24 = DateUtil.getDateTimeAgo24(mActivity, data.CreateTime * 1000L);
            timeContentView.setText(dateTimeAgo24);
        } else {
            timeContentView.setVisibility(View.GONE);
        }

        // Type 99 shows the lock icon.
        if (data.Type == 99){
            ivLockState.setVisibility(View.VISIBLE);
        } else {
            ivLockState.setVisibility(View.GONE);
        }

        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            // The duration text is set only for a positive duration.
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            // When the row is reused, the animation is restored only for the clip the service is
            // currently playing. The check is a substring test, so the service's current value
            // only has to appear inside the URL.
            if(eosHotNewsBean.getAudio_url() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                if (eosHotNewsBean.getAudio_url().contains(VoicePlayService.getInstance().getCurrent())) {
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                } else {
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                }
            }
            // An empty description hides the text line, and whenSpeechRecognize can show it again
            // later with a transcript.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                textView.setVisibility(View.VISIBLE);
                textView.setText(eosHotNewsBean.getDescription());
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // Fetches the sender's profile, which is used for the avatar, the name label and the
        // avatar click and long-press handlers.
        UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                // The profile callback may arrive off the UI thread, so view updates are posted to
                // it. The holder may have been rebound by then, so the reply is applied only while
                // mData is still this message.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ret == 1 && event != null && mData == data) {
                            mProfile = event;
                            //从本地room_item文件中取值
                            SharedPreferences roomPrefs = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            String roomJson = roomPrefs.getString(mData.tag_Action, "");
                            if(!TextUtils.isEmpty(roomJson)) {
                                GroupChatItem.ResultBean resultBean = new Gson().fromJson(roomJson, GroupChatItem.ResultBean.class);
                                // The name is hidden for group type 11 and for your own messages.
                                // Otherwise it is chosen in this order: a contact alias, then a
                                // group member alias, then the profile's FirstName.
                                if (resultBean.getType() == 11 || AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())){
                                    tvUserName.setVisibility(View.GONE);
                                } else {
                                    tvUserName.setVisibility(View.VISIBLE);
                                    // Cleared first so that the emptiness check after the loop can
                                    // tell whether a contact alias was found.
                                    tvUserName.setText(null);
                                    SharedPreferences sp = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                                    // The contacts cache is keyed by the current account id, not
                                    // by the sender's id.
                                    String contactsJson = sp.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                                    if (!TextUtils.isEmpty(contactsJson)){
                                        ContactAliasCommon contactAliasCommon = new Gson().fromJson(contactsJson, ContactAliasCommon.class);
                                        for (ContactAliasCommon.ResultBean bean : contactAliasCommon.getResult()){
                                            if (String.valueOf(mData.getAccountId()).equals(bean.getId())){
                                                if (!TextUtils.isEmpty(bean.getAlias())){
                                                    tvUserName.setText(bean.getAlias());
                                                } else {
                                                    // The sender is in your contacts but has no alias,
                                                    // so the group alias or first name is used instead.
                                                    loadUserName(resultBean, event);
                                                }
                                                break;
                                            }
                                        }
                                        // This covers the case where no contact entry matched the
                                        // sender.
                                        if (TextUtils.isEmpty(tvUserName.getText())){
                                            loadUserName(resultBean, event);
                                        }
                                    } else {
                                        loadUserName(resultBean, event);
                                    }

                                }

                            }
                            // The avatar is loaded for any applied profile, whether or not the
                            // group is cached.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(),
                                    Util.getShortName(event.getAccountName(), ""),
                                    Util.getBackgroundColor(event.getAccountId()),
                                    ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });

            }
        });
    }

    /**
     * Searches the cached group members for the sender and uses that member's alias, or the
     * profile's FirstName if the alias is empty. If the sender is not a member, the label keeps
     * its cleared value.
     */
    private void loadUserName(GroupChatItem.ResultBean resultBean, Event event){
        for (GroupChatItem.ResultBean.MembersBean bean : resultBean.getMembers()){
            if (String.valueOf(mData.getAccountId()).equals(bean.getAccount())){
                if (TextUtils.isEmpty(bean.getAlias())){
                    tvUserName.setText(event.FirstName);
                } else {
                    tvUserName.setText(bean.getAlias());
                }
                break;
            }
        }
    }

    @Subscribe
    public void whenVoiceStop(final VoiceStopEvent event) {
        // Every registered holder receives each stop event. Only a holder whose audio URL contains
        // the stopped filename resets its icon.
        if(eosHotNewsBean != null){
            if(eosHotNewsBean.getAudio_url() != null && event.filename != null){
                if (eosHotNewsBean.getAudio_url().contains(event.filename)){
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                    //关闭扬声器
                    AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
                    if(audioManager != null) {
                        audioManager.abandonAudioFocus(null);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }
            }
        }
    }

    @Subscribe
    public void whenSpeechRecognize(final SpeechRecognizeEvent event) {
        if(eosHotNewsBean != null){
            if(eosHotNewsBean.getAudio_url() != null && event.text != null){
                // Title and the visible text are updated only when the filenames match.
                if (eosHotNewsBean.getAudio_url().contains(event.filename)){
                    // The transcript is saved in mData.Title, which setPin later sends as the
                    // comment text.
                    mData.Title = event.text;
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(event.text);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
        itemView.getContext().startService(intent);

        // Resets the audio mode and focus so a holder torn down during playback does not leave the
        // device in a call mode.
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // Unregistering last means no bus event reaches this holder after teardown.
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenSubmitState(final PostStateEvent event) {
        // A failed post is matched to this row by equal message text, so every bound row with the
        // same text is flagged.
        if(!event.isSuccess && event.message.equals(mData.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);

            SharedPreferences.Editor editStorage = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE).edit();
            // commit writes the flag synchronously, so a bindData that runs right after still sees
            // it.
            editStorage.putString(""+mData.CreateTime, "error");
            editStorage.commit();
        }
    }


    //打开扬声器
    private void openSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

            currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //关闭扬声器
    private void closeSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
                if (currVolume >= 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            currVolume,
                            0);
                }
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
