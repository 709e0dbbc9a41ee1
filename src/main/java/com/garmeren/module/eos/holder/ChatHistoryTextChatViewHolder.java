/*
 * Binds one chat message to a list row: bindData parses the message JSON into a news bean and
 * renders its description, plus a tappable blue short link when the bean carries a link. It then
 * resolves the sender's name and avatar. Group data cached as JSON in the "room_item" shared
 * preferences, keyed by the chat's tag_Action, decides three things: whether the name comes from a
 * member alias or a profile lookup, whether tapping the avatar opens a profile, and whether the
 * overflow menu offers pin or unpin. The click handlers wired in the constructor read mData,
 * eosHotNewsBean, mProfile and pvk, so they rely on bindData and the asynchronous profile load
 * having run first.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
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

public class ChatHistoryTextChatViewHolder extends BaseViewHolder<Chat> {

    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    public TextView textView;

    /**
     * Set in bindData only when the message is non-empty JSON; an empty or non-JSON message leaves
     * it holding the bean from an earlier bind.
     */
    private EosHotNewsBean eosHotNewsBean;

    /**
     * Assigned only by the loadUserInfo callback; until then the comment and avatar taps do
     * nothing.
     */
    private Event mProfile;
    /**
     * Replaced on every bind; the asynchronous profile callbacks compare against it to drop
     * results that arrive after the row was rebound to another chat.
     */
    private Chat mData;
    /**
     * Option ids handed to OptionListDialog and matched in the overflow menu's switch.
     */
    private static final int ACTION_COPY = 0x03;
    private static final int ACTION_DELECT = 0x04;
    private static final int ACTION_FORWARD = 0x06;
    private static final int ACTION_PIN =0x07;

    /**
     * Reloaded from persistent storage on each bind, empty when nothing is stored, and passed to
     * ChainUtil for pinning and favouriting.
     */
    private String pvk;


    /**
     * Looks up the row's views once and attaches every click handler; onItemClickListener is
     * captured for the delete option.
     */
    public ChatHistoryTextChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);

        textView = itemView.findViewById(R.id.message_view);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);

        RelativeLayout rlMenuView = itemView.findViewById(R.id.rl_menu_view);
        // Hidden for every row this holder builds, whatever chat is bound later.
        rlMenuView.setVisibility(View.GONE);
        ImageView ivCommentView = itemView.findViewById(R.id.iv_comment_view);
        ImageView ivForwardView = itemView.findViewById(R.id.iv_user_forward);
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding is skipped while no profileGroupChatId is configured, though the id
                // itself is not passed on; sendForward uses only the bound chat.
                String profileGroupChatId = AppConfiguration.get().profileGroupChatId;
                if (!TextUtils.isEmpty(profileGroupChatId)) {
                    sendForward();
                }
            }
        });
        ivCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mProfile arrives asynchronously, so a tap before the profile loads is ignored.
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cached group info of type 2, the profile opens only if the current user
                // owns the group or sent the message. Other group types open any sender's profile,
                // and without cached info only the user's own profile opens. For example, a
                // non-owner tapping another member's avatar in a type 2 group gets no navigation.
                if (mProfile != null) {
                    SharedPreferences roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String itemInfo = roomItem.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(itemInfo)) {
                        GroupChatItem.ResultBean resultBean = new Gson().fromJson(itemInfo, GroupChatItem.ResultBean.class);
                        if (resultBean.getType() == 2) {
                            if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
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

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFavorite();
            }
        });

        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu opens only for a parsed bean with a non-empty description.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    SharedPreferences roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String itemInfo = roomItem.getString(mData.tag_Action, "");

                    List<NameValue> actionList = NameValue.list();
                    // The pin entry goes to the message's author, or else to the owner of the
                    // cached group, and reads unpin when Type is 20 and pin otherwise; anyone else
                    // gets no pin entry.
                    if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                        if (mData.Type == 20) {
                            actionList.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                        } else {
                            actionList.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                        }
                    } else if (!TextUtils.isEmpty(itemInfo)) {
                        GroupChatItem.ResultBean resultBean = new Gson().fromJson(itemInfo, GroupChatItem.ResultBean.class);
                        if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            if (mData.Type == 20) {
                                actionList.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                            } else {
                                actionList.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                            }
                        }
                    }

                    // The cast requires the holder's activity to be a FragmentActivity, or it
                    // throws ClassCastException.
                    OptionListDialog.show((FragmentActivity) mActivity, actionList, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int id) {
                            switch (id) {
                                case ChatHistoryTextChatViewHolder.ACTION_COPY:
                                    // Rechecked because a rebind while the dialog is open can
                                    // replace the bean.
                                    if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(eosHotNewsBean.getDescription());
                                        Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case ChatHistoryTextChatViewHolder.ACTION_DELECT:
                                    if (onItemClickListener != null) {
                                        onItemClickListener.onItemDelect(mData);
                                    }
                                    break;

                                case ChatHistoryTextChatViewHolder.ACTION_FORWARD:
                                    sendForward();
                                    break;
                                case ChatHistoryTextChatViewHolder.ACTION_PIN:
                                    setPin();
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    private void sendForward() {
        // Hands the current chat to the forward screen together with the fixed value 65.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    private void setPin() {
        // Requests the opposite pin state: Type 20 sends 0 and any other value sends 20. The local
        // Type flips only after the chain call reports success, and the board-refresh event
        // follows. For example, Type 5 sends 20 and, on success, becomes 20.
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {

            @Override

            public void callback(boolean result) {

                if (result) {
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    EventBus.getBus().post(new RefreshLiveBoardEvent());

                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Favourites a copy of the message: it reparses mData.Message into a local bean that shadows
     * the field, so the displayed bean stays unchanged. It then posts the JSON to the favourite
     * bot along with the chat's origin ids.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Seconds, matching bindData, which multiplies create_time by 1000 before formatting.
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        // The style of the copy is reset to 0 before it is sent.
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, json, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {

                    @Override
                    public void callback(boolean result, String msg, String transactionId) {

                        if (result) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void bindData(final Chat chat) {
        mData = chat;

        // The storage name is the MD5 of "eos_keys_" plus the app id, and the key is per account,
        // so switching accounts reads a different entry.
        String publicKey = Util.md5("eos_keys_" + AppConfiguration.get().APP);
        SharedPreferences prf = PersistStorage.getStorage(publicKey);
        String key = "_user_pvk" + AppConfiguration.get().ACCOUNT_ID;
        pvk = prf.getString(key, "");

        if ((!TextUtils.isEmpty(chat.Message))) {
            // Non-JSON messages are not rendered here, and textView keeps whatever text it held.
            if (ChainUtil.isJson(chat.Message)) {
                // Cleared first, so a bean with neither description nor link shows an empty
                // message.
                textView.setText(null);
                Gson gson = new Gson();
                eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
                // create_time is in seconds; for example, 90 becomes 90000 ms before DateUtil
                // formats the age.
                timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
                if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        String description = eosHotNewsBean.getDescription();
                        if (description.contains("\\u003c")) {
                            description = description.replace("\\u003c", "<");
                        }
                        if (description.contains("\\u003e")) {
                            description = description.replace("\\u003e", ">");
                        }
                        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(description);
                        textView.setText(ChainCommonUtil.analyseData(spannableBuilder, mActivity));
                    }
                } else {
                    // The description may be empty in this branch, so each replacement is guarded.
                    String description = eosHotNewsBean.getDescription();
                    if (!TextUtils.isEmpty(description) && description.contains("\\u003c")) {
                        description = description.replace("\\u003c", "<");
                    }
                    if (!TextUtils.isEmpty(description) && description.contains("\\u003e")) {
                        description = description.replace("\\u003e", ">");
                    }

                    final String linkUrl = eosHotNewsBean.getLink_url();
                    SpannableStringBuilder stylBuilder = new SpannableStringBuilder();
                    // When Util.shortUrl returns pieces, the first one is appended to a fixed
                    // short-link host; otherwise the full link is shown.
                    String[] split = Util.shortUrl(linkUrl);
                    String shortUrl;
                    if (split.length > 0) {
                        shortUrl = "http://t.cn/" + split[0];
                    } else {
                        shortUrl = linkUrl;
                    }

                    String urlText = "";
                    // For example, description "abc" with short link "x" gives "abc\nx".
                    if (TextUtils.isEmpty(description)) {
                        urlText = shortUrl;
                    } else {
                        urlText = description + "\n" + shortUrl;
                    }
                    stylBuilder.append(urlText);
                    ClickableSpan clickSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Opens the full link, not the shortened text shown.
                            BrowserActivity.goActivity(mActivity, "", linkUrl);
                        }
                    };

                    // The span runs from the first occurrence of the short link to the end: in the
                    // "abc\nx" example that is 4 to 5. If the description already contains the
                    // same text, the colour starts there instead.
                    stylBuilder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)),
                            urlText.indexOf(shortUrl),
                            urlText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stylBuilder.setSpan(clickSpan, urlText.indexOf(shortUrl),
                            urlText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Without LinkMovementMethod the ClickableSpan gets no taps. It is set only in
                    // this branch and then stays on the TextView for later binds.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(ChainCommonUtil.analyseData(stylBuilder, mActivity));
                }
            }
        }
        // Name resolution uses the same cached group JSON as the click handlers.
        SharedPreferences roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String itemInfo = roomItem.getString(mData.tag_Action, "");
        if (!TextUtils.isEmpty(itemInfo)) {
            GroupChatItem.ResultBean resultBean = new Gson().fromJson(itemInfo, GroupChatItem.ResultBean.class);
            // For type 11 groups the name always comes from a profile lookup; loadUserInfo is a
            // second lookup that sets the avatar and mProfile.
            if (resultBean.getType() == 11) {
                UserProxy.getInstance().getProfile(this.mData.getAccountId(), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(() -> {
                            // Skips the update if the row has since been bound to another chat.
                            if (event != null && mData == chat) {
                                tvUserName.setText(event.FirstName);
                            }
                        });
                    }
                });
                loadUserInfo(mData.getAccountId());
            } else {
                // Matches the sender by comparing the account id as a string. A non-empty alias
                // wins; otherwise the profile name is used, and with no matching member the name
                // is left as it was.
                for (GroupChatItem.ResultBean.MembersBean membersBean : resultBean.getMembers()) {
                    if (String.valueOf(mData.getAccountId()).equals(membersBean.getAccount())) {
                        if (TextUtils.isEmpty(membersBean.getAlias())) {
                            UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    mActivity.runOnUiThread(() -> {
                                        if (event != null && mData == chat) {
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
                loadUserInfo(mData.getAccountId());
            }
        } else {
            // Without cached group info only the avatar and profile load; tvUserName is not set on
            // this path.
            loadUserInfo(mData.getAccountId());
        }
    }

    private void loadUserInfo(Long accountId) {
        // The result is accepted only when ret is 1, the event is non-null and the requested
        // account still matches the bound chat. mProfile is then stored and the avatar drawn at
        // the icon's layout width.
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Posting to the UI thread keeps the view updates there, whatever thread delivers
                // the callback.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null && accountId.equals(mData.getAccountId())) {
                            mProfile = event;
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""),
                                    Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });

            }
        });
    }

    /**
     * Holds nothing to release.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * The row's layout does not depend on the tile width, so the value is ignored.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
