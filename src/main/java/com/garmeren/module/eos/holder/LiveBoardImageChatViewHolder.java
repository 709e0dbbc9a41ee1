/*
 * Binds a Chat whose Message holds a JSON post to a list row showing its cover image, description,
 * time, author name and avatar, and wires the row's buttons to forward, comment, full-image,
 * profile, favorite and a more-options menu. bindData must run before any click, since it sets
 * mData, the signing key pvk and the parsed post eosHotNewsBean. The author's profile arrives
 * asynchronously and fills mProfile, which the comment and avatar clicks need. Favorite and
 * promote send the post back through ChainUtil.sendBotChatComment to different bots. Pinning goes
 * through ChainUtil.updateGroupComment.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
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
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class LiveBoardImageChatViewHolder extends BaseViewHolder<Chat> {
    public ImageView imageView;
    private final TextView textContentView;
    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    /**
     * The Chat last passed to bindData; the profile callback compares against it to drop stale
     * replies.
     */
    private Chat mData;
    /**
     * Key read from PersistStorage on every bind and passed to each chain call; it is an empty
     * string when none is stored.
     */
    private String pvk;
    /**
     * Parsed post from the current message. It is not reset when a later message is not JSON, so
     * it can still hold an earlier row's post.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Author profile set by the getProfile callback; it stays null until that reply arrives.
     */
    private Event mProfile;

    public LiveBoardImageChatViewHolder(final View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        imageView = itemView.findViewById(R.id.cover_image_view);
        this.textContentView = itemView.findViewById(R.id.title_view);
        this.ivUserIcon = itemView.findViewById(R.id.user_icon);
        this.ivUserLike = itemView.findViewById(R.id.iv_user_like);
        this.ivMore = itemView.findViewById(R.id.iv_more);
        this.tvUserName = itemView.findViewById(R.id.from_text_view);
        this.timeContentView = itemView.findViewById(R.id.time_view);
        ImageView ivComment = itemView.findViewById(R.id.iv_comment_view);
        ImageView forwardView = itemView.findViewById(R.id.iv_user_forward);
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding is only offered once a profile group chat id is configured.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    sendForward();
                }
            }
        });
        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment screen needs the author's FirstName, so nothing happens before the
                // profile has loaded.
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                    String imgString = eosHotNewsBean.getImage_url();
                    // image_url may hold several comma-separated URLs; only the first is shown,
                    // e.g. "a.jpg,b.jpg" opens "a.jpg".
                    if (eosHotNewsBean.getImage_url().contains(",")) {
                        String[] imgArray = eosHotNewsBean.getImage_url().split(",");
                        imgString = imgArray[0];
                    }
                    ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(imgString));
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProfile != null) {
                    // The room_item preferences map a chat's tag_Action to its group as JSON. With
                    // type 2, only the group owner or the author themself can open the author's
                    // profile; other types let anyone open it; with no stored group, only your own
                    // profile opens.
                    SharedPreferences mySharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String data = mySharedPreferences.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(data)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean bean = gson.fromJson(data, GroupChatItem.ResultBean.class);
                        if (bean.getType() == 2) {
                            // The owner is stored as a string, so the account id is converted with
                            // String.valueOf before comparing.
                            if (bean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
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
        this.ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        this.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    SharedPreferences mySharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String data = mySharedPreferences.getString(mData.tag_Action, "");
                    // The menu is rebuilt on every click, so its entries follow the chat's current
                    // pin state and the stored group.
                    List<NameValue> nameValues = NameValue.list();
                    if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        // "Save" is offered only when the post has an image, which is the
                        // precondition saveImageView relies on.
                        nameValues.add(new NameValue(itemView.getContext().getString(R.string.save), 2));
                    }
                    // The author, or otherwise the group owner, gets a pin entry. Its label
                    // depends on whether Type is 20, and both labels carry value 6.
                    if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                        if (mData.Type == 20) {
                            nameValues.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                        } else {
                            nameValues.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                        }
                    } else if (!TextUtils.isEmpty(data)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean bean = gson.fromJson(data, GroupChatItem.ResultBean.class);
                        if (bean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            if (mData.Type == 20) {
                                nameValues.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                            } else {
                                nameValues.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                            }
                        }
                    }
                    OptionListDialog.show((FragmentActivity) mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int position) {
                            // The selected option is dispatched by the int the dialog reports; the
                            // save entry uses 2 and the pin entry uses 6.
                            switch (position) {
                                case 1:
                                    if (onItemClickListener != null) {
                                        onItemClickListener.onItemDelect(mData);
                                    }
                                    break;
                                case 2:
                                    saveImageView();
                                    break;
                                case 3:
                                    sendForward();
                                    break;
                                case 4:
                                    sendPromote();
                                    break;
                                case 6:
                                    setPin();
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-parses the raw message rather than reusing eosHotNewsBean and stamps it with the current
     * time in seconds. For example, 12345678 ms becomes 12345. It also resets style to 0 before
     * sending it to the promo bot.
     */
    private void sendPromote() {
        Gson gson = new Gson();
        EosHotNewsBean result = gson.fromJson(mData.Message, EosHotNewsBean.class);
        result.setCreate_time(System.currentTimeMillis() / 1000);
        result.setStyle(0);
        String inputParam = gson.toJson(result);
        // Passes the chat's FromID, OriginalID and Address so the bot can link the comment to this
        // message; the toast reports only success or failure.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, inputParam, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String hash) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendForward() {
        // Opens the forward screen for this chat with code 65.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * Toggles the pin state: the new type is 0 when the chat is 20 and 20 otherwise, so any non-20
     * type becomes 20.
     */
    private void setPin() {
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"),
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        if (success) {
                            // Type changes locally only after the chain call succeeds, so the next
                            // menu shows the matching pin or unpin label.
                            mData.Type = mData.Type == 20 ? 0 : 20;
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Saves the first of the comma-separated image URLs. It assumes eosHotNewsBean and its image
     * URL are set, which the menu ensures by only adding "Save" in that case.
     */
    private void saveImageView() {
        String imgString = eosHotNewsBean.getImage_url();
        if (eosHotNewsBean.getImage_url().contains(",")) {
            String[] imgArray = eosHotNewsBean.getImage_url().split(",");
            imgString = imgArray[0];
        }
        FileUtil.donwloadImg(mActivity, imgString);
    }

    /**
     * Same flow as sendPromote, except the post goes to the favorite bot configured as favBot.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean result = gson.fromJson(mData.Message, EosHotNewsBean.class);
        result.setCreate_time(System.currentTimeMillis() / 1000);
        result.setStyle(0);
        String inputParam = gson.toJson(result);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, inputParam, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String hash) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void bindData(final Chat data) {
        mData = data;
        // The key store name is the md5 of "eos_keys_" plus the app id, and the key is "_user_pvk"
        // plus the current account id.
        PersistStorage mPersistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = mPersistStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Only JSON messages update the image, time and description; other messages leave those
        // views as they were.
        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            // create_time is stored in seconds and is multiplied by 1000 for the millisecond date
            // formatter.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000));
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                // As on click, only the first of several comma-separated image URLs is loaded.
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    String[] imgArray = eosHotNewsBean.getImage_url().split(",");
                    loadImage(imgArray[0]);
                } else {
                    loadImage(eosHotNewsBean.getImage_url());
                }
            }
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }
        }
        // The profile is requested again on every bind. Its reply can arrive after the view has
        // been recycled, which is why the callback checks mData against the bound Chat.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile request finishes off the UI thread, so all view work is
                        // posted back to it. A reply for a Chat this holder no longer shows is
                        // ignored.
                        if (ret == 1 && event != null && mData == data) {
                            mProfile = event;
                            // The name is cleared first so that the emptiness check after the loop
                            // shows whether a contact alias was applied.
                            tvUserName.setText(null);
                            SharedPreferences contactPrefs =
                                    mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                            // contacts_item stores, under the viewer's own account id, a JSON list
                            // of contacts with aliases. A matching contact's alias wins; otherwise
                            // loadUserName decides.
                            String data2 = contactPrefs.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                            if (!TextUtils.isEmpty(data2)) {
                                Gson gson = new Gson();
                                ContactAliasCommon result = gson.fromJson(data2, ContactAliasCommon.class);
                                List<ContactAliasCommon.ResultBean> lists = result.getResult();
                                for (ContactAliasCommon.ResultBean rb : lists) {
                                    if (String.valueOf(mProfile.getAccountId()).equals(rb.getId())) {
                                        if (!TextUtils.isEmpty(rb.getAlias())) {
                                            tvUserName.setText(rb.getAlias());
                                        } else {
                                            loadUserName(event);
                                        }
                                        break;
                                    }
                                }
                                // Covers the case where no contact matched the author, which
                                // leaves the name empty after the loop.
                                if (TextUtils.isEmpty(tvUserName.getText())) {
                                    loadUserName(event);
                                }
                            } else {
                                loadUserName(event);
                            }
                            // Draws the avatar from the account id, a short form of the account
                            // name and a color derived from the id, sized to the icon's layout
                            // width.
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
     * Fills the name from the group member list stored under the chat's tag_Action. A member alias
     * is used when present; otherwise the profile's FirstName is used. It expects tvUserName to be
     * empty on entry, as both callers ensure.
     */
    private void loadUserName(Event event) {
        SharedPreferences mySharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String data1 = mySharedPreferences.getString(mData.tag_Action, "");
        if (!TextUtils.isEmpty(data1)) {
            Gson gson = new Gson();
            GroupChatItem.ResultBean bean = gson.fromJson(data1, GroupChatItem.ResultBean.class);
            for (GroupChatItem.ResultBean.MembersBean b : bean.getMembers()) {
                if (String.valueOf(mData.getAccountId()).equals(b.getAccount())) {
                    if (TextUtils.isEmpty(b.getAlias())) {
                        tvUserName.setText(event.FirstName);
                    } else {
                        tvUserName.setText(b.getAlias());
                    }
                    break;
                }
            }
            // Falls back to FirstName when the author is not among the stored group members.
            if (TextUtils.isEmpty(tvUserName.getText())) {
                tvUserName.setText(event.FirstName);
            }
        } else {
            tvUserName.setText(event.FirstName);
        }
    }

    /**
     * Accepts three forms of image reference and builds a Picasso request for each.
     */
    private void loadImage(String url) {
        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator creator;
        // Remote URLs are signed by TransferMgr before loading, and the signed form is logged.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String body = TransferMgr.signUrl(url);
            CLog.i("ImageUrl", body);
            creator = picasso.load(body);
        } else if (Util.validateNumber(url)) {
            StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(url));
            creator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
        } else {
            // Anything else is treated as a local file path.
            creator = picasso.load(new File(url));
        }
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        };
        // Names ending in "jpg" keep the view's current scale type; all others are set to
        // CENTER_CROP before loading.
        if (url.toLowerCase().endsWith("jpg")) {
            creator.into(imageView, callback);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            creator.into(imageView, callback);
        }
    }

    /**
     * Tile width is ignored by this holder.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
