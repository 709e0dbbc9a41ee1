/*
 * Binds one Chat to a live board row. bindData parses the message JSON into a news bean and shows
 * its description and optional link as styled text. It then works out the sender's display name
 * from cached room and contact JSON or a profile request, and loads the avatar. The click handlers
 * read what bindData leaves in fields (chat, bean, profile, pvk), so they rely on a prior bind.
 * The more menu can offer pin or unpin, which setPin applies on chain by toggling Type between 20
 * and 0, and the like button sends the message JSON to a favourites bot.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import com.garmeren.android.events.RefreshLiveBoardEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;

import java.util.List;

/**
 * 聊天内容-文本
 *
 */
public class LiveBoardTextChatViewHolder extends BaseViewHolder<Chat> {
    /**
     * Option ids carried by each NameValue in the more-menu list and handed back to
     * onOptionSelected, where the switch dispatches on them; only their distinct values matter.
     */
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;
    private static final int ACTION_FORWARD = 6;
    private static final int ACTION_PIN = 7;

    private final TextView tvUserName;
    public TextView textView;
    private final FontTextView timeContentView;
    private final ImageView ivUserIcon;
    /**
     * The chat currently bound; bindData replaces it, and each async callback compares it with the
     * chat it captured so late replies for a recycled row are dropped.
     */
    private Chat mData;
    /**
     * Sender profile from loadUserInfo; the comment button needs its FirstName and the avatar
     * click its account id.
     */
    private Event mProfile;
    /**
     * Parsed form of the message JSON, reset to null on each bind and left null when the message
     * is empty or not JSON, which makes the more button do nothing.
     */
    private EosHotNewsBean eosHotNewsBean;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    /**
     * Read from persistent storage on every bind and passed to both chain calls, setPin and
     * sendFavorite.
     */
    private String pvk;

