/*
 * Binds a chat into a card tile, drawing either a composed zodiac image with a gene-derived
 * background or a remote cover image, and fills the info and points text. The `activite` flag dims
 * zodiac cards. The `width` set by `setTileWidth` sizes the image at a 5:8 ratio. In select mode a
 * tap posts the chat on the event bus and closes the activity; otherwise single and double clicks
 * open the chat or the chat list.
 */
package com.garmeren.module.elridex;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatCobeHolder extends BaseViewHolder<Chat> {
    public TextView genView;
    public TextView infoView;
    public ImageView themeView;
    public Chat chat;
    private Long fishId = 0L;
    private int width;

    public ChatCobeHolder(View v) {
        super(v);
        this.genView = (TextView) v.findViewById(R.id.gen_text_view);
        this.infoView = (TextView) v.findViewById(R.id.info_view);
        themeView = (ImageView) v.findViewById(R.id.zodiac_image_view);
    }

    @Override
    public void bindData(Chat chat) {
        // Binds with `activite` true, so the card is never dimmed on this path.
        bindData(chat, true);
    }

    public void setActivite(boolean activite){
    }
    /**
     * When activite is false, zodiac cards are dimmed to 40% opacity; every other bind restores
     * full opacity, so a recycled view does not keep it.
     */
    public void bindData(Chat chat, boolean activite) {
        this.chat = chat;
        itemView.setAlpha(1f);
        // The zodiac branch is taken when the chat's Type is 81, or when the channel's
        // "sourceType" transfer info is the string "81" whatever the Type.
        if (this.chat.Type == 81 || "81".equals(channel.getTransferInfo("sourceType"))) {

            // The third argument is true only when the chat's Radius is 0; both gene extras are
            // passed as stored and may be null.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, this.chat.SubType, this.chat.Radius == 0, this.chat.getExtraInfo("gene"), this.chat.getExtraInfo("xgene"), false);
            this.themeView.setImageBitmap(bitmap);

            // Titles of entries created within the last week get a ribbon marker
            this.genView.setText(this.chat.Title + (System.currentTimeMillis() - this.chat.CreateTime < Constant.TIME_ONE_DAY * 7 ? "\uD83C\uDF80" : ""));
            // Type 11 can only reach this branch through the channel "sourceType" check. It then
            // shows ReferenceID instead of ID after the title.
            if(this.chat.Type == 11){
                this.genView.append(" " + this.chat.ReferenceID);
            }else{
                this.genView.append(" " + this.chat.ID);
            }
            String gene = this.chat.getExtraInfo("gene");
            // The fourth character of the "gene" extra is read as one hex digit (0-15) to pick the
            // background; a gene shorter than four characters or a non-hex character throws. A
            // chat without a gene keeps the background.
            if (gene != null) {
                int geneType = Integer.valueOf(gene.charAt(3)+"", 16);
                CardView card = (CardView)itemView;
                card.setCardBackgroundColor(ImageUtil.getZodiacBgColor(this.chat.SubType, geneType));
            }
            if(!activite)
                itemView.setAlpha(0.4f);
        } else {
            if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
                // The first two entries of the returned array are used as the resize width and
                // height for Picasso.
                int[] item = Util.resize(300, 300);
                // The URL is passed through `TransferMgr.signUrl` before loading, then resized and
                // centre-cropped into themeView. The scale animation runs only after a successful
                // load.
                Picasso.with(this.themeView.getContext()).load(TransferMgr.signUrl(this.chat.FileUrl)).resize(item[0],
                        item[1]).centerCrop().into(this.themeView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(themeView).start();
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                // An opaque white drawable replaces whatever image a recycled view last showed
                // when the chat has no file URL.
                themeView.setImageDrawable(new ColorDrawable(0xFFFFFFFF));
            }
        }
        // This runs for both branches. genView's text is set again below to the localized
        // star-point label followed by the chat's Points.
        this.infoView.setText(chat.Title);
        this.infoView.append("\t#" + chat.ID);
        this.genView.setText(mActivity.getString(R.string.the_star_point) + " " + chat.Points);


        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener reads the holder's chat field at click time, so it posts the
                    // most recently bound chat.
                    EventBus.getBus().post(new SelectItemEvent(ChatCobeHolder.this.chat));
                    mActivity.finish();
                }
            });
        }
        else {
            // Outside select mode, taps go through the base holder's multi-click handling instead
            // of a plain listener.
            setOnMultiClick(itemView);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void setTileWidth(int width) {
        // The tile width is reduced by 50 dp converted through `Util.dip2px`. For example, with a
        // tile width of 1000 and a conversion result of 100, width becomes 900 and the image
        // height 900 * 8 / 5 = 1440, using integer division.
        this.width = width - Util.dip2px(mActivity, 50);
        this.themeView.getLayoutParams().height = this.width * 8 / 5;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
