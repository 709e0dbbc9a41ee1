/*
 * Renders a chat message whose body is JSON story data as a card with a title, a description or
 * link, the author's name and avatar, and action buttons. bindData parses Message into
 * eosHotNewsBean, which the share and copy options of the more menu read. It also loads the
 * private key into pvk, which the forward and like clicks pass to ChainUtil. The author profile is
 * fetched asynchronously and kept in mProfile, which the comment button needs before it opens the
 * story screen. Every click handler reads mData at click time, so it acts on whichever Chat was
 * bound last.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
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
 * Per-bind state lives in mData, eosHotNewsBean, pvk and mProfile; the views are found once in the
 * constructor and reused across binds.
 */
public class ChainTextStoryViewHolder extends BaseViewHolder<Chat> {

    /**
     * Option ids go into NameValue entries for OptionListDialog and come back as the id in
     * onOptionSelected, so they must stay distinct from each other.
     */
    private static final int ACTION_COPY = 3;
    /**
     * Parsed from Message in bindData and set to null when the bound message is not JSON; the
     * share and copy options do nothing while it is null.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Private key read from PersistStorage on every bind, and read again on a forward click if it
     * is still empty.
     */
    private String pvk;
    private final ImageView ivMore;
    public TextView textView;
    private final TextView titleView;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    private final ImageView userIcon;
    /**
     * The Chat from the latest bindData call; null until the first bind.
     */
    private Chat mData;
    private final ImageView ivForwardView;
    /**
     * Set only by the profile callback and not cleared on rebind, so it holds the last profile
     * that arrived for this holder.
     */
    private Event mProfile;
    private final ImageView ivUserLike;
    private static final int ACTION_DELECT = 4;
    private static final int ACTION_SHARE = 2;

