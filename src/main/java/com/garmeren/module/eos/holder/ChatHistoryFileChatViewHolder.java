/*
 * Renders one file-type message row in a group chat history list and wires up its actions.
 * bindData parses the chat's JSON Message into an EosHotNewsBean. It picks a cover icon from the
 * file URL's extension, shows the time and title, then loads the sender profile asynchronously to
 * set the name (preferring a room alias from the "room_item" preferences) and the avatar. The
 * click handlers read the fields bindData sets (mData, eosHotNewsBean, mProfile, pvk), so they act
 * on whichever chat was bound last. Audio files play through VoicePlayService, and the holder
 * resets its play icon on VoiceStopEvent; since the constructor registers with the bus, onDestroy
 * must run for every holder.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ChatHistoryFileChatViewHolder extends BaseViewHolder<Chat>{

    /**
     * Chat bound most recently by bindData; null before the first bind, and read by every click
     * handler.
     */
    private Chat mData;
    /**
     * Sender profile, set only by a successful getProfile callback for the current chat; bindData
     * does not clear it, so until that callback lands it can still hold the previous chat's
     * sender.
     */
    private Event mProfile;
    /**
     * Per-account value read from persistent storage on each bind and passed to every ChainUtil
     * call; empty string when nothing is stored.
     */
    private String pvk;
    private final LinearLayout fileLayout;
    private final ImageView ivUserIcon;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    private final TextView textContentView;
    private final ImageView ivCommentView;
    private final ImageView ivUserLike;
    private final ImageView coverImageView;
    private final ImageView ivMore;
    /**
     * Parsed from mData.Message only when the message is JSON; a later non-JSON chat leaves the
     * earlier bean in place.
     */
    private EosHotNewsBean eosHotNewsBean;

    /**
     * Finds the row views once, then attaches listeners that read the holder's fields at click
     * time rather than capturing a particular chat.
     */
    public ChatHistoryFileChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        // Registration lets whenVoiceStop receive VoiceStopEvent; it is balanced only by
        // onDestroy.
        EventBus.getBus().register(this);
        fileLayout = itemView.findViewById(R.id.file_layout);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        textContentView = itemView.findViewById(R.id.title_view);
        ivCommentView = itemView.findViewById(R.id.iv_comment_view);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        coverImageView = itemView.findViewById(R.id.cover_image_view);
        ivMore = itemView.findViewById(R.id.iv_more);
        RelativeLayout rlMenuView = itemView.findViewById(R.id.rl_menu_view);
        // The menu container is hidden for every row this holder shows; actions go through the
        // icons and the ivMore dialog instead.
        rlMenuView.setVisibility(View.GONE);
        ImageView ivCommentView = itemView.findViewById(R.id.iv_comment_view);
        ImageView ivForwardView = itemView.findViewById(R.id.iv_user_forward);
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding is offered only when a profile group chat id is configured; otherwise
                // the tap does nothing.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    sendForward();
                }
            }
        });
        ivCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is needed for the sender's first name, so a tap before getProfile
                // succeeds is ignored.
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goGroup(mActivity, mData,mProfile.FirstName);
                }
            }
        });
        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing bean or an empty URL makes the tap a no-op.
                if ( eosHotNewsBean!=null && !TextUtils.isEmpty(eosHotNewsBean.getFileUrl())){
                    String url = eosHotNewsBean.getFileUrl();
                    // Matching is by case-sensitive suffix, so ".../clip.m4a" plays in the service
                    // while ".../clip.M4A" takes the file branch below.
                    if (url != null && (url.endsWith("mp3")||url.endsWith("m4a")||url.endsWith("wav"))){
                        // The pause icon is shown at once, before playback is confirmed;
                        // whenVoiceStop later sets the icon from the service's current item.
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                        itemView.getContext().startService(intent);
                    } else {
                        // The local copy is looked up by account id and the bean's title, not the
                        // URL, so two files with the same title resolve to the same local file.
                        if (SystemUtil.fileIsExists(String.valueOf(AppConfiguration.get().ACCOUNT_ID),eosHotNewsBean.getTitle())){
                            FileUtil.openFile(mActivity,String.valueOf(AppConfiguration.get().ACCOUNT_ID),eosHotNewsBean.getTitle());
                        } else {
                            SystemUtil.downloadFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle(), url);
                        }
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile access rules: in a room of type 2 only the room owner or the message's
                // own author may open it; other room types always allow it; with no stored room
                // info only the author's own messages open.
                if (null != mData.getAccountId()){
                    // "room_item" holds the room's JSON keyed by the chat's tag_Action; an empty
                    // default means no room info is stored.
                    SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String roomItem = preferences.getString(mData.tag_Action,"");
                    if (!TextUtils.isEmpty(roomItem)){
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean resultBean = gson.fromJson(roomItem, GroupChatItem.ResultBean.class);
                        if (resultBean.getType() == 2){
                            if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                                ActivityHelper.goProfile(mActivity, mData.getAccountId());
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
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press mentions the sender via AtMemberEvent, but not for one's own
                // messages and not before the profile has loaded.
                if(null != mProfile && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                    EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                }
                // Returning true consumes the long press, so the ordinary click on the avatar does
                // not also fire.
                return true;
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the option list for the dialog; without a bound chat the tap is ignored.
                if (null != mData){
                    SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String roomItem = preferences.getString(mData.tag_Action,"");
                    List<NameValue> nameValues = NameValue.list();
                    // Type 20 marks a pinned message
                    if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)){
                        // Pin and unpin share action code 6, because setPin decides the direction
                        // from the current Type.
                        if (mData.Type.intValue() == 20 ){
                            nameValues.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                        } else {
                            nameValues.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                        }
                    } else {
                        // For another member's message, pin options appear only when the stored
                        // room's owner is the current account.
                        if (!TextUtils.isEmpty(roomItem)){
                            Gson gson = new Gson();
                            GroupChatItem.ResultBean resultBean = gson.fromJson(roomItem, GroupChatItem.ResultBean.class);
                            if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                                if (mData.Type.intValue() == 20 ){
                                    nameValues.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                                } else {
                                    nameValues.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                                }
                            }
                        }
                    }
                    // Assumes the holder's activity is a FragmentActivity; the listener maps the
                    // chosen option's action code to a method.
                    OptionListDialog.show((FragmentActivity) mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int action) {
                            switch (action){
                                case 6:
                                    setPin();
                                    break;
                                case 4:
                                    sendPromote();
                                    break;
                                case 1:
                                    if (onItemClickListener != null){
                                        onItemClickListener.onItemDelect(mData);
                                    }
                                    break;
                                case 3:
                                    sendForward();
                                    break;

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Toggles the pinned state: Type 20 sends 0, any other Type sends 20. For example, a Type 0
     * chat sends 20, and on success mData.Type becomes 20, so the next menu shows unpin. The
     * on-chain id comes from the chat's "onChain" extra info.
     */
    private void setPin(){
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, (mData.Type.intValue() == 20)?0:20, mData.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean isSuccess) {
                if (isSuccess){
                    // Only the in-memory chat is updated; the visible row is not rebound here.
                    mData.Type = (mData.Type.intValue() == 20)?0:20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Re-parses the current mData.Message instead of using the eosHotNewsBean field, stamps
     * create_time with the current time in seconds and style 0, then sends the JSON to the promo
     * bot with the chat's FromID, OriginalID and Address.
     */
    private void sendPromote(){
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis()/1000);
        eosHotNewsBean.setStyle(0);
        String newJson = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, newJson,
                pvk, mData.FromID.longValue(), mData.OriginalID.longValue(), mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean isSuccess, String id, String extra) {
                        // The outcome is reported only as a success or failure toast; the returned
                        // id and extra are not used.
                        if (isSuccess){
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void sendForward(){
        // Hands the whole chat to the container activity's forward flow with the fixed code 65.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * Same steps as sendPromote, but the rewritten JSON is sent to the favorite bot.
     */
    private void sendFavorite(){
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis()/1000);
        eosHotNewsBean.setStyle(0);
        String newJson = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, newJson,
                pvk, mData.FromID.longValue(), mData.OriginalID.longValue(), mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean isSuccess, String id, String extra) {
                        // As with promotion, only a toast reports the result.
                        if (isSuccess){
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void bindData(Chat chat) {
        // Storing the chat before the async profile call lets the callback compare against it and
        // drop stale results.
        mData = chat;
        // The storage name is the md5 of "eos_keys_" plus the app value, and the key is
        // "_user_pvk" plus the account id.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // For a non-JSON message the icon, time and title are not touched, so a recycled row keeps
        // the previous values.
        if (ChainUtil.isJson(mData.Message)){
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(mData.Message,EosHotNewsBean.class);
            // Icon choice by URL suffix: "x.pdf" gives the pdf icon, "report.docx" or "sheet.xls"
            // the word icon, "a.txt" the txt icon, and a null or unknown URL the generic file
            // icon.
            if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("mp3")||eosHotNewsBean.getFileUrl().endsWith("m4a")||eosHotNewsBean.getFileUrl().endsWith("wav"))) {
                // An audio row shows pause when its URL contains the service's current item (for
                // example ".../abc.mp3" containing "abc.mp3"), otherwise start; with no service
                // instance or no current item it shows start.
                if (VoicePlayService.getInstance()!=null && VoicePlayService.getInstance().getCurrent()!=null) {
                    if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                    } else {
                        coverImageView.setImageResource(R.mipmap.recording_play_start);
                    }
                }else {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                }
            } else if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("txt"))) {
                coverImageView.setImageResource(R.mipmap.txt_icon);
            } else if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("pdf"))) {
                coverImageView.setImageResource(R.mipmap.pdf_icon);
            } else if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("doc") || eosHotNewsBean.getFileUrl().endsWith("docx") || eosHotNewsBean.getFileUrl().endsWith("xlsx") || eosHotNewsBean.getFileUrl().endsWith("xls")||eosHotNewsBean.getFileUrl().endsWith("ppt")||eosHotNewsBean.getFileUrl().endsWith("pptx"))) {
                coverImageView.setImageResource(R.mipmap.word_icon);
            } else {
                coverImageView.setImageResource(R.mipmap.file);
            }
            // create_time is in seconds; multiplying by 1000L makes the product a long in
            // milliseconds, for example 90 becomes 90000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity,eosHotNewsBean.getCreate_time()*1000L));

            // The title is preferred; the description is used only when the title is empty.
            if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())){
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getTitle());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                // A row with neither title nor description hides the title view.
                textContentView.setVisibility(View.GONE);
            }
        }

        // The profile result is applied on the UI thread, and only when ret is 1 and the event is
        // non-null. A result that arrives after the holder has been rebound to another chat is
        // dropped.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The callback may arrive off the main thread, and views are touched below, so the
                // work is posted to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && mData == chat){
                            if (null != event){
                                mProfile = event;
                                SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                                String roomItem = preferences.getString(mData.tag_Action,"");
                                if (!TextUtils.isEmpty(roomItem)){
                                    Gson gson = new Gson();
                                    final GroupChatItem.ResultBean resultBean = gson.fromJson(roomItem, GroupChatItem.ResultBean.class);
                                    // The member whose account equals the chat's account id as a
                                    // string supplies the alias; if no member matches, the name
                                    // view keeps its earlier text.
                                    for (GroupChatItem.ResultBean.MembersBean membersBean: resultBean.getMembers()){
                                        if (String.valueOf(mData.getAccountId()).equals(membersBean.getAccount())){
                                            // An empty alias falls back to the profile's first
                                            // name.
                                            if (TextUtils.isEmpty(membersBean.getAlias())){
                                                tvUserName.setText(event.FirstName);
                                            } else {
                                                tvUserName.setText(membersBean.getAlias());
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    tvUserName.setText(event.FirstName);
                                }

                                // The avatar is loaded from the account id, with a short name and
                                // a background color derived from the account for the placeholder,
                                // and sized to the icon's layout width.
                                FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(),""),
                                        Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                            }
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        String url = eosHotNewsBean == null ? null : eosHotNewsBean.getFileUrl();
        if (url != null && !(url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav"))) {
            return;
        }
        if (eosHotNewsBean!=null && eosHotNewsBean.getFileUrl()!=null && event.filename !=null){
            if (eosHotNewsBean.getFileUrl() != null && VoicePlayService.getInstance()!=null && VoicePlayService.getInstance().getCurrent()!=null) {
                // Same containment test as in bindData, so only the row whose URL contains the
                // service's current item keeps the pause icon.
                if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                    coverImageView.setImageResource(R.mipmap.recording_play_pause);
                } else {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                }
            } else {
                coverImageView.setImageResource(R.mipmap.recording_play_start);
            }
        }else {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops whenVoiceStop from reaching this holder; without it the bus keeps a
        // reference to the holder.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
