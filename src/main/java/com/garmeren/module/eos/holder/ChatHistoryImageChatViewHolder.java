/*
 * Shows one chat message whose body is a JSON news item in a list row, with its image, description
 * and time plus the sender's name and avatar. bindData stores the message, parses its JSON into a
 * bean and starts a profile lookup; that lookup fills in the name and avatar later, on the UI
 * thread. The click listeners set up in the constructor read the fields at click time, so they act
 * on whatever message the row was last bound to. Pin, promote and favorite go through ChainUtil
 * with the pvk value read during binding, and each shows a success or failure toast.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class ChatHistoryImageChatViewHolder extends BaseViewHolder<Chat> {

    public ImageView imageView;
    private final TextView textContentView;
    private final FontTextView timeContentView;
    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final TextView tvUserName;
    /**
     * Parsed from the message JSON in bindData. The image click, the save option and saveImageView
     * read it.
     */
    private EosHotNewsBean eosHotNewsBean;
    private Chat mData;
    /**
     * Null until the asynchronous profile lookup in bindData delivers a non-null Event. The avatar
     * and comment clicks do nothing while it is null.
     */
    private Event mProfile;
    /**
     * Re-read from persistent storage on every bind and passed unchanged to each ChainUtil call.
     */
    private String pvk;

    /**
     * Views are looked up once here. The listeners keep no copy of the data; they read mData,
     * mProfile and eosHotNewsBean when clicked.
     */
    public ChatHistoryImageChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        imageView = itemView.findViewById(R.id.cover_image_view);
        textContentView = itemView.findViewById(R.id.title_view);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        RelativeLayout rlMenu = itemView.findViewById(R.id.rl_menu_view);
        // The menu container is always hidden for this row type.
        rlMenu.setVisibility(View.GONE);
        ImageView iv_comment_view = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ImageView iv_user_forward = (ImageView) itemView.findViewById(R.id.iv_user_forward);
        iv_user_forward.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Forwarding needs a non-empty profileGroupChatId in
                                                   // the app configuration; otherwise the click is
                                                   // ignored.
                                                   if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                                                       sendForward();
                                                   }
                                               }
                                           }
        );
        iv_comment_view.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // mProfile is set only after the profile callback,
                                                   // so this click does nothing until the sender's
                                                   // profile has loaded.
                                                   if (mData != null&&mActivity!=null&&mProfile!=null) {
                                                       EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
                                                   }
                                               }
                                           }
        );
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean!=null){
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())){
                        String url=eosHotNewsBean.getImage_url();
                        // For a comma-separated list only the first entry is opened, e.g.
                        // "a.jpg,b.jpg" gives "a.jpg". The entry is signed before being passed on.
                        url = eosHotNewsBean.getImage_url().contains(",") ? eosHotNewsBean.getImage_url().split(",")[0] : eosHotNewsBean.getImage_url();
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(url));
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null) {
                    //如果是群主，可以点击成员头像查看用户资料
                    SharedPreferences room_item = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    // Group details are cached as JSON in the "room_item" preferences, keyed by
                    // the message's tag_Action. An empty string means nothing is cached.
                    String join_str = room_item.getString(mData.tag_Action, "");
                    if (!TextUtils.isEmpty(join_str)) {
                        Gson gson = new Gson();
                        GroupChatItem.ResultBean groupChatItem = gson.fromJson(join_str, GroupChatItem.ResultBean.class);
                        // In a group of type 2, only the group owner can open anyone's profile,
                        // and other members can open only their own. Any other group type opens
                        // the profile for everyone.
                        if (groupChatItem.getType() == 2) {
                            if (groupChatItem.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                            }
                        } else {
                            ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                        }
                    } else {
                        // With no cached group, the profile opens only when the sender is the
                        // current account.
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
                if (mData != null) {
                    SharedPreferences room_item = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                    String join_str = room_item.getString(mData.tag_Action, "");
                    List<NameValue> options = NameValue.list();
                    // "Save" (key 2) is offered only when the bound bean has an image URL.
                    if (eosHotNewsBean != null&&!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        options.add(new NameValue(itemView.getContext().getString(R.string.save), 2));
                    }
                    // The sender of the message gets pin or unpin (key 6). Type 20 is the pinned
                    // state, so a message with Type 20 shows "unpin".
                    if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                        if (mData.Type == 20) {
                            options.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                        } else {
                            options.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                        }
                    } else {
                        if (!TextUtils.isEmpty(join_str)) {
                            Gson gson = new Gson();
                            GroupChatItem.ResultBean groupChatItem = gson.fromJson(join_str, GroupChatItem.ResultBean.class);
                            // For a message sent by someone else, pin or unpin is offered only
                            // when the cached group's owner equals the current account id.
                            if (groupChatItem.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                if (mData.Type == 20) {
                                    options.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                                } else {
                                    options.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                                }
                            }
                        }
                    }
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int key) {
                            // Keys match the NameValue values added above; a key with no case does
                            // nothing.
                            switch (key) {
                                case 4:
                                    sendPromote();
                                    break;
                                case 3:
                                    sendForward();
                                    break;
                                case 1:
                                    if (onItemClickListener != null) {
                                        onItemClickListener.onItemDelect(mData);
                                    }
                                    break;
                                case 6://Pin
                                    setPin();
                                    break;
                                case 2:
                                    saveImageView();
                                    break;
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * 推荐别人看
     */
    private void sendPromote() {
        // The message is parsed again into a local bean, so the bound eosHotNewsBean field is left
        // unchanged.
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // The creation time is reset to the current time in seconds; e.g. 1,500,000 ms becomes
        // 1500.
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        //推荐给自己粉丝的人
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, json, pvk, mData.FromID,mData.OriginalID,mData.Address,new IDCallback() {
            @Override
            public void callback(boolean success, String id, String error) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 转发
     */
    private void sendForward() {
        // Opens the forward screen for the bound message.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * 顶置
     */
    private void setPin() {
        // Sends the opposite pin state, which toggles between 20 and 0: Type 20 sends 0, and any
        // other Type sends 20. The new state comes from mData.Type at call time.
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    // The local Type is flipped only after the chain update succeeds, so a failed
                    // call leaves the row's state as it was.
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveImageView() {
        // As with the image click, only the first comma-separated URL is downloaded. Unlike the
        // click, it is not signed first.
        String url=eosHotNewsBean.getImage_url();
        url = eosHotNewsBean.getImage_url().contains(",") ? eosHotNewsBean.getImage_url().split(",")[0] : eosHotNewsBean.getImage_url();
        FileUtil.donwloadImg(mActivity,url);
    }

    /**
     * 收藏
     */
    private void sendFavorite() {
        // Builds the same restamped JSON as sendPromote, but sends it to favBot instead of
        // promoBotId.
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        //收藏
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, json, pvk, mData.FromID,mData.OriginalID,mData.Address,new IDCallback() {
            @Override
            public void callback(boolean success, String id, String error) {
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
        // mData is replaced before the async profile request starts; the callback compares against
        // it to detect that the row was rebound.
        mData = data;
        // The storage name is the md5 of "eos_keys_" plus APP, and the key is "_user_pvk" plus the
        // account id. If nothing is stored, pvk is "".
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Text, image and time are set only when the message is JSON. Otherwise these views keep
        // what they showed before.
        if (ChainUtil.isJson(data.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);
            // create_time is in seconds and is scaled to milliseconds, e.g. 60 becomes 60000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    // Only the first image of a comma-separated list is shown.
                    loadImage(eosHotNewsBean.getImage_url().split(",")[0]);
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
        // The callback may run off the main thread, which is why the view updates are posted with
        // runOnUiThread.
        UserProxy.getInstance().getProfile(this.mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile is applied only while ret is 1 and the row still shows this
                        // message.
                        if (ret == 1 && mData == data) {
                            if (event != null) {
                                mProfile = event;
                                SharedPreferences room_item = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);

                                String join_str = room_item.getString(mData.tag_Action, "");
                                if (!TextUtils.isEmpty(join_str)) {
                                    Gson gson = new Gson();
                                    GroupChatItem.ResultBean groupChatItem = gson.fromJson(join_str, GroupChatItem.ResultBean.class);
                                    // The alias of the matching member is shown when it is set,
                                    // and the profile's FirstName otherwise. If no member's
                                    // account matches, the name view is left unchanged.
                                    for (GroupChatItem.ResultBean.MembersBean member : groupChatItem.getMembers()) {
                                        if (String.valueOf(mData.getAccountId()).equals(member.getAccount())) {
                                            if (TextUtils.isEmpty(member.getAlias())) {
                                                tvUserName.setText(event.FirstName);
                                            } else {
                                                tvUserName.setText(member.getAlias());
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    tvUserName.setText(event.FirstName);
                                }
                                // The avatar is drawn at the icon view's layout width. Its
                                // initials come from the account name and its background colour
                                // from the account id.
                                FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(),
                                        Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId().longValue()),
                                        ivUserIcon.getLayoutParams().width, ivUserIcon);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * A fileId can be one of three things. An http or https URL is signed and loaded remotely. An
     * all-numeric id is looked up as a StreamEntry and loads that entry's local path, or a
     * placeholder if no entry exists. Anything else is treated as a local file path.
     */
    private void loadImage(String fileId) {
        final Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator requestCreator;
        if (fileId.startsWith("http://") || fileId.startsWith("https://")) {
            String url = TransferMgr.signUrl(fileId);
            CLog.i("ImageUrl", url);
            requestCreator = picasso.load(url);
        } else {
            if (Util.validateNumber(fileId)) {
                StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(fileId));
                requestCreator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
            } else {
                requestCreator = picasso.load(new File(fileId));
            }
        }
        com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        };
        // CENTER_CROP is applied to every id not ending in "jpg", compared case-insensitively. For
        // an id like "photo.JPG" the view keeps its current scale type.
        if (!fileId.toLowerCase().endsWith("jpg")) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            requestCreator.into(imageView, callback);
        } else {
            requestCreator.into(imageView, callback);
        }
    }

    /**
     * Tile width does not affect this row.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }


}