    /**
     * onItemClickListener is used only by the delete option; the other listeners work from the
     * holder's fields and AppConfiguration.
     */
    public ChainTextStoryViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.message_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        ImageView ivComment = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ImageView ivShare = (ImageView) itemView.findViewById(R.id.share_item);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding needs bound data and a non-empty profileGroupChatId in the
                // configuration.
                if (mData != null && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)){
                    ContainerActivity.goForward(mActivity, mData, 65);
                }
            }
        });
        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mProfile is only set after the asynchronous profile lookup succeeds, so a tap
                // before that does nothing.
                if (mData != null && mActivity != null && mProfile != null){
                    EosStoryItemActivity.goBot(mActivity, mData, mProfile.FirstName);
                }
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> data = NameValue.list();
                // Delete is offered only when the message's account id equals the current
                // ACCOUNT_ID; share is always added after it.
                if (mData.getAccountId() != null && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    data.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELECT));
                }
                data.add(new NameValue(itemView.getContext().getString(R.string.share), ACTION_SHARE));
                OptionListDialog.show((FragmentActivity) mActivity, data, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        switch (id) {
                            case ACTION_DELECT:
                                if (mData != null)
                                    onItemClickListener.onItemDelect(mData);
                                break;
                            case ACTION_SHARE:
                                // The share entry is built from the parsed bean; a missing link or
                                // image URL becomes an empty string, and the launcher icon is
                                // decoded as the bitmap.
                                if (eosHotNewsBean != null){
                                    ShareEntry shareEntry = new ShareEntry(5
                                            , eosHotNewsBean.getTitle(),eosHotNewsBean.getDescription()
                                            ,eosHotNewsBean !=null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url())?eosHotNewsBean.getLink_url():""
                                            ,eosHotNewsBean.getImage_url() == null?"":eosHotNewsBean.getImage_url(),AppConfiguration.get().EOS_ACCOUNT_NAME,""
                                            ,null, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                    ShareHelper.sendShare(mActivity, shareEntry);
                                }

                                break;
                            case ACTION_COPY:
                                // Copies the description to the clipboard only when the bean and a
                                // non-empty description are present.
                                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                                    ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(eosHotNewsBean.getDescription());
                                    Toast.makeText(mActivity,"copy successful.",Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile only when the message carries an account id.
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });

        // The forward row's visibility depends on profileContractId at construction time and is
        // not recomputed in bindData.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)){
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        }else {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the key in case it was stored after the last bind; the storage name is
                // the MD5 of the prefix plus APP and the key name includes ACCOUNT_ID, matching
                // the lookup in bindData.
                if (TextUtils.isEmpty(pvk)){
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                if (!TextUtils.isEmpty(pvk) ) {
                    // Re-parses Message into a local bean, leaving the field eosHotNewsBean
                    // untouched, sets its create time to the current millisecond clock, and sends
                    // the re-serialised JSON as a story to the profile contract; the result is
                    // shown as a toast.
                    if (mData != null && ChainUtil.isJson(mData.Message) && !TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                        Gson gson = new Gson();
                        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        String message = gson.toJson(eosHotNewsBean);
                        ChainUtil.sendStory(AppConfiguration.get().profileContractId
                                , String.valueOf(AppConfiguration.get().ACCOUNT_ID), message, "", pvk, new StateCallback() {
                            @Override
                            public void callback(boolean suc) {
                                if (suc) {
                                    Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                }
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liking requires a configured bot id and a non-empty JSON message, which
                // sendFavorite relies on when it parses Message without checks.
                if (mData != null && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)
                        && !TextUtils.isEmpty(mData.Message) && ChainUtil.isJson(mData.Message)){
                    sendFavorite();
                }
            }
        });
    }

    /**
     * Resets the card for the given Chat: reloads the key, sets the time, then either renders the
     * story from JSON or clears the author and text.
     */
    @Override
    public void bindData(Chat data) {
        mData = data;
        ivMore.setVisibility(View.VISIBLE);
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // CreateTime is scaled by 1000 before formatting, so 1500 becomes 1500000; when it is null
        // the time view keeps its earlier text.
        if (data.CreateTime != null){
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, data.CreateTime * 1000));
        }
        // An empty title hides the title view, and a non-empty one shows it again after an earlier
        // hide.
        if (!TextUtils.isEmpty(data.Message) && ChainUtil.isJson(data.Message)){
            eosHotNewsBean = new Gson().fromJson(data.Message,EosHotNewsBean.class);
            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }

            if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())){
                if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                    String des = eosHotNewsBean.getDescription();
                    String desContent = "";
                    if (des.contains("\\u003c")){
                        desContent = des.replace("\\u003c","<");
                    }else {
                        desContent = des;
                    }
                    if (desContent.contains("\\u003e")){
                        desContent = desContent.replace("\\u003e",">");
                    }
                    SpannableStringBuilder ssb = new SpannableStringBuilder(desContent);
                    textView.setText(ChainCommonUtil.analyseData(ssb, mActivity));
                }
            }else{
                // With a link, the same unescaping is applied to a description that may be empty.
                String description = eosHotNewsBean.getDescription();
                if (!TextUtils.isEmpty(description) && description.contains("\\u003c")){
                    description = description.replace("\\u003c","<");
                }
                if (!TextUtils.isEmpty(description) && description.contains("\\u003e")){
                    description = description.replace("\\u003e",">");
                }
                String linkUrl = eosHotNewsBean.getLink_url();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // When Util.shortUrl returns at least one element, the first becomes the path of
                // the displayed short link; otherwise the full link is shown.
                String[] results = Util.shortUrl(linkUrl);
                // the shortened link is only shown; a click opens the original url
                String displayUrl = linkUrl;
                if (results.length > 0) {
                    displayUrl = "http://t.cn/" + results[0];
                }
                String contentData = "";
                // The text is the description, a newline and the link, or the link alone. For
                // example, description "News" gives "News\n" plus the link, with the link starting
                // at index 5.
                if (TextUtils.isEmpty(description)){
                    contentData = displayUrl;
                }else {
                    contentData = description + "\n" + displayUrl;
                }
                builder.append(contentData);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        BrowserActivity.goActivity(mActivity, "", linkUrl);
                    }
                };

                // Both spans run from the first occurrence of displayUrl to the end of the text.
                // If the description itself contains displayUrl, the colour and click start there
                // instead.
                builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), contentData.indexOf(displayUrl), contentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(clickableSpan, contentData.indexOf(displayUrl), contentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod lets the ClickableSpan receive taps on the text view.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(ChainCommonUtil.analyseData(builder, mActivity));
            }
            if (mData.getAccountId() != null){
                // The profile arrives asynchronously. If the holder is rebound before it arrives,
                // the late result is ignored.
                final Chat boundData = mData;
                UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // View updates in the callback are posted to the UI thread through
                        // runOnUiThread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && event != null && mData == boundData){
                                    mProfile = event;
                                    tvUserName.setText(event.FirstName);
                                    // The avatar is loaded from the account id with a short name
                                    // and a background colour derived from the account, sized to
                                    // the icon's layout width.
                                    FaceLoader.load(userIcon.getContext(), event.getAccountId(),
                                            Util.getShortName(event.getAccountName(), ""),
                                            Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                                }
                            }
                        });
                    }
                });
            }else {
                // A story without an account id shows no author name or avatar.
                tvUserName.setText(null);
                userIcon.setImageBitmap(null);
            }
        }else{
            // For a non-JSON message, the text, author and eosHotNewsBean are cleared. The title
            // keeps values from any earlier bind.
            eosHotNewsBean = null;
            tvUserName.setText(null);
            textView.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    /**
     * The tile width is ignored by this item type.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Posts the bound message as a favorite to the configured bot, passing favBot, the key and the
     * message's FromID, OriginalID and Address to ChainUtil.sendBotChatComment; the outcome is
     * shown as a toast.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        // This assumes Message is valid JSON; the like click checks that mData and the bot id
        // exist and that Message is non-empty JSON before calling here.
        EosHotNewsBean eosMessageBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Dividing the millisecond clock by 1000 gives whole seconds, e.g. 123456789 becomes
        // 123456; style is then forced to 0 before re-serialising.
        eosMessageBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosMessageBean.setStyle(0);
        String message = gson.toJson(eosMessageBean);

        // pvk is the key loaded at bind time or by an earlier forward click.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean suc, String id, String idx) {
                if (suc){
                    Toast.makeText(mActivity,mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


}
