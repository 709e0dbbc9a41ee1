/*
 * Binds a chat entry whose Message holds a JSON news item to a text card with a poster header,
 * title, relative time and description, optionally followed by a tappable link. bindData parses
 * the message into eosHotNewsBean, turns escaped angle-bracket sequences back into characters,
 * builds styled text through ChainCommonUtil.analyseData and requests the poster's profile
 * asynchronously. Listeners set up in the constructor act on the mData, eosHotNewsBean and pvk
 * fields from the latest bind. An overflow menu copies the description, while the forward and like
 * buttons re-serialize the message and submit it with the stored key through ChainUtil, reporting
 * the result by toast.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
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
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;

import java.util.List;

public class HeaderBotTextViewHolder extends BaseViewHolder<Chat> {
    public TextView textView;
    private Chat mData;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final TextView titleView;
    private Event mProfile;
    private final FontTextView timeContentView;
    private final ImageView ivForwardView;
    private final ImageView ivUserLike;
    /**
     * Private key for the current account, refreshed on every bind and re-read on a forward tap if
     * still empty; empty means no key is stored.
     */
    private String pvk;
    /**
     * Set by bindData only when the message is JSON; the copy action reads its description from
     * here.
     */
    private EosHotNewsBean eosHotNewsBean;

    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;

    public HeaderBotTextViewHolder(View itemview) {
        super(itemview);
        this.textView = itemview.findViewById(R.id.message_view);
        this.titleView = itemview.findViewById(R.id.title_view);
        this.tvUserName = itemview.findViewById(R.id.from_text_view);
        ImageView ivMoreView = itemview.findViewById(R.id.iv_more);
        this.timeContentView = itemview.findViewById(R.id.time_view);
        ImageView ivCommentView = itemview.findViewById(R.id.iv_comment_view);
        this.ivForwardView = itemview.findViewById(R.id.iv_forward_view);
        this.userIcon = itemview.findViewById(R.id.user_icon);
        this.ivUserLike = itemview.findViewById(R.id.iv_user_like);
        ImageView shareItem = itemview.findViewById(R.id.share_item);
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData == null) {
                    return;
                }
                // Without a configured group chat id, sharing is skipped.
                String groupId = AppConfiguration.get().profileGroupChatId;
                if (TextUtils.isEmpty(groupId)) {
                    return;
                }
                ContainerActivity.goForward(mActivity, mData, 65);
            }
        });
        ivMoreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Options are rebuilt on each tap: delete is offered only when the entry's account
                // id equals the current account, and copy always, so an own post lists delete then
                // copy.
                List<NameValue> actions = NameValue.list();
                if ((mData.getAccountId() != null) && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    actions.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELECT));
                }
                actions.add(new NameValue(itemView.getContext().getString(R.string.copy), ACTION_COPY));
                // This cast requires the holder's activity to be a FragmentActivity; any other
                // activity throws ClassCastException here.
                OptionListDialog.show((FragmentActivity) mActivity, actions, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int action) {
                        // Copy takes the description stored in the bean, which is the text before
                        // the bracket replacement bindData applies for display; a missing bean or
                        // empty description does nothing.
                        if (action == ACTION_COPY) {
                            if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                                return;
                            }
                            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(eosHotNewsBean.getDescription());
                            Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        this.userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });
        // Forward controls appear only when a contract id is configured, decided once per holder
        // at creation.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            itemview.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            itemview.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A key stored after this entry was bound is picked up here by reading the same
                // storage and key as bindData.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage mainStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = mainStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }

                // Forwarding needs a key, a bound entry, a JSON message and a contract id, and
                // returns without feedback otherwise.
                if (TextUtils.isEmpty(pvk) ||
                        mData == null || !ChainUtil.isJson(mData.Message) ||
                        TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                    return;
                }
                Gson gson = new Gson();
                // A fresh local bean is parsed so the time stamp below does not alter the field
                // used by the copy action.
                EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
                // The forwarded copy carries the current time in milliseconds.
                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                String messageJson = gson.toJson(eosHotNewsBean);
                ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), messageJson, "", pvk, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        if (success) {
                            Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Liking requires a bound entry with a non-empty JSON message and a configured bot id, so
        // sendFavorite only runs on JSON input.
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*收藏bot*/
                if (mData == null || TextUtils.isEmpty(mData.Message) || !ChainUtil.isJson(mData.Message)
                        || TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    return;
                }
                sendFavorite();
            }
        });
    }

    @Override
    public void bindData(final Chat data) {
        // mData is stored before anything else because every listener reads it.
        this.mData = data;

        // Storage name is the MD5 of "eos_keys_" plus the app id, and the key is "_user_pvk" plus
        // the account id; missing entries yield an empty string.
        PersistStorage mainStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = mainStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        // An empty or non-JSON message clears the name, body and avatar and returns before the
        // profile request, so such entries get no header.
        if (TextUtils.isEmpty(data.Message) || !ChainUtil.isJson(data.Message)) {
            tvUserName.setText(null);
            textView.setText(null);
            userIcon.setImageBitmap(null);
            return;
        }
        Gson gson = new Gson();
        eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);
        // create_time holds seconds and is multiplied by 1000 for DateUtil, e.g. 60 becomes 60000
        // ms.
        timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
        if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(eosHotNewsBean.getTitle());
        }

        // With no link the body is just the description; with a link the description, if any, is
        // followed by a clickable URL line.
        if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                String description = eosHotNewsBean.getDescription();
                if (description.contains("\\u003c")) {
                    description = description.replace("\\u003c","<");
                }
                if (description.contains("\\u003e")) {
                    description = description.replace("\\u003e",">");
                }
                SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
                // The spannable goes through ChainCommonUtil.analyseData and the returned text is
                // what the view shows.
                textView.setText(ChainCommonUtil.analyseData(spannableString, mActivity));
            }
        } else {
            String description = eosHotNewsBean.getDescription();
            // Empty checks are needed on this branch because a link card may have no description
            // at all.
            if (!TextUtils.isEmpty(description) && description.contains("\\u003c")) {
                description = description.replace("\\u003c","<");
            }
            if (!TextUtils.isEmpty(description) && description.contains("\\u003e")) {
                description = description.replace("\\u003e",">");
            }

            final String linkUrl = eosHotNewsBean.getLink_url();
            SpannableStringBuilder spannableString = new SpannableStringBuilder();
            ClickableSpan clickableSpan;
            // Util.shortUrl yields codes for the link; when at least one exists, the first forms
            // the short URL that is displayed, otherwise the full link text is shown, and a tap
            // always opens the original linkUrl.
            String[] weburl = Util.shortUrl(linkUrl);
            String url;
            if (weburl.length > 0) {
                url = "http://t.cn/" + weburl[0];
            } else {
                url = linkUrl;
            }
            // For description "News" and url U, content is "News\nU"; with no description content
            // is U alone.
            String content = TextUtils.isEmpty(description) ? url : description + "\n" + url;
            spannableString.append(content);
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    BrowserActivity.goActivity(mActivity, "", linkUrl);
                }
            };
            // Colour and click spans both run from the first occurrence of url in content to its
            // end, e.g. from index 5 in "News\nU"; if the description already contains that url
            // text, the span begins at that earlier spot.
            spannableString.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), content.indexOf(url), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(clickableSpan, content.indexOf(url), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod lets taps on the text reach ClickableSpan.onClick.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(ChainCommonUtil.analyseData(spannableString, mActivity));
        }

        // Profile lookup is asynchronous, and results are applied on the UI thread since they
        // touch views.
        if (data.getAccountId() != null) {
            UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Name and avatar update only when ret equals 1 and an event is
                            // present; otherwise the header keeps what it showed.
                            if (ret == 1 && event != null) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                            }
                        }

                    });
                }

            });
        } else {
            // No account id means the header is cleared so a reused view does not keep another
            // poster's identity.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    /**
     * Submits a favorite built from the bound message through ChainUtil.sendBotChatComment,
     * passing the configured bot id, account id and favBot value, the stored key and the entry's
     * FromID, OriginalID and Address; the outcome is shown as a success or failure toast.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Time is stamped in seconds, the unit bindData multiplies by 1000, and style is set to 0
        // on the copy.
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String messageJson = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, messageJson, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String signature, String txId) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Does nothing; this holder is filled only by bindData.
     */
    @Override
    public void bindDates(List<Entry> dataList) {
    }

    /**
     * Tile width has no effect on this holder.
     */
    @Override
    public void setTileWidth(int width) {
    }

}
