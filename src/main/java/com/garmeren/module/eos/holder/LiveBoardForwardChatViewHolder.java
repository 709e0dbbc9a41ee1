/*
 * Renders a chat whose Message holds a JSON news item as a live-board row, showing its title,
 * description with an appended clickable link, first cover image, relative time, and the author's
 * name and avatar. bindData parses the item and starts an asynchronous profile fetch. Click
 * listeners attached once in the constructor read the fields that bindData and the profile
 * callback fill in, so their behaviour depends on what is currently bound. Room details stored as
 * JSON in the "room_item" preferences, keyed by the chat's tag_Action, decide owner-only actions
 * and member aliases. Pin and favorite requests go through ChainUtil with the pvk value read
 * during binding.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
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
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class LiveBoardForwardChatViewHolder extends BaseViewHolder<Chat> {

    /**
     * Option ids handed to OptionListDialog as NameValue values and received back in
     * onOptionSelected; they only need to be distinct from each other within the switch below.
     */
    private static final int ACTION_FORWARD=0x06;
    private static final int ACTION_PIN=0x07;
    private static final int ACTION_COPY=0x03;
    private static final int ACTION_DELECT=0x04;

    private final TextView tvUserName;
    private final FontTextView timeContentView;
    public TextView textView;
    /**
     * Chat currently bound; replaced on every bindData, and the listeners read it at click time,
     * so they act on whatever row the holder shows now.
     */
    private Chat mData;
    private final FontTextView titleView;
    private final ImageView ivCoverView;
    /**
     * Author profile, set only by the loadUserInfo callback when its response matches the bound
     * chat; while null, the comment and avatar clicks do nothing.
     */
    private Event mProfile;
    /**
     * Assigned in bindData only when Message parses as JSON; the more menu returns early while it
     * is null or has an empty description.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Read from persistent storage in bindData, defaulting to an empty string, and passed to
     * ChainUtil for pin and favorite requests.
     */
    private String pvk;

    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;

    /**
     * Views are looked up once here; the supplied listener is used only by the delete option of
     * the more menu.
     */
    public LiveBoardForwardChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);

        textView = (TextView) itemView.findViewById(R.id.message_view);
        titleView = (FontTextView) itemView.findViewById(R.id.title_view);
        ivCoverView = (ImageView) itemView.findViewById(R.id.iv_cover);

        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        ImageView ivComment = itemView.findViewById(R.id.iv_comment_view);
        final ImageView ivForward =itemView.findViewById(R.id.iv_user_forward);
        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding from this icon proceeds only when a profile group chat id is
                // configured.
                if(!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)){
                    sendForward();
                }
            }
        });

        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile must be loaded because the group screen is opened with the author's
                // first name.
                if(mData == null || mActivity == null || mProfile == null)
                    return;
                EosStoryItemActivity.goGroup(mActivity,mData,mProfile.FirstName);
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mProfile==null)
                    return;
                // Avatar rule, traced: no stored room entry means only the viewer's own profile
                // opens; a room of type 2 opens the profile only when the viewer owns the room or
                // wrote the chat; any other room type always opens it.
                SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String value = preferences.getString(mData.tag_Action, "");
                if (TextUtils.isEmpty(value)) {
                    if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                        ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                    }
                    return;
                }
                GroupChatItem.ResultBean bean = new Gson().fromJson(value, GroupChatItem.ResultBean.class);
                if (bean.getType() == 2) {
                    if (bean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                        ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                    }
                    return;
                }
                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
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
                // The menu appears only for items that carry a description.
                if(eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription()))
                    return;
                SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String value = preferences.getString(mData.tag_Action, "");
                List<NameValue> items= NameValue.list();
                // The pin option is offered when the viewer wrote the chat, or otherwise when the
                // stored room names the viewer as owner; its label reads unpin when Type is 20 and
                // pin for any other value.
                if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    if(mData.Type==20) {
                        items.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                    }else {
                        items.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                    }

                }else if(!TextUtils.isEmpty(value)) {
                    GroupChatItem.ResultBean bean = new Gson().fromJson(value, GroupChatItem.ResultBean.class);
                    if (bean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        if(mData.Type==20) {
                            items.add(new NameValue(itemView.getContext().getString(R.string.unpin), ACTION_PIN));
                        }else {
                            items.add(new NameValue(itemView.getContext().getString(R.string.pin), ACTION_PIN));
                        }
                    }
                }
                // mActivity must be a FragmentActivity here, or this cast throws.
                OptionListDialog.show((FragmentActivity)mActivity, items, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        switch (option){

                            case ACTION_COPY:
                                if(eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getDescription()))
                                    return;
                                // Copies the description text, not the appended link.
                                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(eosHotNewsBean.getDescription());
                                Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                break;
                            case ACTION_DELECT:
                                if (onItemClickListener != null) {
                                    onItemClickListener.onItemDelect(mData);
                                }
                                break;
                            case ACTION_PIN:
                                setPin();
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
     * Passes the bound chat and the constant 65 to ContainerActivity.goForward.
     */
    private void sendForward() {
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * Requests the opposite state: a Type of 20 sends 0, and any other Type sends 20. The local
     * Type is flipped only in the success callback, so a failed request leaves the row unchanged;
     * for example Type 20 becomes 0 only after the request succeeds.
     */
    private void setPin(){
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action,
                mData.Type==20?0:20, mData.Title, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean state) {
                        if(state){
                            mData.Type =mData.Type==20?0:20;
                            EventBus.getBus().post(new RefreshLiveBoardEvent());
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Re-parses Message rather than reusing eosHotNewsBean, stamps create_time with the current
     * time in seconds (1,234,567 ms becomes 1,234 s) and style 0, then sends the re-serialized
     * item to the favorite bot with the chat's source ids.
     */
    private void sendFavorite(){
        Gson gson = new Gson();
        EosHotNewsBean bean =gson.fromJson(mData.Message,EosHotNewsBean.class);
        bean.setCreate_time(System.currentTimeMillis()/1000);
        bean.setStyle(0);
        String mess =gson.toJson(bean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,String.valueOf(AppConfiguration.get().ACCOUNT_ID),AppConfiguration.get().favBot,
                mess,pvk,mData.FromID,
                mData.OriginalID, mData.Address,
                new IDCallback() {
                    @Override
                    public void callback(boolean state, String id,String des) {
                        if(state){
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The width is ignored; nothing in this row depends on it.
     */
    @Override
    public void setTileWidth(int widthPixels) {

    }


    /**
     * Reads pvk, then fills the text, title, time and cover only when Message is JSON; the author
     * lookup runs for every chat.
     */
    @Override
    public void bindData(Chat data) {
        mData =data;
        // The storage name is the MD5 of "eos_keys_" plus the app value, and the key is
        // "_user_pvk" followed by the account id.
        SharedPreferences pref= PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP));
        pvk=pref.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        if(!TextUtils.isEmpty(data.Message) && ChainUtil.isJson(data.Message)){
            textView.setText(null);
            eosHotNewsBean = new Gson().fromJson(data.Message,EosHotNewsBean.class);
            // create_time is stored in seconds; multiplying by 1000L keeps the arithmetic in long
            // and yields milliseconds, so 1,500 becomes 1,500,000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity,eosHotNewsBean.getCreate_time()*1000L));
            if(!TextUtils.isEmpty(eosHotNewsBean.getTitle()))
                titleView.setText(eosHotNewsBean.getTitle());
            else
                titleView.setText(null);
            if(!TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                String linkUrl = eosHotNewsBean.getLink_url();
                String content = eosHotNewsBean.getDescription();
                // Unescape literal "\u003c" / "\u003e" sequences left in the stored text
                if (!TextUtils.isEmpty(content) && content.contains("\\u003c")) {
                    content = content.replace("\\u003c", "<");
                }
                if (!TextUtils.isEmpty(content) && content.contains("\\u003e")) {
                    content = content.replace("\\u003e", ">");
                }
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String link ="";
                // When Util.shortUrl returns ids, the first one is appended to a fixed short-link
                // host; with an empty array the raw link URL is shown instead.
                String[] ids = Util.shortUrl(linkUrl);
                if (ids.length > 0) {
                    link = "http://t.cn/" + ids[0];
                }else{
                    link =linkUrl;
                }

                // The link goes on its own line after the description, so "Hello" with link "L"
                // becomes "Hello\nL".
                if(TextUtils.isEmpty(content)){
                    content =link;
                }else{
                    content =content+"\n"+link;
                }
                ssb.append(content);
                // A tap opens the original linkUrl, even when a shortened link is what is
                // displayed.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        BrowserActivity.goActivity(mActivity, "", linkUrl);
                    }
                };
                // Both spans run from the link's position to the end of the text; for "Hi\nL" the
                // link sits at index 3, giving the range [3, 4).
                ssb.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), content.indexOf(link), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(clickableSpan,content.indexOf(link), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView would not deliver taps to the
                // ClickableSpan.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(ChainCommonUtil.analyseData(ssb,mActivity));
            }
            if(!TextUtils.isEmpty(eosHotNewsBean.getImage_url())){
                ivCoverView.setVisibility(View.VISIBLE);
                // For a comma-separated list only the first entry is loaded, so "a.jpg,b.jpg"
                // loads "a.jpg".
                if(eosHotNewsBean.getImage_url().contains(",")){
                    String link=eosHotNewsBean.getImage_url().split(",")[0];
                    loadImage(link);
                }else{
                    loadImage(eosHotNewsBean.getImage_url());
                }
            }else{

                // The cover view is hidden when the item has no image.
                ivCoverView.setVisibility(View.GONE);
            }
        }
        loadUserInfo(mData.getAccountId());
    }

    /**
     * Resolves the source in order: an http or https URL is signed through TransferMgr; an
     * all-digit string is treated as a StreamEntry id, loading its file or a placeholder when no
     * row exists; anything else is opened as a local file path.
     */
    private void loadImage(String imageUrl) {
        Picasso picasso = Picasso.with(ivCoverView.getContext());
        RequestCreator creator;
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            String url = TransferMgr.signUrl(imageUrl);
            CLog.i("ImageUrl", url);
            creator = picasso.load(url);
        } else if (Util.validateNumber(imageUrl)) {
            StreamEntry item = StreamEntry.load(StreamEntry.class, Long.parseLong(imageUrl));
            creator = item == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(item.path));
        } else {
            creator = picasso.load(new File(imageUrl));
        }
        // Both Picasso callbacks are empty, so load results have no effect here.
        Callback listener = new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        };
        // Only names ending in "jpg", checked case-insensitively, keep the view's current scale
        // type; any other suffix, ".jpeg" included, switches to CENTER_CROP.
        if (imageUrl.toLowerCase().endsWith("jpg")) {
            creator.into(ivCoverView, listener);
        } else {
            ivCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            creator.into(ivCoverView, listener);
        }
    }

    private void loadUserInfo(Long id) {
        // Captures the chat this request belongs to, so that a late response for an earlier bind
        // can be recognized after the holder has been recycled.
        final Chat bound = mData;
        UserProxy.getInstance().getProfile(id, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The profile callback may arrive off the main thread, so view updates are posted
                // to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The response is applied only when the inherited ret equals 1, the event
                        // is non-null, and the holder still shows the chat the request was made
                        // for.
                        if (ret == 1 && event != null && bound == mData) {
                            mProfile = event;
                            tvUserName.setText(null);
                            // Contact aliases are stored under the viewer's account id; a matching
                            // contact's alias wins, and an empty alias falls back to loadUserName.
                            SharedPreferences preferences = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                            String value = preferences.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                            if (!TextUtils.isEmpty(value)) {
                                ContactAliasCommon commonBean = new Gson().fromJson(value, ContactAliasCommon.class);
                                List<ContactAliasCommon.ResultBean> beanList = commonBean.getResult();
                                for (ContactAliasCommon.ResultBean bean : beanList) {
                                    if (String.valueOf(mProfile.getAccountId()).equals(bean.getId())) {
                                        if (!TextUtils.isEmpty(bean.getAlias())) {
                                            tvUserName.setText(bean.getAlias());
                                        } else {
                                            loadUserName(event);
                                        }
                                        break;
                                    }
                                }
                                // The name was cleared above, so it stays empty when no contact
                                // matched, and this check triggers the fallback.
                                if (TextUtils.isEmpty(tvUserName.getText())) {
                                    loadUserName(event);
                                }
                            } else {
                                loadUserName(event);
                            }
                            // The avatar uses a short name and a background colour both derived
                            // from the author, sized to the icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""),
                                    Util.getBackgroundColor(event.getAccountId()),
                                    ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }

                    }
                });
            }
        });
    }

    /**
     * Prefers the author's alias among the stored room's members and falls back to the profile's
     * FirstName when there is no room entry, no matching member, or an empty alias.
     */
    private void loadUserName(Event event) {
        SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String value = preferences.getString(mData.tag_Action, "");
        if (!TextUtils.isEmpty(value)) {
            GroupChatItem.ResultBean bean = new Gson().fromJson(value, GroupChatItem.ResultBean.class);
            List<GroupChatItem.ResultBean.MembersBean> beanList = bean.getMembers();
            for (GroupChatItem.ResultBean.MembersBean model : beanList) {
                if (String.valueOf(mData.getAccountId()).equals(model.getAccount())) {
                    if (TextUtils.isEmpty(model.getAlias())) {
                        tvUserName.setText(event.FirstName);
                    } else {
                        tvUserName.setText(model.getAlias());
                    }
                    break;
                }
            }
            // Reached when no member's account equals the author's id, leaving the name still
            // empty.
            if (TextUtils.isEmpty(tvUserName.getText())) {
                tvUserName.setText(event.FirstName);
            }
        } else {
            tvUserName.setText(event.FirstName);
        }
    }


    /**
     * There is nothing for this holder to release.
     */
    @Override
    public void onDestroy() {
    }
}
