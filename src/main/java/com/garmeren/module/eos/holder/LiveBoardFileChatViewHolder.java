/*
 * Shows one file message from a live board group chat as a list row and wires up the row's
 * actions. bindData stores the Chat and reads the stored key. It decodes the JSON message into an
 * EosHotNewsBean to pick a file-type icon, time and title, then fetches the author profile
 * asynchronously to fill in the name and avatar. The click handlers set in the constructor read
 * the fields that bindData fills, so most of them act only on a bound row, and the comment button
 * also waits for the profile. Pin, promote and favorite go through ChainUtil with the stored key,
 * while audio plays in VoicePlayService and its stop events come back over the Otto bus to reset
 * the play icon.
 */
package com.garmeren.module.eos.holder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Each holder registers itself on the shared bus when it is built and stays registered until
 * onDestroy. Every live holder therefore receives each VoiceStopEvent and decides for itself
 * whether its icon changes.
 */
public class LiveBoardFileChatViewHolder extends BaseViewHolder<Chat>{
    private final ImageView ivUserIcon, coverImageView;
    private final TextView tvUserName, textContentView;
    private final FontTextView timeContentView;
    private final ImageView ivMore;
    /**
     * Author profile from the last profile reply accepted for the current row. It is null until
     * that reply arrives, so the comment button and the mention long press do nothing before then.
     */
    private Event mProfile;
    private Chat mData;
    /**
     * Decoded form of mData.Message, set only when the message passes ChainUtil.isJson. The file
     * click and the voice stop handler read its URL and title.
     */
    private EosHotNewsBean eosHotNewsBean;
    private final ImageView ivUserLike;
    private final LinearLayout fileLayout;
    /**
     * Key string read from PersistStorage on each bind and passed to every ChainUtil call this
     * holder makes. It is empty when nothing is stored for the current account.
     */
    private String pvk;
    private final ImageView ivCommentView;

