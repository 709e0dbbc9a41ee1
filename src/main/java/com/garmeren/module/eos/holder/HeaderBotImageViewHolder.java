/*
 * Binds a chat entry whose Message holds a JSON news item to a card showing the poster's name and
 * avatar, a title, a relative time, a description and a cover image. bindData parses the JSON into
 * eosHotNewsBean, fills the views, reads the stored private key into pvk and starts an
 * asynchronous profile fetch for the header. The click listeners set up in the constructor read
 * the mData, eosHotNewsBean and pvk fields left by the last bindData, so they act on whatever
 * entry is currently bound. The like and forward buttons re-serialize the message and pass it,
 * with pvk, to ChainUtil calls that report back through a toast.
 */
package com.garmeren.module.eos.holder;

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
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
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
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class HeaderBotImageViewHolder extends BaseViewHolder<Chat> {
    public ImageView imageView;
    private Chat mData;
    private final TextView tvUserName;
    private Event mProfile;
    private final ImageView userIcon;
    private final TextView titleView;
    private final FontTextView timeContentView;
    private final ImageView ivUserLike;
    private final TextView textContentView;
    private final ImageView ivForwardView;
    /**
     * Private key string for the current account, loaded from PersistStorage in bindData and
     * re-read on a forward tap when empty; an empty string means nothing is stored.
     */
    private String pvk;
    /**
     * Parsed form of mData.Message from the last bindData whose message was JSON; the cover-image
     * click reads its image_url.
     */
    private EosHotNewsBean eosHotNewsBean;

    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;

    public HeaderBotImageViewHolder(View itemView) {
        super(itemView);
        this.imageView = itemView.findViewById(R.id.cover_image_view);
        this.tvUserName = itemView.findViewById(R.id.from_text_view);
        this.userIcon = itemView.findViewById(R.id.user_icon);
        this.titleView = itemView.findViewById(R.id.title_view);
        this.timeContentView = itemView.findViewById(R.id.time_view);
        this.ivUserLike = itemView.findViewById(R.id.iv_user_like);
        this.textContentView = itemView.findViewById(R.id.message_view);
        this.ivForwardView = itemView.findViewById(R.id.iv_forward_view);
        // The overflow menu is hidden on this card, so no option list is offered here.
        itemView.findViewById(R.id.iv_more).setVisibility(View.GONE);
        ImageView shareItem = itemView.findViewById(R.id.share_item);
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData == null) {
                    return;
                }
                // Sharing goes ahead only when a group chat id is configured; with an empty id the
                // tap does nothing.
                String groupId = AppConfiguration.get().profileGroupChatId;
                if (TextUtils.isEmpty(groupId)) {
                    return;
                }
                ContainerActivity.goForward(mActivity, mData, 65);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                    return;
                }
                String imgUrl = eosHotNewsBean.getImage_url();
                // image_url may hold several comma-separated entries and only the first is opened,
                // e.g. "a.jpg,b.jpg" opens "a.jpg", the same image bindData loads into the view.
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    imgUrl = eosHotNewsBean.getImage_url().split(",")[0];
                }
                // The URL is signed through TransferMgr before it is passed on, as in the remote
                // branch of loadImage.
                ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(imgUrl));
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting needs a bound entry and a configured bot id; sendFavorite then uses
                // pvk as it was read at the last bindData.
                if (mData == null || TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    return;
                }
                sendFavorite();
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }

            }
        });

        // The forward row is shown or hidden once, when the holder is created, depending on
        // whether a contract id is configured; later binds do not revisit this.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }


        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key may have been stored after this entry was bound, so an empty pvk is read
                // again from the same storage and key that bindData uses.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage mainStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = mainStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }

                // Forwarding requires a key, a bound entry, a JSON message and a contract id; if
                // any is missing the tap is ignored without feedback.
                if (TextUtils.isEmpty(pvk) ||
                        mData == null || !ChainUtil.isJson(mData.Message) ||
                        TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                    return;
                }
                Gson gson = new Gson();
                // The message is parsed again into a local bean, so stamping the time below does
                // not touch the eosHotNewsBean field shown on the card.
                EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
                // The forwarded copy is stamped with the current time in milliseconds.
                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                String messageJson = gson.toJson(eosHotNewsBean);
                // The outcome only produces a short toast; no field of the holder changes.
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


    }


    @Override
    public void bindData(Chat data) {
        // mData is stored first because every click listener reads it.
        this.mData = data;

        // The key lives in a storage named by the MD5 of "eos_keys_" plus the app id, under
        // "_user_pvk" plus the account id, with an empty string returned when nothing is stored.
        PersistStorage mainStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = mainStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        // Title, time, description and image are filled only when Message parses as JSON.
        if (ChainUtil.isJson(data.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);

            // create_time is taken as seconds and scaled to milliseconds for DateUtil, e.g. 1500
            // becomes 1500000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }
            // With no image URL loadImage is not called; with a list, only the first
            // comma-separated entry is loaded.
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                if (eosHotNewsBean.getImage_url().contains(",")) {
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


        // The profile request is asynchronous, and its callback hops to the UI thread because it
        // updates views.
        if (data.getAccountId() != null) {
            UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The header changes only when ret equals 1 and an event arrived; on
                            // any other result the name and avatar stay as they were.
                            if (ret == 1 && event != null) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                // FaceLoader gets the icon's layout width along with a short name
                                // and a background colour both derived from the profile's account.
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // Entries without an account id clear the name and avatar so a reused view shows no
            // earlier poster.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    /**
     * Builds a favorite record from the bound message and submits it through
     * ChainUtil.sendBotChatComment with the configured bot id, account id and favBot value, the
     * stored key, and the entry's FromID, OriginalID and Address; mData.Message must parse into
     * EosHotNewsBean, while the caller only checks that mData is non-null.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Time is stamped in seconds, the unit bindData scales by 1000, and style is reset to 0 on
        // the copy.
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

    private void loadImage(String imageFilePath) {
        RequestCreator request = null;
        Picasso p = Picasso.with(imageView.getContext());
        if (!imageFilePath.startsWith("http://") && !imageFilePath.startsWith("https://")) {
            if (Util.validateNumber(imageFilePath)) {
                StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(imageFilePath));
                request = streamEntry == null ? p.load(R.mipmap.photolib_white) : p.load(new File(streamEntry.path));
            } else {
                request = p.load(new File(imageFilePath));
            }
        } else {
            String signedUrl = TransferMgr.signUrl(imageFilePath);
            CLog.i("ImageUrl", signedUrl);
            request = p.load(signedUrl);
        }
        com.squareup.picasso.Callback picassoCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        };
        // Paths ending in "jpg", in any case, keep the view's current scale type, while all others
        // switch to CENTER_CROP first; both branches load with a callback that does nothing.
        if (imageFilePath.toLowerCase().endsWith("jpg")) {
            request.into(imageView, picassoCallback);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            request.into(imageView, picassoCallback);
        }
    }

    /**
     * Tile width has no effect on this holder.
     */
    @Override
    public void setTileWidth(int width) {

    }

}
