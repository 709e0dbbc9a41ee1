/*
 * Inflates one monster card and fills it from a Chat. The card view carries this holder as its tag
 * so the pager adapter can find the holder again, and bindData sets the title, a localized like
 * count and a square, center-cropped image fetched through a signed URL.
 */
package com.garmeren.module.monster.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class MonsterViewHolder extends CardDeforeHolder {
    private CardView cardView;
    private RoundedImageView imageview;
    Activity context;
    private FontTextView tvName;
    private FontTextView tvLikes;

    /**
     * channelId and chat are accepted but not used here; the data arrives later through bindData.
     */
    public MonsterViewHolder(Activity activity, ViewGroup parent, Long channelId, Chat chat) {
        context = activity;
        View mView = LayoutInflater.from(activity).inflate(R.layout.item_monster_page, parent, false);
        cardView = (CardView) mView.findViewById(R.id.fund_card_view);
        cardView.setTag(this);
        imageview = (RoundedImageView) mView.findViewById(R.id.monster_avator);
        tvName = (FontTextView) mView.findViewById(R.id.tv_title);
        tvLikes = (FontTextView) mView.findViewById(R.id.tv_likes);
    }

    @Override
    public void bindData(Chat chat) {
        tvName.setText(chat.Title);
        tvLikes.setText(context.getString(R.string.like) + "：" + chat.m_Like);
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            // The width is used for both sides, so a 120-pixel-wide image view gets a 120 by 120
            // crop; no image request is made when FileUrl is empty.
            Picasso.with(context).load(TransferMgr.signUrl(chat.FileUrl)).resize(imageview.getLayoutParams().width, imageview.getLayoutParams().width).centerCrop().into(imageview);
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }

}