    /**
     * onItemClickListener is used only by the menu's delete action, which checks it for null
     * first.
     */
    public LiveBoardFileChatViewHolder(View itemView, final OnItemClickListener onItemClickListener){
        super(itemView);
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
        final ImageView commentView = itemView.findViewById(R.id.iv_comment_view);
        final ImageView ivUserForward = itemView.findViewById(R.id.iv_user_forward);
        // This button forwards only while AppConfiguration has a non-empty profileGroupChatId. The
        // menu's forward action, code 3, calls sendForward without that check.
        ivUserForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)){
                    sendForward();
                }
            }
        });
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mProfile is set only by an accepted profile reply, so a tap that comes before
                // the reply returns here without opening the story screen.
                if(mData == null || mActivity == null || mProfile == null){
                    return;
                }
                EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
            }
        });
        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getFileUrl()))return;
                String fileUrl = eosHotNewsBean.getFileUrl();
                // Extensions are matched as plain lowercase suffixes with no dot, so "talk.m4a"
                // plays as audio while "talk.M4A" falls through to the open-or-download branch.
                if (fileUrl != null && (fileUrl.endsWith("mp3") || fileUrl.endsWith("m4a") || fileUrl.endsWith("wav"))){
                    // The pause icon is set before the service starts so the row reacts at once.
                    // whenVoiceStop later sets the icon again from what the service reports as
                    // current.
                    coverImageView.setImageResource(R.mipmap.recording_play_pause);
                    Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                    intent.putExtra("url", fileUrl);
                    intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                    itemView.getContext().startService(intent);
                }else {
                    // Local copies are looked up by account id and the bean's title, not by URL,
                    // so two files with the same title share one local copy. An existing copy is
                    // opened; otherwise the URL is downloaded under that title.
                    if (SystemUtil.fileIsExists(String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle())){
                        FileUtil.openFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle());
                    }else {
                        SystemUtil.downloadFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle(), fileUrl);
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile access depends on the room record cached as JSON under the row's
                // tag_Action. In a type 2 room, only the room owner, or the author viewing their
                // own row, may open it. Any other room type lets everyone open it, and with no
                // cached room only one's own profile opens.
                if (mData.getAccountId() != null) {
                    String room = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE).getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(room)) {
                        GroupChatItem.ResultBean roomItem = new Gson().fromJson(room, GroupChatItem.ResultBean.class);
                        if (roomItem.getType() == 2) {
                            if (roomItem.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                ActivityHelper.goProfile(mActivity, mData.getAccountId());
                            }
                        } else {
                            ActivityHelper.goProfile(mActivity, mData.getAccountId());
                        }
                    } else {
                        if(mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                            ActivityHelper.goProfile(mActivity, mData.getAccountId());
                        }
                    }
                }
            }
        });
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on another member's avatar posts an AtMemberEvent with their first
                // name and id. Pressing one's own avatar posts nothing. Returning true consumes
                // the press so no click follows it.
                if(mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                }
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
                if (mData != null) {
                    String room = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE).getString(mData.tag_Action, "");
                    List<NameValue> actions = NameValue.list();
                    // Pin and unpin are offered to the message's author, or else to the owner of
                    // the cached room. A Type of 20 is treated as pinned and shows the unpin
                    // label; any other Type shows pin. Both use action code 6.
                    if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                        if (mData.Type == 20) {
                            actions.add(new NameValue(itemView.getContext().getString(R.string.unpin),
                                    6));
                        } else {
                            actions.add(new NameValue(itemView.getContext().getString(R.string.pin),
                                    6));
                        }
                    }else {
                        if(!TextUtils.isEmpty(room)) {
                            GroupChatItem.ResultBean roomItem = new Gson().fromJson(room, GroupChatItem.ResultBean.class);
                            if (roomItem.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                if (mData.Type == 20) {
                                    actions.add(new NameValue(itemView.getContext().getString(R.string.unpin),
                                            6));
                                } else {
                                    actions.add(new NameValue(itemView.getContext().getString(R.string.pin),
                                            6));
                                }
                            }
                        }
                    }
                    // The host activity must be a FragmentActivity for this cast to succeed. Codes
                    // map as follows: 1 deletes through the listener, 6 calls setPin, 3 calls
                    // sendForward and 4 calls sendPromote. Any other code is ignored.
                    OptionListDialog.show((FragmentActivity) mActivity, actions, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int action) {
                            switch (action) {
                                case 1: {
                                    if (onItemClickListener != null) {
                                        onItemClickListener.onItemDelect(mData);
                                    }
                                    break;
                                }
                                case 6: {
                                    setPin();
                                    break;
                                }
                                case 3: {
                                    sendForward();
                                    break;
                                }
                                case 4:{
                                    sendPromote();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void setPin() {
        // The requested type flips between 20 and 0: a row of Type 20 asks for 0, and any other
        // Type, say 5, asks for 20. mData.Type changes only in the success callback, so after a
        // failure the menu still offers the same pin or unpin choice.
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"),
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Type == 20 ? 0 : 20,
                mData.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean b) {
                if (b){
                    // Toggled from the current value, so 20 becomes 0, and 0 or any other Type
                    // becomes 20. The next menu then shows the opposite label.
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendPromote(){
        Gson gson = new Gson();
        // The stored message is re-sent in a reshaped form. create_time is restamped in whole
        // seconds (5999 ms gives 5) and style is reset to 0 before the bean is serialized again.
        EosHotNewsBean eosEventBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosEventBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosEventBean.setStyle(0);
        String chat = gson.toJson(eosEventBean);
        // Promotion goes to promoBotId, while sendFavorite sends the same reshaped message to
        // favBot. Both pass the row's FromID, OriginalID and Address along with it.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, chat, pvk,
                mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean b, String s, String s1) {
                if (b){
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendForward(){
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    private void sendFavorite(){
        Gson gson = new Gson();
        // Builds the same restamped copy as sendPromote; only the receiving bot differs.
        EosHotNewsBean eosEventBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosEventBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosEventBean.setStyle(0);
        String msg = gson.toJson(eosEventBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, msg, pvk,
                mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean b, String s, String s1) {
                if (b){
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    public void bindData(final Chat data) {
        mData = data;
        // The key is re-read on each bind, so the next bound row picks up a change of account in
        // AppConfiguration. The storage name is the md5 of "eos_keys_" plus APP, and the entry
        // name appends the account id to "_user_pvk".
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            // Icons are chosen by suffix in this order: audio, txt, pdf, office formats, then a
            // generic file icon. For example, "notes.docx" matches docx and gets the word icon,
            // while "archive.zip" gets the generic one.
            if (eosHotNewsBean.getFileUrl() != null &&
                    (eosHotNewsBean.getFileUrl().endsWith("mp3")
                            || eosHotNewsBean.getFileUrl().endsWith("m4a")
                            || eosHotNewsBean.getFileUrl().endsWith("wav"))) {
                // For audio the icon shows playback state. It is the pause icon when the URL
                // contains the service's current value. Otherwise it is the start icon, which also
                // covers the service having no instance or nothing current.
                if (VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null){
                    if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                    }else {
                        coverImageView.setImageResource(R.mipmap.recording_play_start);
                    }
                }else {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                }
            }else if (eosHotNewsBean.getFileUrl() != null && eosHotNewsBean.getFileUrl().endsWith("txt")) {
                coverImageView.setImageResource(R.mipmap.txt_icon);
            }else if (eosHotNewsBean.getFileUrl() != null && eosHotNewsBean.getFileUrl().endsWith("pdf")) {
                coverImageView.setImageResource(R.mipmap.pdf_icon);
            }else if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("doc") || eosHotNewsBean.getFileUrl().endsWith("docx")
                    || eosHotNewsBean.getFileUrl().endsWith("xlsx") || eosHotNewsBean.getFileUrl().endsWith("xls")
                    || eosHotNewsBean.getFileUrl().endsWith("ppt") || eosHotNewsBean.getFileUrl().endsWith("pptx"))) {
                coverImageView.setImageResource(R.mipmap.word_icon);
            }else {
                coverImageView.setImageResource(R.mipmap.file);
            }
            // create_time is in seconds, as sendFavorite and sendPromote write it, and is scaled
            // to milliseconds here, so 120 becomes 120000. Multiplying by 1000L keeps the product
            // a long.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            textContentView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                textContentView.setText(eosHotNewsBean.getTitle());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                textContentView.setText(eosHotNewsBean.getDescription());
            }else {
                // The view is hidden here and shown again above when a later row has text.
                textContentView.setVisibility(View.GONE);
            }
        }

        // Each bind sends its own request and captures its own data for the check inside. The
        // reply is posted to the UI thread because the views below can only be changed there.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A profile reply can arrive after this holder has been rebound or
                        // detached; it is dropped unless ret is 1 and the holder still shows
                        // the chat it was asked for, so a late response never writes a name or
                        // avatar into the wrong row.
                        if (ret != 1 || mData != data)
                            return;
                        if(event != null){
                            mProfile = event;
                            // Cleared first so a recycled row never shows the previous author.
                            // This also lets the emptiness check after the loop tell whether a
                            // contact alias was written.
                            tvUserName.setText(null);
                            // The name comes from the contact alias in the current account's
                            // cached list, then the member alias in the cached room, then the
                            // profile's FirstName. loadUserName handles the last two.
                            SharedPreferences contactsItem = mActivity.getSharedPreferences("contacts_item", Activity.MODE_PRIVATE);
                            String contactsString = contactsItem.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                            if(!TextUtils.isEmpty(contactsString)){
                                ContactAliasCommon contactAliasCommon = new Gson().fromJson(contactsString, ContactAliasCommon.class);
                                List<ContactAliasCommon.ResultBean> result = contactAliasCommon.getResult();
                                for (ContactAliasCommon.ResultBean resultBean : result) {
                                    // Ids are compared as strings, so the profile's account id
                                    // goes through String.valueOf before it is matched against
                                    // each contact entry. The first match ends the search.
                                    if(String.valueOf(mProfile.getAccountId()).equals(resultBean.getId())){
                                        if(!TextUtils.isEmpty(resultBean.getAlias())){
                                            tvUserName.setText(resultBean.getAlias());
                                        }else {
                                            loadUserName(event);
                                        }
                                        break;
                                    }
                                }
                                // Reached when no contact entry matched the author, so the loop
                                // wrote nothing.
                                if(TextUtils.isEmpty(tvUserName.getText())){
                                    loadUserName(event);
                                }
                            }else {
                                loadUserName(event);
                            }
                            // The avatar is loaded at the icon's layout width. It is given a short
                            // name from the account name and a background colour derived from the
                            // account id.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    private void loadUserName(Event event) {
        // Looks the author up among the members of the room cached under tag_Action. A non-empty
        // member alias wins. An empty alias, no matching member or no cached room all fall back to
        // FirstName.
        String room = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE).getString(mData.tag_Action, "");
        if(!TextUtils.isEmpty(room)) {
            GroupChatItem.ResultBean roomItem = new Gson().fromJson(room, GroupChatItem.ResultBean.class);
            List<GroupChatItem.ResultBean.MembersBean> members = roomItem.getMembers();
            for (GroupChatItem.ResultBean.MembersBean member : members) {
                if (String.valueOf(mData.getAccountId()).equals(member.getAccount())) {
                    if(TextUtils.isEmpty(member.getAlias())){
                        tvUserName.setText(event.FirstName);
                    }else {
                        tvUserName.setText(member.getAlias());
                    }
                    break;
                }
            }
            // Covers the case where no member matched, since the caller cleared the name text
            // before calling here.
            if (TextUtils.isEmpty(tvUserName.getText())) {
                tvUserName.setText(event.FirstName);
            }
        }else {
            tvUserName.setText(event.FirstName);
        }
    }

    /**
     * Tile width has no effect on this row, so the override is empty.
     */
    @Override
    public void setTileWidth(int tileWidth){
    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        // Rows holding a non-audio file ignore the event and keep their icon. A row with no bean
        // or no URL passes this check and is reset to the start icon below.
        String url = eosHotNewsBean == null ? null : eosHotNewsBean.getFileUrl();
        if (url != null && !(url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav"))) {
            return;
        }
        // A stop event with no filename resets the icon to play-start, whatever the service
        // reports.
        if (eosHotNewsBean == null || eosHotNewsBean.getFileUrl() == null || event.filename == null) {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
            return;
        }
        // Otherwise the icon follows the service's current value the same way as in bindData:
        // pause while this URL contains it, start otherwise.
        if (eosHotNewsBean.getFileUrl() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null){
            if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                coverImageView.setImageResource(R.mipmap.recording_play_pause);
            }else {
                coverImageView.setImageResource(R.mipmap.recording_play_start);
            }
        }else {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
        }
    }

    @Override
    public void onDestroy() {
        // Must be called when the holder is discarded. Until then the bus keeps a reference to the
        // holder and goes on calling whenVoiceStop.
        EventBus.getBus().unregister(this);
    }
}
