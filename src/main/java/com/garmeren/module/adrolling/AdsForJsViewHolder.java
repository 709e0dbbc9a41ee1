/*
 * Binds a Chat into an ad item view showing its title, its "phone" extra, its PageUrl, its "addr"
 * extra and an avatar image. Tapping the item serializes the last bound chat to JSON and opens
 * AdsForJsItemActivity with it. The banner starts loading ads once, when the holder is built, not
 * on each bind.
 */
package com.garmeren.module.adrolling;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class AdsForJsViewHolder extends BaseViewHolder<Chat> {

    public TextView adsName;
    public TextView adsPhone;
    public TextView adsAddress;
    public RoundedImageView adsUser;
    public TextView text_loaction;
    public TextView text_t;
    public ImageView weather;
    /**
     * Replaced on every bindData call; the click listener reads it at tap time, so a tap opens
     * whichever chat was bound last.
     */
    private Chat mchat;
    public AdsBanner adsBanner;


    public AdsForJsViewHolder(View view) {
        super(view);

        adsName = view.findViewById(R.id.ads_name);
        adsPhone = view.findViewById(R.id.ads_phone);
        adsAddress = view.findViewById(R.id.ads_address);
        adsUser = view.findViewById(R.id.image_user_icon);
        text_loaction = view.findViewById(R.id.text_loaction);
        text_t = view.findViewById(R.id.text_t);
        weather = view.findViewById(R.id.img_weather);
        adsBanner = view.findViewById(R.id.ads_banner);
        // Called once per holder; rebinding to another chat does not reload the banner.
        adsBanner.loadAds();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String json = new Gson().toJson(mchat);
                AdsForJsItemActivity.go(mActivity,json);
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(Chat chat) {
        // Each field is set from the chat, and cleared when the chat has no value for it, so a
        // recycled holder does not show the previous item's text.
        mchat = chat;

        if (!TextUtils.isEmpty(chat.Title)) {
            adsName.setText(chat.Title);
        } else {
            adsName.setText("");
        }

        if (chat.hasExtraInfo("phone") && !TextUtils.isEmpty(chat.getExtraInfo("phone"))) {
            adsPhone.setText(chat.getExtraInfo("phone"));
        } else {
            adsPhone.setText("");
        }

        if (!TextUtils.isEmpty(chat.PageUrl)) {
            // PageUrl is shown in the field named for the address, while the "addr" extra goes to
            // the location field below.
            adsAddress.setText(chat.PageUrl);
        } else {
            adsAddress.setText("");
        }

        if (chat.hasExtraInfo("addr") && !TextUtils.isEmpty(chat.getExtraInfo("addr"))) {
            text_loaction.setText(chat.getExtraInfo("addr"));
        } else {
            text_loaction.setText("");
        }

        // Only size[0] is used, and only by the FaceLoader path, which draws the fallback avatar
        // at that size.
        int size[] = Util.resize(SystemUtil.getScreenWidth(mActivity), adsUser.getLayoutParams().height);
        // With a non-empty FileUrl, the URL is signed and loaded by Picasso. A successful load
        // plays a scale animation, and a failed one shows the default ads image.
        if(chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String personalUrl = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(adsUser.getContext()).load(personalUrl).into(adsUser,new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    ImageScaleAnimation imageScaleAnimation = new ImageScaleAnimation(adsUser);
                    imageScaleAnimation.start();

                }

                @Override
                public void onError() {
                    adsUser.setImageResource(R.mipmap.user_ads_defult);
                }
            });

        } else {
            // Without a file URL, the avatar is drawn from initials built from the first and last
            // names, on a background color derived from AccountID, so the same account always gets
            // the same color.
            String shortName = Util.getShortName(chat.m_FirstName, chat.m_LastName);
            FaceLoader.load(mActivity, chat.AccountID, shortName, Util.getBackgroundColor(chat.AccountID), size[0], adsUser);
        }
    }
}