    /**
     * Looks up the row's views once and wires the click handlers. The handlers read fields at
     * click time instead of values captured here, so one holder serves whichever chat is bound
     * when the tap happens.
     */
    public LiveBoardTextChatViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView);
        textView = itemView.findViewById(R.id.message_view);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        ImageView commentView = itemView.findViewById(R.id.iv_comment_view);
        ImageView forwardView = itemView.findViewById(R.id.iv_user_forward);
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding from this button is skipped when no profile group chat id is
                // configured.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    sendForward();
                }
            }
        });
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mProfile stays null until the profile reply arrives, so an early tap is ignored.
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null) {
                    // The "room_item" preferences map a room key, the chat's tag_Action, to that
                    // room's JSON; an absent entry yields the empty default.
                    SharedPreferences shared = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String roomJson = shared.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(roomJson)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean roomBean = gson.fromJson(roomJson, GroupChatItem.ResultBean.class);
                        // In a room of type 2, a profile opens only when the current user owns the
                        // room or tapped their own avatar; in other room types any sender's
                        // profile opens.
                        if (roomBean.getType() == 2) {
                            if (roomBean.getOwner().equals((String.valueOf(AppConfiguration.get().ACCOUNT_ID)))
                                    || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)
                            ) {
                                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                            }
                        } else {
                            ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                        }
                    } else {
                        // Without cached room data only the current user's own profile can be
                        // opened.
                        if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                            ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                        }
                    }

                }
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
                // Without a parsed description there is nothing to act on, so no menu appears.
                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    return;
                }
                SharedPreferences shared = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String roomJson = shared.getString(mData.tag_Action, "");
                List<NameValue> options = NameValue.list();
                // Type 20 marks a pinned chat, so the entry reads unpin for it and pin otherwise.
                // The sender may always toggle; others only if the cached room names them as
                // owner, else the dialog opens with an empty list.
                if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    if (mData.Type == 20) {
                        options.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                    } else {
                        options.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                    }
                } else {
                    if (!TextUtils.isEmpty(roomJson)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean roomBean = gson.fromJson(roomJson, GroupChatItem.ResultBean.class);
                        if (roomBean.getOwner().equals((String.valueOf(AppConfiguration.get().ACCOUNT_ID)))) {
                            if (mData.Type == 20) {
                                options.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                            } else {
                                options.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                            }
                        }
                    }
                }
                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int nType) {
                        // Dispatches on the id from the chosen NameValue; ids outside the cases
                        // fall to default and do nothing.
                        switch (nType) {
                            case ACTION_PIN:
                                setPin();
                                break;
                            case ACTION_COPY:
                                // Checked again because a rebind while the dialog is open sets the
                                // bean back to null.
                                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                                    return;
                                }
                                ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                cmb.setText(eosHotNewsBean.getDescription());
                                Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                break;
                            case ACTION_DELECT:
                                // The listener passed to the constructor may be null, in which
                                // case delete does nothing.
                                if (onItemClickListener != null)
                                    onItemClickListener.onItemDelect(mData);
                                break;
                            case ACTION_FORWARD:
                                sendForward();
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the forward screen for the bound chat; reached from the forward button (only with a
     * group chat id configured) and from the menu's forward case.
     */
    private void sendForward() {
        //转发
        ContainerActivity.goForward(mActivity, mData, 65);
    }


    /**
     * Sends the opposite pin state to the chain: Type 20 sends 0 (unpin), any other Type sends 20
     * (pin), along with the room key, title and pvk.
     */
    private void setPin() {
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"),
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                mData.tag_Action,
                mData.Type == 20 ? 0 : 20,
                mData.Title,
                pvk,
                new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        if (success) {
                            // The local Type is flipped only after the chain reports success, so
                            // it matches what was sent and the next menu shows the opposite label.
                            mData.Type = mData.Type == 20 ? 0 : 20;
                            //刷新livebroad
                            EventBus.getBus().post(new RefreshLiveBoardEvent());
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Re-parses the message JSON rather than reusing the bound bean, stamps it and sends it as a
     * comment to the favourites bot, keeping the chat's From, Original and Address references.
     */
    private void sendFavorite() {
        if (TextUtils.isEmpty(mData.Message) || !ChainUtil.isJson(mData.Message)) {
            return;
        }
        Gson gson = new Gson();
        EosHotNewsBean bean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Stored in seconds; bindData multiplies create_time by 1000 when it formats the time.
        bean.setCreate_time(System.currentTimeMillis() / 1000);
        bean.setStyle(0);
        String json = gson.toJson(bean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot,
                json,
                pvk,
                mData.FromID,
                mData.OriginalID,
                mData.Address,
                new IDCallback() {
                    @Override
                    public void callback(boolean success, String txHash, String message) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The row ignores the tile width.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Binds a chat. It clears state left by the previous chat, renders the message, resolves the
     * sender name, then always starts the avatar load.
     */
    @Override
    public void bindData(Chat model) {
        this.mData = model;
        // The storage file name is an md5 of "eos_keys_" plus the app value; the entry is keyed by
        // the current account id and defaults to empty.
        String data = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        pvk = data;
        // Reset before parsing so a recycled holder never keeps the previous chat's bean or text
        // when the new message is empty or not JSON.
        eosHotNewsBean = null;
        textView.setText(null);
        if (!TextUtils.isEmpty(model.Message)) {
            if (ChainUtil.isJson(model.Message)) {
                textView.setText(null);

                Gson gson = new Gson();
                eosHotNewsBean = gson.fromJson(model.Message, EosHotNewsBean.class);
                // create_time is in seconds; for example 120 becomes 120000 ms before being passed
                // to the date formatter.
                timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
                if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        String description;
                        description = eosHotNewsBean.getDescription();
                        // Replaces the literal six-character escape text, not an actual angle
                        // bracket, so markup stored escaped shows as < and >.
                        if (description.contains("\\u003c")) {
                            description = description.replace("\\u003c", "<");
                        }
                        if (description.contains("\\u003e")) {
                            description = description.replace("\\u003e", ">");
                        }
                        SpannableStringBuilder builder = new SpannableStringBuilder(description);
                        textView.setText(ChainCommonUtil.analyseData(builder, mActivity));
                    }
                } else {
                    // Link branch: the description, possibly empty, gets the same unescaping and
                    // is followed by the link on a new line.
                    String description = eosHotNewsBean.getDescription();
                    if (!TextUtils.isEmpty(description)) {
                        if (description.contains("\\u003c")) {
                            description = description.replace("\\u003c", "<");
                        }
                    }
                    if (!TextUtils.isEmpty(description)) {
                        if (description.contains("\\u003e")) {
                            description = description.replace("\\u003e", ">");
                        }
                    }
                    final String linkUrl = eosHotNewsBean.getLink_url();
                    // If Util.shortUrl returns codes, the first is shown as a t.cn address; with
                    // none the full link is shown.
                    String[] shortUrls = Util.shortUrl(linkUrl);
                    String linkUrl1;
                    if (shortUrls.length > 0) {
                        linkUrl1 = "http://t.cn/" + shortUrls[0];
                    } else {
                        linkUrl1 = linkUrl;
                    }
                    final String linkUrl2;
                    if (TextUtils.isEmpty(description)) {
                        linkUrl2 = linkUrl1;
                    } else {
                        linkUrl2 = description + "\n" + linkUrl1;
                    }
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(linkUrl2);

                    // The tap opens the original linkUrl, not the shortened text shown.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            BrowserActivity.goActivity(mActivity, "", linkUrl);
                        }
                    };
                    // Colour and click span cover from where the link text is first found to the
                    // end of the string.
                    builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)),
                            linkUrl2.indexOf(linkUrl1), linkUrl2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(clickableSpan, linkUrl2.indexOf(linkUrl1), linkUrl2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // LinkMovementMethod lets the TextView pass taps to the ClickableSpan.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(ChainCommonUtil.analyseData(builder, mActivity));
                }

            }
        }
        // Name resolution depends on the cached room; with no room entry the name view is left
        // untouched.
        SharedPreferences shared = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String roomJson = shared.getString(mData.tag_Action, "");
        if (!TextUtils.isEmpty(roomJson)) {
            Gson gson = new Gson();
            GroupChatItem.ResultBean roomBean = gson.fromJson(roomJson, GroupChatItem.ResultBean.class);
            // For room type 11 the name always comes from a profile request, never from aliases.
            if (roomBean.getType() == 11) {
                UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(() -> {
                            // model is the chat this bind started with; if the holder has been
                            // rebound since, the reply is dropped.
                            if (event != null && mData == model) {
                                tvUserName.setText(event.FirstName);
                            }

                        });
                    }
                });

            } else {
                // Cleared first so the emptiness check below sees only a name set during this
                // bind.
                tvUserName.setText(null);
                SharedPreferences customCommentShared = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                String customCommentJson = customCommentShared.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                if (!TextUtils.isEmpty(customCommentJson)) {
                    // Contact aliases are cached under the current account id; the first entry
                    // whose id matches the sender decides the name.
                    ContactAliasCommon commonBeans = gson.fromJson(customCommentJson, ContactAliasCommon.class);
                    List<ContactAliasCommon.ResultBean> beans = commonBeans.getResult();
                    for (int j = 0; j < beans.size(); j++) {
                        if (String.valueOf(mData.getAccountId()).equals(beans.get(j).getId())) {
                            if (!TextUtils.isEmpty(beans.get(j).getAlias())) {
                                tvUserName.setText(beans.get(j).getAlias());
                            } else {                // 别名为空 显示用户昵称
                                loadUserName(roomBean);
                            }
                            break;
                        }
                    }//如果缓存群内没有则重新从网络加载
                    // Covers senders with no matching contact entry. It also runs when a matched
                    // alias was empty and loadUserName started an async request, since the name is
                    // still blank at this point.
                    if (TextUtils.isEmpty(tvUserName.getText())) {
                        loadUserName(roomBean);
                    }
                } else {
                    loadUserName(roomBean);
                }
            }
        }
        // The avatar load runs for every bind, whatever the room type.
        loadUserInfo(mData.getAccountId());
    }

    /**
     * Uses the first room member whose account matches the sender: a non-empty member alias is
     * shown at once, otherwise the name comes from a profile request. A sender who is not a member
     * leaves the name unchanged.
     */
    private void loadUserName(GroupChatItem.ResultBean roomBean) {
        // Captured so the async reply can tell whether this holder still shows the same chat.
        final Chat bound = mData;
        List<GroupChatItem.ResultBean.MembersBean> followers = roomBean.getMembers();
        for (int j = 0; j < followers.size(); j++) {
            if (String.valueOf(mData.getAccountId()).equals(followers.get(j).getAccount())) {
                if (TextUtils.isEmpty(followers.get(j).getAlias())) {
                    UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            mActivity.runOnUiThread(() -> {
                                if (event != null && mData == bound) {
                                    tvUserName.setText(event.FirstName);
                                }

                            });
                        }
                    });
                } else {
                    tvUserName.setText(followers.get(j).getAlias());
                }
                break;
            }
        }
    }


    /**
     * Requests the sender's profile and, on the UI thread, stores it in mProfile and draws the
     * avatar.
     */
    private void loadUserInfo(Long userId) {
        final Chat bound = mData;
        UserProxy.getInstance().getProfile(userId, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mProfile is set only here. Until this callback succeeds, clicks on the
                        // avatar and the comment button do nothing. A reply for a chat this
                        // holder no longer shows is ignored.
                        if (ret == 1 && event != null && mData == bound) {
                            mProfile = event;
                            // The avatar uses a short name from the account name and a background
                            // colour from the account id, sized to the icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(),
                                    event.getAccountId(),
                                    Util.getShortName(event.getAccountName(), ""),
                                    Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });

            }
        });
    }


    /**
     * No resources are held that need releasing.
     */
    @Override
    public void onDestroy() {

    }
}
