/*
 * Fills one shop tile from a Chat: cover image, title and point price, with the price icon chosen
 * by the Event given at construction. Tapping the tile opens the shop screen for the bound chat's
 * ID. The base holder's double-click and single-click hooks are routed to forChatList and forChat.
 */
package com.garmeren.module.linglongcat.holder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class CatShopHolder extends BaseViewHolder<Chat> {
    private View mContentView;
    private Event mEvent;
    private RoundedImageView themView, fishCoin;
    private FontTextView titleView, pointView;
    private Chat chat;

    public CatShopHolder(View contentView, Event event) {
        super(contentView);
        this.mContentView = contentView;
        this.mEvent = event;
        themView = (RoundedImageView) mContentView.findViewById(R.id.theme_view);
        fishCoin = (RoundedImageView) mContentView.findViewById(R.id.fish_view);
        titleView = (FontTextView) mContentView.findViewById(R.id.title);
        pointView = (FontTextView) mContentView.findViewById(R.id.point_view);
    }

    @Override
    public void setTileWidth(int itemWidth) {

    }

    @Override
    public void bindData(Chat item) {
        if (item != null) {
            this.chat = item;
            // Without a FileUrl, the image view is left as it was.
            if (item.FileUrl != null) {
                Picasso.with(mActivity).load(item.FileUrl).into(themView);
            }
            titleView.setText(item.Title);
            // Concatenating with an empty string hands setText text; TextView.setText(int) would
            // instead look the number up as a string resource id.
            pointView.setText("" + item.Points);
            if (mEvent != null) {
                // The icon changes only when the event has a priceIcon entry. An empty value falls
                // back to icon_points, so the asset loaded is icon_points.png.
                if (mEvent.hasTransferInfo("priceIcon")) {
                    String priceIcon = mEvent.getTransferInfo("priceIcon");
                    if(TextUtils.isEmpty(priceIcon)){
                        priceIcon = "icon_points";
                    }
                    Bitmap  bitmap = ImageUtil.loadAssetsImage(mActivity, priceIcon + ".png");
                    // If the asset cannot be loaded, the result is null and the tile keeps its
                    // current icon.
                    if (bitmap != null) {
                        fishCoin.setImageBitmap(bitmap);
                    }
                }
            }
        }

        // The listener reads the chat field at tap time, so it uses the ID of the most recently
        // bound item.
        mContentView.setOnClickListener((View v) -> ContainerImmerseActivity.goCobeShop(mActivity, chat.ID));
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }
}
