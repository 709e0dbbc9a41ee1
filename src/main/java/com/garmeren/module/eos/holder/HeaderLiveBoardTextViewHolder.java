/*
 * Binds a chat row whose message body is JSON for a news item: it shows the item's text with an
 * optional tappable link, a relative time, and the sender's name and avatar, which are fetched
 * asynchronously. Tapping the avatar opens the sender's profile, the like icon re-sends the item
 * to a favorites bot, and the more icon offers to copy the description. Every handler reads state
 * that bindData sets (mData, eosHotNewsBean, pvk, mProfile), so bindData must run before any of
 * them acts.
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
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
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;

import java.util.List;

public class HeaderLiveBoardTextViewHolder extends BaseViewHolder<Chat> {

    /**
     * Option code attached to the copy entry and matched again in onOptionSelected.
     */
    private static final int ACTION_COPY = 3;

    private static final int ACTION_PIN = 7;

    /**
     * Replaced only when the bound message is non-empty JSON, so it keeps the previous item
     * otherwise.
     */
    private EosHotNewsBean eosHotNewsBean;

    private Chat mData;

    /**
     * Set only after a successful profile lookup; until then avatar taps do nothing.
     */
    private Event mProfile;

    public TextView textView;

    private final ImageView ivUserIcon;

    private final ImageView ivUserLike;

    private final ImageView ivMore;

    private final TextView tvUserName;

    private final FontTextView timeContentView;

    /**
     * Loaded on every bind, empty string when nothing is stored, and passed with the favorite
     * send.
     */
    private String pvk;

    public HeaderLiveBoardTextViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.message_view);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null)
                    ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu appears only when there is a description to copy.
                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription()))
                    return;
                List<NameValue> list = NameValue.list();
                list.add(new NameValue(itemView.getContext().getString(R.string.copy), ACTION_COPY));
                // mActivity must be a FragmentActivity here, otherwise the cast throws.
                OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int code) {
                        // The description is checked again because the field can be replaced by a
                        // later bind while the dialog is open.
                        if (code == ACTION_COPY && eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(eosHotNewsBean.getDescription());
                            Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }


    /**
     * Nothing in this row depends on tile width.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

    /**
     * Nothing to release for this row.
     */
    @Override
    public void onDestroy() {

    }

    private void sendFavorite() {
        Gson gson = new Gson();
        // The message is parsed again here rather than reusing eosHotNewsBean, so the copy sent
        // gets a fresh create_time in seconds and style 0 without changing the bound bean. A
        // message that is empty or not JSON is not sent, matching the check bindData makes
        // before its own parse.
        if (TextUtils.isEmpty(mData.Message) || !ChainUtil.isJson(mData.Message))
            return;
        EosHotNewsBean favItem = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Milliseconds divided by 1000 give seconds, for example 5432 ms becomes 5, the unit
        // bindData multiplies back by 1000.
        favItem.setCreate_time(System.currentTimeMillis() / 1000);
        favItem.setStyle(0);
        String jsonString = gson.toJson(favItem);
        // The sender's account id, the stored key value and the chat's origin fields go with the
        // JSON, and the callback flag chooses the success or failure toast.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, jsonString, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean b, String s, String s1) {
                if (b)
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                else Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        mData = chat;
        // The storage name is the MD5 of a prefix plus the app value, and the key adds the current
        // account id.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (!TextUtils.isEmpty(chat.Message) && ChainUtil.isJson(chat.Message)) {
            // Clearing first stops a recycled row from keeping old text when the item has neither
            // link nor description.
            textView.setText(null);
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
            // create_time is in seconds, and multiplying by 1000L makes milliseconds in long
            // arithmetic.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            final String linkUrl = eosHotNewsBean.getLink_url();
            if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    String description = eosHotNewsBean.getDescription();
                    // Undo escaped angle brackets left in the stored text
                    if (description.contains("\\u003c"))
                        description = description.replace("\\u003c", "<");
                    if (description.contains("\\u003e"))
                        description = description.replace("\\u003e", ">");
                    SpannableStringBuilder ssb = new SpannableStringBuilder(description);
                    textView.setText(ChainCommonUtil.analyseData(ssb, mActivity));
                }
            } else {
                // In the link branch the description may be empty, and then the row shows only the
                // address.
                String description = eosHotNewsBean.getDescription();
                if (!TextUtils.isEmpty(description) && description.contains("\\u003c"))
                    description = description.replace("\\u003c", "<");
                if (!TextUtils.isEmpty(description) && description.contains("\\u003e"))
                    description = description.replace("\\u003e", ">");
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // When Util.shortUrl returns codes, the first one forms the shown t.cn address.
                // With no codes, the full link is shown instead.
                String[] shortUrls = Util.shortUrl(linkUrl);
                String displayUrl = linkUrl;
                if (shortUrls.length > 0) {
                    displayUrl = "http://t.cn/" + shortUrls[0];
                }
                String result = "";
                if (TextUtils.isEmpty(description))
                    result = displayUrl;
                else result = description + "\n" + displayUrl;
                ssb.append(result);

                // Tapping opens the original linkUrl, not the shortened address that is displayed.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        BrowserActivity.goActivity(mActivity, "", linkUrl);
                    }
                };
                // indexOf returns the first match, so the blue colour and the click span begin
                // wherever displayUrl first appears in result.
                ssb.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), result.indexOf(displayUrl), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(clickableSpan, result.indexOf(displayUrl), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A ClickableSpan gets taps only when the TextView uses LinkMovementMethod.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(ChainCommonUtil.analyseData(ssb, mActivity));
            }
        }
        // The profile is requested on every bind, even when the message was not JSON.
        loadUserInfo(mData.getAccountId());
    }

    private void loadUserInfo(Long accountId) {
        // The result is applied through runOnUiThread because views may only be changed on the
        // main thread.
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null) {
                            mProfile = event;
                            tvUserName.setText(event.FirstName);
                            // The avatar uses the account's short name and an account-derived
                            // background colour, sized to the icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

}
