/*
 * Renders one chat row whose message body is JSON parsed into a news-style bean. The row shows a
 * description with an optional tappable link, the sender's avatar and display name, a timestamp, a
 * lock marker, a send-failure marker and a multi-select checkbox. bindData stores the Chat in
 * mData and reads several SharedPreferences stores: the signing key, per-room JSON under
 * tag_Action, contact aliases, and failure markers keyed by CreateTime. The listeners set up in
 * the constructor read mData, mProfile, eosHotNewsBean and pvk at click time, and most of them
 * dereference mData without a null check, so they rely on bindData having run. Long-pressing the
 * text builds an option menu from ownership, message age and cached room data, then dispatches to
 * helpers that call ChainUtil with the stored key.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ChainTextChatViewHolder extends BaseViewHolder<Chat> {

    public TextView textView;
    /**
     * The Chat currently bound, replaced on every bindData. Async callbacks compare their captured
     * Chat against it to drop results that arrive after the row was rebound.
     */
    private Chat mData;
    /**
     * Sender profile loaded asynchronously. It is reset to null on every bind and stays null until
     * the lookup returns, so avatar taps and long-presses do nothing in between.
     */
    private Event mProfile;
    /**
     * Parsed message body. It is set to null for non-JSON messages, which keeps the text
     * long-press menu from appearing.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Signing key read from persistent storage on each bind and passed to every chain call. It is
     * empty when nothing is stored for the current account.
     */
    private String pvk;
    /**
     * Codes handed to OptionListDialog and returned to onOptionSelected, so each one must stay
     * distinct for the switch to route correctly.
     */
    private static final int ACTION_FORBIDDEN = 1;
    private static final int ACTION_UNFORBIDDEN = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;
    private static final int ACTION_FAVORITE = 5;
    private static final int ACTION_FORWARD = 6;
    private static final int ACTION_PIN = 7;
    private static final int ACTION_SELECT = 8;

    private final ImageView ivUserIcon;
    private final ImageView ivLockState;
    private final TextView tvUserName;
    private final ImageView ivFailedState;
    private final FontTextView timeContentView;
    private final CheckBox selectedBox;

    /**
     * Registers with the event bus immediately, so the holder stays subscribed until onDestroy is
     * called. The listeners are created once and serve whichever Chat was last bound, because they
     * read the fields when they fire.
     */
    public ChainTextChatViewHolder(final View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        EventBus.getBus().register(this);
        textView = (TextView) itemView.findViewById(R.id.text_content_view);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
        ivLockState = (ImageView) itemView.findViewById(R.id.iv_lock_state);
        tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
        ivFailedState = (ImageView) itemView.findViewById(R.id.iv_failed_state);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_content_view);
        selectedBox = (CheckBox) itemView.findViewById(R.id.selected_box);
        selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirrors the checkbox into the Chat so selection survives row recycling; bindData
                // restores the box from getChcked.
                mData.setChcked(b);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap only toggles selection while the list is in select mode. The first
                // argument is false here, while the menu's "select more" entry passes true, so the
                // listener can tell the two apart.
                if (mData.getSelect()) {
                    selectedBox.setChecked(!selectedBox.isChecked());
                    onItemClickListener.onItemSelect(false, selectedBox.isChecked(), mData);
                }
            }
        });
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry of a failed send. The marker is hidden first and shown again only if
                // resending fails. Without an "onChain" extra or a room tag, no resend is
                // attempted and the marker simply disappears.
                ivFailedState.setVisibility(View.GONE);
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Message, pvk, new IDCallback() {
                        @Override
                        public void callback(boolean success, String message, String id) {
                            if (!success) {
                                ivFailedState.setVisibility(View.VISIBLE);
                            } else {
                                // On success, the failure record stored under CreateTime is
                                // removed so the next bindData no longer shows the marker. For
                                // example, a message with CreateTime 1000 has its entry under key
                                // "1000" deleted.
                                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = sharedPreferences.edit();
                                ed.remove(mData.CreateTime + "");
                                ed.apply();
                            }
                        }
                    });
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cached room JSON under the message's tag_Action decides who may open a profile.
                // With no cached room, only one's own avatar opens a profile. In other room types,
                // any avatar does.
                if (!mData.getSelect() && mProfile != null) {
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String json = sharedPreferences.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean resultBean = gson.fromJson(json, GroupChatItem.ResultBean.class);
                        // Type 2 rooms open a profile only for the room owner or for one's own avatar
                        if (resultBean.getType() == 2) {
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(resultBean.getOwner()) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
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
            }
        });
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing another member's avatar posts an AtMemberEvent carrying their
                // first name and id so a subscriber can insert a mention. It returns true in every
                // case, so the press is always consumed.
                if (!mData.getSelect() && mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                }
                return true;
            }
        });
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu appears only outside select mode and only when the parsed body has a
                // description. Copy is always the first entry and "select more" always the last.
                if (!mData.getSelect() && eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    List<NameValue> values = NameValue.list();
                    values.add(new NameValue(itemView.getContext().getString(R.string.copy), ACTION_COPY));
                    // Favourite needs the raw message plus both favBot and profileBotId, which
                    // sendFavorite passes to the bot call.
                    if (!TextUtils.isEmpty(mData.Message) && !TextUtils.isEmpty(AppConfiguration.get().favBot) && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                        values.add(new NameValue(itemView.getContext().getString(R.string.favorite), ACTION_FAVORITE));
                    }
                    if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)){
                        values.add(new NameValue(itemView.getContext().getString(R.string.forward), ACTION_FORWARD));
                    }
                    // Age in seconds, since CreateTime is stored in seconds (bindData multiplies
                    // it by 1000 for display). Example: CreateTime 1000 and a current time of 1250
                    // give 250, so the user's own message can be recalled; at 1301 recall is
                    // offered only if the user owns the room.
                    long current_time = System.currentTimeMillis() / 1000;
                    long time = current_time - mData.CreateTime;
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String json = sharedPreferences.getString(mData.tag_Action, "");
                    if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && time <= 300) {
                        values.add(new NameValue(itemView.getContext().getString(R.string.recall), ACTION_DELECT));
                    } else {
                        if (!TextUtils.isEmpty(json)) {
                            Gson gson = new Gson();
                            GroupChatItem.ResultBean resultBean = gson.fromJson(json, GroupChatItem.ResultBean.class);
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(resultBean.getOwner())) {
                                values.add(new NameValue(itemView.getContext().getString(R.string.recall), ACTION_DELECT));
                            }
                        }
                    }
                    // The pin toggle is offered only on one's own messages. Type 20 marks a pinned
                    // message, so the label reads unpin in that case.
                    if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                        if (mData.Type == 20) {
                            values.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                        } else {
                            values.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                        }
                    }
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean resultBean = gson.fromJson(json, GroupChatItem.ResultBean.class);
                        // A room owner viewing another member's message gets ban or unban. The
                        // sender's id is looked up as a string in the cached ban list. A missing
                        // or empty list always yields the ban entry.
                        if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(resultBean.getOwner())
                                && !AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {

                            boolean isForbidden = false;
                            if (resultBean.getBan_list() != null && resultBean.getBan_list().size() > 0) {
                                for (String user_id : resultBean.getBan_list()) {
                                    if (user_id != null && user_id.equals(String.valueOf(mData.getAccountId()))) {
                                        isForbidden = true;
                                        break;
                                    }
                                }
                                if (isForbidden) {
                                    values.add(new NameValue(mActivity.getString(R.string.unforbidden_words), ACTION_UNFORBIDDEN));
                                } else {
                                    values.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                                }
                            } else {
                                values.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                            }

                        }
                    }
                    values.add(new NameValue(itemView.getContext().getString(R.string.select_more), ACTION_SELECT));
                    OptionListDialog.show((FragmentActivity) mActivity, values, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int action) {
                            // Recall is delegated to the listener. Selection checks both the box
                            // and the Chat before notifying with true, so the row enters select
                            // mode already selected.
                            switch (action) {
                                case ACTION_COPY:
                                    if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(eosHotNewsBean.getDescription());
                                        Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case ACTION_DELECT:
                                    onItemClickListener.onItemDelect(mData);
                                    break;
                                case ACTION_FAVORITE:
                                    sendFavorite();
                                    break;
                                case ACTION_FORWARD:
                                    sendForward();
                                    break;
                                case ACTION_FORBIDDEN:
                                    setForbidden(true);
                                    break;
                                case ACTION_UNFORBIDDEN:
                                    setForbidden(false);
                                    break;
                                case ACTION_PIN:
                                    setPin();
                                    break;
                                case ACTION_SELECT:
                                    selectedBox.setChecked(true);
                                    mData.setChcked(true);
                                    onItemClickListener.onItemSelect(true, true, mData);
                                    break;
                            }
                        }
                    });
                }
                // Returns true even when no menu is shown, so the long press is always consumed.
                return true;
            }
        });
    }

    /**
     * Ban and unban both send the complete desired ban list rather than a change. The key is
     * reloaded from storage only if bindData left it empty.
     */
    private void setForbidden(boolean isForbidden) {
        String onChain = mData.getExtraInfo("onChain");
        String tag_action = mData.tag_Action;
        if (TextUtils.isEmpty(pvk)) {
            SharedPreferences temSP = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = temSP.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        if (isForbidden) {
            // The sender goes first, followed by every cached entry for which Util.isLong holds.
            // Example: cached list ["12","34"] and sender 56 give "56,12,34". Without cached room
            // JSON, only the sender is sent.
            String add_ban_str = String.valueOf(mData.getAccountId());
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString(tag_action, "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                GroupChatItem.ResultBean resultBean = gson.fromJson(json, GroupChatItem.ResultBean.class);
                if (resultBean.getBan_list() != null && resultBean.getBan_list().size() > 0) {
                    List<String> ban_list = resultBean.getBan_list();
                    for (String user_id : ban_list) {
                        if (Util.isLong(user_id)) {
                            add_ban_str = add_ban_str + "," + user_id;
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), add_ban_str, false, tag_action, pvk, new IDCallback() {
                @Override
                public void callback(boolean success, String message, String id) {
                    if (success) {
                        // Group info is requested again only after a successful change; a toast
                        // reports the outcome either way.
                        ChainUtil.getGroupInfo(onChain, tag_action, pvk, new ChatCallback());
                        Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // The list is rebuilt without the sender, keeping only entries for which Util.isLong
            // holds. Example: ["12","56","34"] with sender 56 gives "12,34". If the sender was the
            // only entry, an empty string is sent.
            String del_ban_str = "";
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString(tag_action, "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                GroupChatItem.ResultBean resultBean = gson.fromJson(json, GroupChatItem.ResultBean.class);
                if (resultBean.getBan_list() != null && resultBean.getBan_list().size() > 0) {
                    List<String> ban_list = resultBean.getBan_list();
                    for (String user_id : ban_list) {
                        if (Util.isLong(user_id) && !user_id.equals(String.valueOf(mData.getAccountId()))) {
                            if (TextUtils.isEmpty(del_ban_str)) {
                                del_ban_str = user_id;
                            } else {
                                del_ban_str = del_ban_str + "," + user_id;
                            }
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), del_ban_str, false, tag_action, pvk, new IDCallback() {
                @Override
                public void callback(boolean success, String message, String id) {
                    if (success) {
                        ChainUtil.getGroupInfo(onChain, tag_action, pvk, new ChatCallback());
                        Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void setPin() {
        // Toggles the type between 20 and 0 on the chain, passing the sender's account id and the
        // Title.
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(mData.getAccountId()), mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean b) {
                if (b) {
                    // The local Type flips only after the callback reports success, so the menu
                    // label changes on the next long press only if the update went through.
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendForward() {
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    private void sendFavorite() {
        Gson gson = new Gson();
        // Reparses Message into a local bean instead of reusing the field, so the displayed bean
        // is left unchanged. The copy is stamped with the current time in seconds and style 0,
        // then serialized and sent to the favourite bot along with FromID, OriginalID and Address.
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,String.valueOf(AppConfiguration.get().ACCOUNT_ID),AppConfiguration.get().favBot,json,pvk,mData.FromID,mData.OriginalID,mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String message, String id) {
                if (success){
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void setTileWidth(int size) {
    }

    @Override
    public void bindData(Chat mData) {
        this.mData = mData;
        // Caps the bubble at two thirds of the screen width; a 1080 px screen gives 720.
        textView.setMaxWidth(SystemUtil.getScreenWidth(mActivity) * 2 / 3);

        // The checkbox shows in select mode except for Type 99 messages, which show the lock icon
        // instead.
        if (this.mData.getSelect() && this.mData.Type != 99) {
            selectedBox.setVisibility(View.VISIBLE);
            selectedBox.setChecked(this.mData.getChcked());
        } else {
            selectedBox.setVisibility(View.GONE);
        }


        // The storage name is the md5 of "eos_keys_" plus APP. The key is re-read on every bind,
        // so a key stored later is picked up.
        SharedPreferences temSP = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = temSP.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        // A non-empty entry under this CreateTime means a send failed earlier; whenSubmitState
        // writes it. Visibility is set both ways because recycled rows carry the previous state.
        SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        String error = sp.getString(mData.CreateTime + "", "");
        if (TextUtils.isEmpty(error)) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }

        // The timestamp is shown only when ModifyTime is -1. CreateTime in seconds is converted to
        // milliseconds for formatting.
        if (this.mData.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, mData.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }

        if (this.mData.Type == 99) {
            ivLockState.setVisibility(View.VISIBLE);
        } else {
            ivLockState.setVisibility(View.GONE);

        }

        // JSON bodies render as content with an avatar; anything else falls through to a system
        // tip.
        if (!TextUtils.isEmpty(mData.Message) && ChainUtil.isJson(mData.Message)) {
            ivUserIcon.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString(this.mData.tag_Action, "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                GroupChatItem.ResultBean resultBean = gson.fromJson(json, GroupChatItem.ResultBean.class);
                // The name is hidden in type 11 rooms and on one's own messages. Otherwise the
                // lookup order is: the personal alias from "contacts_item" keyed by one's own
                // account id, then the member alias in the room, then the profile FirstName
                // fetched asynchronously.
                if (resultBean.getType() == 11 || AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                    tvUserName.setVisibility(View.GONE);
                } else {
                    tvUserName.setVisibility(View.VISIBLE);
                    // Cleared first so a recycled row shows no stale name, and so the emptiness
                    // check after the alias loop can tell whether any name was set.
                    tvUserName.setText(null);
                    SharedPreferences aliasSharedPreferences = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                    String alias_json = aliasSharedPreferences.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                    if (!TextUtils.isEmpty(alias_json)) {
                        ContactAliasCommon contactAliasCommon = gson.fromJson(alias_json, ContactAliasCommon.class);
                        List<ContactAliasCommon.ResultBean> values = contactAliasCommon.getResult();
                        for (ContactAliasCommon.ResultBean resultBean1 : values) {
                            if (String.valueOf(mData.getAccountId()).equals(resultBean1.getId())) {
                                if (!TextUtils.isEmpty(resultBean1.getAlias())) {
                                    tvUserName.setText(resultBean1.getAlias());
                                } else {
                                    loadUserName(resultBean);
                                }
                                break;
                            }
                        }
                        // Covers a sender missing from the contact list, where the loop never sets
                        // a name.
                        if (TextUtils.isEmpty(tvUserName.getText())) {
                            loadUserName(resultBean);
                        }
                    } else {
                        loadUserName(resultBean);
                    }
                }
            } else {
                // Without cached room JSON the name view stays visible but empty, since there is
                // no member list to look the sender up in.
                tvUserName.setVisibility(View.VISIBLE);
                tvUserName.setText(null);
            }
            textView.setText(null);
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
            if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    String description = eosHotNewsBean.getDescription();
                    // Turns the literal six-character escape texts, not real characters, into
                    // angle brackets before ChainCommonUtil.analyseData processes the text.
                    if (description.contains("\\u003c")) {
                        description = description.replace("\\u003c", "<");
                    }
                    if (description.contains("\\u003e")) {
                        description = description.replace("\\u003e", ">");
                    }
                    if (!TextUtils.isEmpty(description)) {
                        textView.setText(ChainCommonUtil.analyseData(new SpannableStringBuilder(description), mActivity));
                    }
                }
            } else {
                String description = eosHotNewsBean.getDescription();
                if (!TextUtils.isEmpty(description) && description.contains("\\u003c")) {
                    description = description.replace("\\u003c", "<");
                }
                if (!TextUtils.isEmpty(description) && description.contains("\\u003e")) {
                    description = description.replace("\\u003e", ">");
                }
                // Link variant: the description and the link go on separate lines, and only the
                // link part is coloured and clickable. With no description, the text is the link
                // alone.
                final String link_url = eosHotNewsBean.getLink_url();
                SpannableStringBuilder spanText = new SpannableStringBuilder();
                String http_url;
                String end_str = null;
                // When Util.shortUrl returns at least one element, a short link built from the
                // first one is displayed. A tap still opens the full link_url in BrowserActivity.
                String[] strings = Util.shortUrl(link_url);
                if (strings.length > 0) {
                    http_url = "http://t.cn/" + strings[0];
                } else {
                    http_url = link_url;
                }
                if (TextUtils.isEmpty(description)) {
                    end_str = http_url;
                } else {
                    end_str = description + "\n" + http_url;
                }
                spanText.append(end_str);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        BrowserActivity.goActivity(mActivity, "", link_url);
                    }
                };
                // The span runs from the first occurrence of the displayed link to the end.
                // Example: description "hi" and link "x" give "hi\nx", so the span covers 3 to 4.
                spanText.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), end_str.indexOf(http_url), end_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(clickableSpan, end_str.indexOf(http_url), end_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what lets the ClickableSpan receive taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(ChainCommonUtil.analyseData(spanText, mActivity));
            }
        } else {
            // Clearing the bean keeps the long-press menu hidden for these rows. System rows with
            // AccountID 0 and Type 100 or 101 show the secret-mode on or off tip; every other
            // non-JSON message shows the expired tip.
            eosHotNewsBean = null;
            if (mData.AccountID == 0 && mData.Type == 100) {
                textView.setText(R.string.tip_secret_on);
                ivUserIcon.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            } else if (mData.AccountID == 0 && mData.Type == 101) {
                textView.setText(R.string.tip_secret_off);
                ivUserIcon.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            } else {
                textView.setText(R.string.tip_exprred);
                ivUserIcon.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            }

        }
        // Runs on every bind, including system rows whose avatar is hidden.
        loadUserInfo(this.mData.getAccountId());
    }

    /**
     * Finds the sender among the room members by account string and uses the member alias when it
     * is set. Otherwise it fetches the profile and shows FirstName, but only if the row still
     * holds the same Chat when the result arrives. If the sender is not a member, no name is set.
     */
    private void loadUserName(GroupChatItem.ResultBean resultBean) {
        List<GroupChatItem.ResultBean.MembersBean> membersBeans = resultBean.getMembers();
        for (GroupChatItem.ResultBean.MembersBean membersBean : membersBeans) {
            if (String.valueOf(mData.getAccountId()).equals(membersBean.getAccount())) {
                if (TextUtils.isEmpty(membersBean.getAlias())) {
                    final Chat boundChat = mData;
                    UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(() -> {
                                if (event != null && boundChat == mData) {
                                    tvUserName.setText(event.FirstName);
                                }
                            });
                        }
                    });
                } else {
                    tvUserName.setText(membersBean.getAlias());
                }
                break;
            }
        }
    }

    /**
     * Clears mProfile before fetching so avatar taps during loading are ignored. The result is
     * applied on the UI thread only if this row still shows the same Chat; the profile is then
     * stored and the avatar is loaded at the icon's layout width.
     */
    private void loadUserInfo(Long accountId) {
            mProfile = null;
            final Chat boundChat = mData;
            UserProxy.getInstance().getProfile(accountId, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && null != event && boundChat == mData) {
                                mProfile = event;
                                FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                            }
                        }
                    });

                }
            });

    }

    /**
     * Every registered holder receives every PostStateEvent, and matching is by text equality, so
     * any bound row whose Message equals the failed text is marked. The failure is stored under
     * CreateTime so that bindData restores the marker after the row is rebound.
     */
    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        if (!event.isSuccess && event.message.equals(mData.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putString(mData.CreateTime+"","error");
            ed.apply();
        }
    }

    /**
     * Must be called when the holder is discarded; otherwise the bus keeps a reference to it and
     * keeps delivering events.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
