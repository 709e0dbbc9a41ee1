/*
 * Shows one group-chat row whose message can carry a JSON news item, with its title, description,
 * cover image, sender name and avatar, time, lock marker and send-failure marker. It also wires
 * the row's taps and long-press menu to ChainUtil calls for resend, recall, pin, ban and favorite,
 * and to forwarding. bindData stores the Chat in mData and fills eosHotNewsBean, pvk and,
 * asynchronously, mProfile, and every listener reads those fields, so a row must be bound before
 * it is touched. Send failures are kept in the "error_message" preferences keyed by the chat's
 * CreateTime: whenSubmitState writes them, bindData reads them and a successful resend removes
 * them. The constructor registers on the event bus and onDestroy unregisters.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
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
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class ChainForwardChatViewHolder extends BaseViewHolder<Chat> {
    /**
     * Option ids handed to NameValue for the long-press dialog and switched on in
     * onOptionSelected. They only need to be distinct from each other.
     */
    private final static int ACTION_FORBIDDEN = 1;
    private final static int ACTION_UNFORBIDDEN = 2;
    private final static int ACTION_COPY = 3;
    private final static int ACTION_DELECT = 4;
    private final static int ACTION_FAVORITE = 5;
    private final static int ACTION_FORWARD = 6;
    private final static int ACTION_PIN = 7;

    private final FontTextView tvTitle;
    public TextView textView;
    private final ImageView ivCoverIcon;
    /**
     * Bound item, replaced on every bindData. The listeners registered in the constructor
     * dereference it without a null check, except the failure-icon listener.
     */
    private Chat mData;
    private final ImageView ivUserIcon;
    private final ImageView ivLockState;
    /**
     * Parsed from mData.Message in bindData only when the message is JSON. The row tap and the
     * long-press menu both depend on it being non-null.
     */
    private EosHotNewsBean eosHotNewsBean;
    private final TextView tvUserName;
    /**
     * Sender profile, cleared at the start of each loadUserInfo and set only when the matching
     * callback arrives. Until then taps on the avatar do nothing.
     */
    private Event mProfile;
    private final ImageView ivFailedState;
    private final FontTextView timeContentView;
    /**
     * Read from PersistStorage on every bind and again in setForbidden if still empty. It is
     * passed to every ChainUtil call that changes chain state.
     */
    private String pvk;

    public ChainForwardChatViewHolder(final View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        // Registration is needed for whenSubmitState to receive PostStateEvent. It is balanced
        // only by onDestroy.
        EventBus.getBus().register(this);
        textView = itemView.findViewById(R.id.tv_message);
        tvTitle = itemView.findViewById(R.id.tv_title);
        ivCoverIcon = itemView.findViewById(R.id.iv_icon);
        ivUserIcon = itemView.findViewById(R.id.iv_user_icon);
        ivLockState = itemView.findViewById(R.id.iv_lock_state);
        tvUserName = itemView.findViewById(R.id.tv_user_name);
        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        timeContentView = itemView.findViewById(R.id.time_content_view);
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The marker is hidden while the resend is in flight and is shown again only if
                // the callback reports failure. A resend that is skipped because onChain or
                // tag_Action is missing leaves it hidden.
                ivFailedState.setVisibility(View.GONE);
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    ChainUtil.sendChatComment(mData.getExtraInfo("onChain")
                            , String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                            , mData.tag_Action
                            , mData.Message
                            , pvk
                            , new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String code) {
                                    if (success) {
                                        // Dropping the CreateTime entry keeps the marker from
                                        // coming back when bindData runs again for this chat.
                                        SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.remove(mData.CreateTime + "");
                                        editor.apply();
                                    } else {
                                        ivFailedState.setVisibility(View.VISIBLE);
                                    }
                                }


                            });
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While the row is in selection mode its taps are ignored here, so the selection
                // logic elsewhere owns the click.
                if (!mData.getSelect()) {
                    if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                        BrowserActivity.goActivity(mActivity, "", eosHotNewsBean.getLink_url());
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!mData.getSelect()) {
                    if (mProfile != null) {
                        // The cached group JSON under "room_item", keyed by group id (tag_Action),
                        // decides who may open the sender's profile.
                        SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                        String groupJson = sp.getString(mData.tag_Action, "");
                        if (!TextUtils.isEmpty(groupJson)) {
                            GroupChatItem.ResultBean groupBean = new Gson().fromJson(groupJson, GroupChatItem.ResultBean.class);
                            // For a type-2 group only the owner, or the sender tapping their own
                            // avatar, opens the profile. Any other cached group type opens it for
                            // everyone.
                            if (groupBean.getType() == 2) {//type为2时，只有群主或本人可以打开个人详情
                                if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(groupBean.getOwner()) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                    ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                                }
                            } else {
                                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                            }
                        } else {//如果本地没有这个群数据
                            // Without cached group data the only profile that opens is the user's
                            // own.
                            if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                            }
                        }

                    }
                }
            }
        });
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mData.getSelect()) {
                    // Long-pressing another member's avatar posts an AtMemberEvent with their
                    // first name and id so a listener can mention them. The own avatar posts
                    // nothing. Returning true keeps the long press from also reaching a click.
                    if (mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                        EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                    }
                }
                return true;
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mData.getSelect()) {
                    // The menu is built only for a parsed news item with a description. Otherwise
                    // the long press is consumed and nothing appears.
                    if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    } else {
                        List<NameValue> items = NameValue.list();
                        if (!TextUtils.isEmpty(mData.Message) && !TextUtils.isEmpty(AppConfiguration.get().favBot) && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                            items.add(new NameValue(itemView.getContext().getString(R.string.favorite), ACTION_FAVORITE));
                        }
                        if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                            items.add(new NameValue(itemView.getContext().getString(R.string.forward), ACTION_FORWARD));
                        }
                        // CreateTime is compared in seconds, so the clock is divided by 1000.
                        // Example: CreateTime 1000 and now 1250 gives 250, which is within the
                        // 300-second recall window.
                        long currentTime = System.currentTimeMillis() / 1000;
                        long betweenTime = currentTime - mData.CreateTime;//撤回侦测时长，5分钟

                        SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                        String groupJson = sp.getString(mData.tag_Action, "");//获取群信息
                        //添加撤回功能
                        if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && betweenTime <= 300) {//5分钟自己消息
                            items.add(new NameValue(itemView.getContext().getString(R.string.recall), ACTION_DELECT));
                        } else if (!TextUtils.isEmpty(groupJson)) {//如果是群主也可以撤回信息
                            GroupChatItem.ResultBean groupBean = new Gson().fromJson(groupJson, GroupChatItem.ResultBean.class);
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(groupBean.getOwner())) {
                                items.add(new NameValue(itemView.getContext().getString(R.string.recall), ACTION_DELECT));
                            }
                        }
                        //添加pin功能
                        if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                            if (mData.Type == 20) {//已经pin
                                items.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                            } else {//还没有
                                items.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                            }
                        }
                        //禁言功能
                        //判断群是否存在
                        if (!TextUtils.isEmpty(groupJson)) {
                            GroupChatItem.ResultBean groupBean = new Gson().fromJson(groupJson, GroupChatItem.ResultBean.class);
                            // Ban options appear only for the group owner and never on the owner's
                            // own messages.
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(groupBean.getOwner()) && !AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                                boolean State = false;
                                // A linear scan of the cached ban list decides between lifting and
                                // imposing the ban. An absent or empty list always offers the ban.
                                if (groupBean.getBan_list() != null && groupBean.getBan_list().size() > 0) {
                                    for (String items1 : groupBean.getBan_list()) {
                                        if (items1 != null && items1.equals(String.valueOf(mData.getAccountId()))) {
                                            State = true;
                                            break;
                                        }
                                    }
                                    if (State) {
                                        items.add(new NameValue(mActivity.getString(R.string.unforbidden_words), ACTION_UNFORBIDDEN));
                                    } else {
                                        items.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                                    }
                                } else {
                                    items.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                                }
                            }
                        }

                        // The cast assumes the hosting context is a FragmentActivity, since
                        // OptionListDialog requires one.
                        OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(final int which) {
                                switch (which) {
                                    case ACTION_PIN://pin或者取消pin
                                        setPin();
                                        break;
                                    case ACTION_FORWARD:
                                        sendForward();
                                        break;
                                    case ACTION_FAVORITE:
                                        sendFavorite();
                                        break;
                                    case ACTION_DELECT:
                                        // Recall is delegated to the list's listener rather than
                                        // done here.
                                        onItemClickListener.onItemDelect(mData);
                                        break;
                                    case ACTION_COPY:
                                        if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                                            ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(
                                                    Context.CLIPBOARD_SERVICE);
                                            cmb.setText(eosHotNewsBean.getDescription());
                                            Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                        } else {
                                        }
                                        break;
                                    case ACTION_FORBIDDEN:
                                        setForbidden(true);
                                        break;
                                    case ACTION_UNFORBIDDEN:
                                        setForbidden(false);
                                        break;
                                }
                            }
                        });
                    }
                }
                return true;
            }
        });
    }

    /**
     * The ban list is rebuilt from the cached group JSON and sent whole, so the chain receives the
     * full new list rather than a single change. true adds the sender and false removes them. The
     * success and failure handling is the same in both branches.
     */
    private void setForbidden(boolean type) {
        final String onChain = mData.getExtraInfo("onChain");
        final String groupId = mData.tag_Action;
        // pvk normally comes from bindData. It is reloaded here from the same storage so a ban can
        // still be sent when it is empty.
        if (TextUtils.isEmpty(pvk)) {
            String password = Util.md5("eos_keys_" + AppConfiguration.get().APP);
            PersistStorage storage = PersistStorage.getStorage(password);
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        if (type) {
            // The target id comes first, then every numeric entry already banned. Example: target
            // 42 and a cached list ["7","x","9"] give "42,7,9", because "x" fails Util.isLong.
            String ids = String.valueOf(mData.getAccountId());
            SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String groupJson = sp.getString(groupId, "");//获取群信息
            if (!TextUtils.isEmpty(groupJson)) {
                GroupChatItem.ResultBean groupBean = new Gson().fromJson(groupJson, GroupChatItem.ResultBean.class);
                // Without cached group data only the target id is sent.
                if (groupBean.getBan_list() != null && groupBean.getBan_list().size() > 0) {
                    for (String items : groupBean.getBan_list()) {
                        if (Util.isLong(items)) {
                            ids = ids + "," + items;
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), ids, false, groupId, pvk, new IDCallback() {
                @Override
                public void callback(boolean success, String id, String code) {
                    if (success) {
                        // After a change the group info is fetched again with a new ChatCallback.
                        ChainUtil.getGroupInfo(onChain, groupId, pvk, new ChatCallback());
                        Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Lifting a ban keeps every numeric entry except the target's id. Example:
            // ["7","42","9"] with target 42 gives "7,9". If the target was the only entry, an
            // empty string is sent.
            String ids = "";
            SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            String groupJson = sp.getString(groupId, "");//获取群信息
            if (!TextUtils.isEmpty(groupJson)) {
                GroupChatItem.ResultBean groupBean = new Gson().fromJson(groupJson, GroupChatItem.ResultBean.class);
                if (groupBean.getBan_list() != null && groupBean.getBan_list().size() > 0) {
                    for (String s : groupBean.getBan_list()) {
                        if (Util.isLong(s) && !s.equals(String.valueOf(mData.getAccountId()))) {
                            // The first kept entry is taken as-is so the joined list has no
                            // leading comma.
                            if (TextUtils.isEmpty(ids)) {
                                ids = s;
                            } else {
                                ids = ids + "," + s;
                            }
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), ids, false, groupId, pvk, new IDCallback() {
                @Override
                public void callback(boolean success, String id, String code) {
                    if (success) {
                        ChainUtil.getGroupInfo(onChain, groupId, pvk, new ChatCallback());
                        Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    /**
     * The new state is computed from Type before the call, but mData.Type is flipped only on
     * success so the local value keeps matching the chain. A failure leaves the row and its menu
     * label unchanged.
     */
    private void setPin() {
        final String onChain = mData.getExtraInfo("onChain");
        final String groupId = mData.tag_Action;
        int type;
        if (mData.Type == 20) {
            type = 0;
        } else {
            type = 20;
        }
        ChainUtil.updateGroupComment(onChain, String.valueOf(mData.getAccountId()), groupId, type, mData.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    // The flip reads Type again at callback time, so it toggles whatever value is
                    // current then.
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendForward() {
        // ContainerActivity receives the whole bound Chat and the fixed 65 argument.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * mData.Message is reparsed into a new bean, so the displayed eosHotNewsBean is not changed.
     * The copy gets the current time in seconds and style 0, and is sent to the favBot account
     * from profileBotId along with the original FromID, OriginalID and Address.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean hotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        long time = System.currentTimeMillis() / 1000;
        hotNewsBean.setCreate_time(time);
        hotNewsBean.setStyle(0);
        String bodyMessage1 = gson.toJson(hotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, bodyMessage1, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String code) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(final Chat mData) {
        this.mData = mData;
        // The storage password is an MD5 of a fixed prefix plus the app id, and the value is
        // looked up per account id. The key is re-read on each bind so that a different logged-in
        // account is picked up.
        String password = Util.md5("eos_keys_" + AppConfiguration.get().APP);
        PersistStorage storage = PersistStorage.getStorage(password);
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        // The failure marker is restored from the preferences that whenSubmitState fills, so it
        // survives view recycling and restarts.
        String error = sp.getString(this.mData.CreateTime + "", "");
        if (TextUtils.isEmpty(error)) {
            //no recorded failure
            ivFailedState.setVisibility(View.GONE);
        } else {
            //failed.
            ivFailedState.setVisibility(View.VISIBLE);
        }
        // A ModifyTime of -1 is the only case that shows the relative timestamp. CreateTime is in
        // seconds and is multiplied by 1000 for DateUtil.
        if (this.mData.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, mData.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }
        // Type 99 is the only value that shows the lock icon.
        if (this.mData.Type == 99) {
            ivLockState.setVisibility(View.VISIBLE);
        } else {
            ivLockState.setVisibility(View.GONE);
        }
        //设置热点的logo，热点的标题，热点内容
        if (!TextUtils.isEmpty(mData.Message) && ChainUtil.isJson(mData.Message)) {//如果是json字符串
            ivUserIcon.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
            tvTitle.setText(eosHotNewsBean.getTitle());
            textView.setText(eosHotNewsBean.getDescription());
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                ivCoverIcon.setVisibility(View.VISIBLE);
                // A comma-separated image_url lists several images, and only the first is shown as
                // the cover.
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    String[] res = eosHotNewsBean.getImage_url().split(",");
                    loadImage(res[0]);
                } else {
                    loadImage(eosHotNewsBean.getImage_url());
                }
            } else {
                ivCoverIcon.setVisibility(View.GONE);
            }
        }
        // The profile request runs on every bind, and its result is applied asynchronously.
        loadUserInfo(this.mData.getAccountId());
    }

    private void loadUserInfo(Long accountId) {
        // Clearing first keeps a recycled row from opening or mentioning the previous item's
        // sender before the new profile arrives.
        mProfile = null;
        // The identity check against this captured reference drops callbacks that belong to an
        // earlier binding of this holder.
        final Chat bound = mData;
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The profile callback may arrive off the main thread, so views are touched on the
                // UI thread. By then the holder may be bound to another item, so the result is
                // applied only if it still shows the same item.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null && bound == mData) {
                            mProfile = event;
                            SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            String groupJson = sp.getString(mData.tag_Action, "");
                            if (!TextUtils.isEmpty(groupJson)) {
                                GroupChatItem.ResultBean groupBean = new Gson().fromJson(groupJson, GroupChatItem.ResultBean.class);
                                // The sender's name is hidden in type-11 groups and on the user's
                                // own messages. Otherwise it is resolved from the user's contact
                                // alias, then the group member alias, then the profile's first
                                // name.
                                if (groupBean.getType() != 11 && !AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {//type不为11且不是自己
                                    tvUserName.setVisibility(View.VISIBLE);
                                    // Clearing the text lets the emptiness check after the loop
                                    // tell whether a contact alias was found.
                                    tvUserName.setText(null);
                                    SharedPreferences sp2 = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                                    // The contact list is stored under the current user's own
                                    // account id, and the sender is matched against its entries by
                                    // id.
                                    String json = sp2.getString(AppConfiguration.get().ACCOUNT_ID + "", "");
                                    if (!TextUtils.isEmpty(json)) {
                                        ContactAliasCommon contactAliasCommon = new Gson().fromJson(json, ContactAliasCommon.class);
                                        for (ContactAliasCommon.ResultBean items : contactAliasCommon.getResult()) {
                                            if (String.valueOf(mData.getAccountId()).equals(items.getId())) {
                                                if (!TextUtils.isEmpty(items.getAlias())) {
                                                    tvUserName.setText(items.getAlias());
                                                } else {
                                                    loadUserName(groupBean, event);
                                                }
                                                break;
                                            }
                                        }
                                        // This covers a sender missing from the contact list. When
                                        // loadUserName already ran inside the loop and found
                                        // nothing, it runs once more here with the same outcome.
                                        if (TextUtils.isEmpty(tvUserName.getText())) {
                                            loadUserName(groupBean, event);
                                        }
                                    } else {
                                        loadUserName(groupBean, event);
                                    }
                                } else {
                                    tvUserName.setVisibility(View.GONE);
                                }
                            } else {
                                // Without cached group data the profile's first name is shown
                                // directly.
                                tvUserName.setVisibility(View.VISIBLE);
                                tvUserName.setText(event.FirstName);
                            }
                            // The avatar is drawn from the account id, a short form of the account
                            // name and a colour derived from the id, at the icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * The member list of the cached group is searched for the sender. A member alias wins over the
     * first name. If the sender is not a member, the text is left as it was, which is empty when
     * it was cleared in loadUserInfo.
     */
    private void loadUserName(GroupChatItem.ResultBean groupBean, Event event) {
        for (GroupChatItem.ResultBean.MembersBean items : groupBean.getMembers()) {
            if (String.valueOf(mData.getAccountId()).equals(items.getAccount())) {
                if (TextUtils.isEmpty(items.getAlias())) {
                    tvUserName.setText(event.FirstName);
                } else {
                    tvUserName.setText(items.getAlias());
                }
                break;
            }
        }
    }

    private void loadImage(final String imgUrl) {
        Picasso picasso = Picasso.with(ivCoverIcon.getContext());
        RequestCreator requestCreator;
        // Remote addresses are signed through TransferMgr before loading. Anything else is treated
        // as local and handled in the branches below.
        if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
            String signedUrl = TransferMgr.signUrl(imgUrl);
            CLog.i("ImageUrl", signedUrl);
            requestCreator = picasso.load(signedUrl);
        } else if (mData == null || !AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
            // local images are only shown for messages written on this account
            ivCoverIcon.setVisibility(View.GONE);
            return;
        } else if (Util.validateNumber(imgUrl)) {
            StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(imgUrl));
            requestCreator = streamEntry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(streamEntry.path));
        } else {
            // Any other value is used as a file path.
            requestCreator = picasso.load(new File(imgUrl));
        }

        com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }

        };
        // Only images whose name ends in "jpg" keep the view's current scale type. All others set
        // CENTER_CROP, which then stays on this view for later binds.
        if (imgUrl.toLowerCase().endsWith("jpg")) {
            requestCreator.into(ivCoverIcon, callback);
        } else {
            ivCoverIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            requestCreator.into(ivCoverIcon, callback);
        }

    }

    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        if (!event.isSuccess && event.message.equals(mData.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);
            SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The marker is stored under CreateTime so bindData can show it again. Any non-empty
            // value counts as failed.
            editor.putString(mData.CreateTime + "", "error");
            editor.apply();
        }
    }

    @Override
    public void onDestroy() {
        // Without this the bus keeps a reference to the holder and keeps delivering events to it.
        EventBus.getBus().unregister(this);
    }
}
