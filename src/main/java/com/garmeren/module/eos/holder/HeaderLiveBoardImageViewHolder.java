/*
 * Binds a chat message whose body is a JSON image post to a list row, showing the sender's name
 * and avatar, the age of the post, its description and a cover image. The image_url field may hold
 * several comma-separated entries. Only the first is displayed, opened on tap, or saved from the
 * more menu. bindData sets mData, pvk and eosHotNewsBean, which the click handlers read, and
 * starts an asynchronous profile lookup that fills in the name and avatar. loadImage accepts an
 * http(s) URL, a numeric stream-entry id or a local file path.
 */
package com.garmeren.module.eos.holder;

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
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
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
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class HeaderLiveBoardImageViewHolder extends BaseViewHolder<Chat> {
    /**
     * Holds the cover image. Picasso loads into it and its click listener opens the first image.
     */
    public ImageView imageView;
    private final TextView textContentView;
    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    private Chat mData;
    /**
     * Read from PersistStorage on each bind and passed to ChainUtil when a favourite is sent.
     */
    private String pvk;
    private Event mProfile;
    /**
     * Set only when the message parses as JSON; otherwise the value from the earlier bind remains.
     */
    private EosHotNewsBean eosHotNewsBean;

    public HeaderLiveBoardImageViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        textContentView = (TextView) itemView.findViewById(R.id.title_view);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eosHotNewsBean != null) {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        String imageUrl = eosHotNewsBean.getImage_url();
                        // Only the first comma-separated entry is used; for example "a.jpg,b.jpg"
                        // opens "a.jpg". The URL is signed before ContainerActivity receives it.
                        if (eosHotNewsBean.getImage_url().contains(",")) {
                            String[] split = eosHotNewsBean.getImage_url().split(",");
                            imageUrl = split[0];
                        }
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(imageUrl));
                    }
                }
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(mActivity, mData.getAccountId());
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
                if(mData == null) {
                    return;
                }
                List<NameValue> items = NameValue.list();

                // Save, action code 1, appears only when there is an image URL. Otherwise the
                // dialog shows only what NameValue.list() starts with.
                if (eosHotNewsBean != null) {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        items.add(new NameValue(itemView.getContext().getString(R.string.save), 1));
                    }
                }
                // mActivity must be a FragmentActivity, or this cast throws.
                OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int action) {
                        switch (action) {
                            case 1:
                                saveImageView();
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
     * Applies the same first-entry rule as the tap handler, but passes the unsigned URL to
     * FileUtil.
     */
    private void saveImageView() {
        String imageUrl = eosHotNewsBean.getImage_url();
        if (eosHotNewsBean.getImage_url().contains(",")) {
            String[] split = eosHotNewsBean.getImage_url().split(",");
            imageUrl = split[0];
        }
        FileUtil.donwloadImg(mActivity,imageUrl);
    }

    /**
     * Parses the message again into a local object, stamps it with the current time in seconds and
     * style 0, and sends it to favBot together with pvk and the original chat's ids and address.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot,
                json,
                pvk, mData.FromID, mData.OriginalID, mData.Address,new IDCallback() {
                    @Override
                    public void callback(boolean success, String perms, String err) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void bindData(Chat data) {
        mData = data;
        // The value lives in a storage area named by the MD5 of "eos_keys_" plus the app name,
        // under a key suffixed with the account id. An empty string is used when nothing is
        // stored.
        String key = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        pvk = key;
        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            // create_time is in seconds and is scaled to milliseconds here.
            String dateTimeAgo24 = DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000);
            timeContentView.setText(dateTimeAgo24);
            String article = "";
            // With an empty image_url, loadImage is not called and the view keeps whatever picture
            // it last showed.
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    String[] split = eosHotNewsBean.getImage_url().split(",");
                    article = split[0];
                } else {
                    article = eosHotNewsBean.getImage_url();
                }
                loadImage(article);
            }
            // Only the description is shown here; the title is not used by this holder.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }
        }
        // Fills the name and avatar asynchronously, moving to the UI thread before it touches any
        // views.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The views stay unchanged unless ret is 1 and a profile came back.
                        if (ret != 1 || event == null) {
                            return;
                        }
                        mProfile = event;
                        tvUserName.setText(event.FirstName);
                        FaceLoader.load(ivUserIcon.getContext(),
                                event.getAccountId(),
                                Util.getShortName(event.getAccountName(), ""),
                                Util.getBackgroundColor(event.getAccountId()),
                                ivUserIcon.getLayoutParams().width, ivUserIcon);
                    }
                });
            }
        });
    }
    /**
     * Picks the image source by the form of the string, then loads it into imageView.
     */
    private void loadImage(String article) {
        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator requestCreator = null;

        // Remote URLs are signed through TransferMgr before loading, and the signed URL is logged.
        if (article.startsWith("http://") || article.startsWith("https://")) {
            String url = TransferMgr.signUrl(article);
            CLog.i("ImageUrl", url);
            requestCreator = picasso.load(url);
        } else if (Util.validateNumber(article)) {
            // a numeric value is the id of a locally stored stream entry
            long id = Long.parseLong(article);
            // An id with no stored entry falls back to the photolib_white placeholder instead of
            // failing.
            StreamEntry load = StreamEntry.load(StreamEntry.class, id);
            requestCreator = load == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(load.path));
        } else {
            // Any other value is treated as a local file path.
            requestCreator = picasso.load(new File(article));
        }

        // Both callbacks are empty, so a load failure leaves the view without any notice.
        com.squareup.picasso.Callback picassoCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        };

        // The ending is compared in lower case, so "x.JPG" matches. A jpg keeps the view's current
        // scale type, which may still be CENTER_CROP from an earlier non-jpg bind.
        if (article.toLowerCase().endsWith("jpg")) {
            requestCreator.into(imageView, picassoCallback);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            requestCreator.into(imageView, picassoCallback);
        }
    }

    /**
     * Ignores the tile width; nothing in this holder reads it.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

}
