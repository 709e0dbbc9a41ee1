/*
 * Binds a Chat to a news tile showing a cover image, author name, relative time and title. The
 * cover is loaded through Picasso from a signed URL, resized and center cropped, plays
 * ImageScaleAnimation on success and shows the shadow image on failure or when there is no URL.
 * setTileWidth stores the width used to size the cover request and shrinks the mask, cover and row
 * to a third of it. In select mode a tap posts SelectItemEvent and finishes the activity;
 * otherwise setOnMultiClick is registered, and the click overrides call forChat or forChatList.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class NewsFileHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatPeriscopeHolder";

    public View maskView;
    public TextView nameView;
    public TextView timeView;
    public TextView titleView;
    public ImageView coverView;
    public ImageView moreView;
    public Chat chat;
    public Event event;

    /**
     * Zero until setTileWidth is called; bindData then falls back to the cover view's layout-param
     * size.
     */
    private int tileWidth;

    public NewsFileHolder(View itemView) {
        super(itemView);

        maskView = itemView.findViewById(R.id.mask_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        moreView = (ImageView) itemView.findViewById(R.id.more_view);
    }

    @Override
    public void bindData(final Chat chat) {
        this.chat = chat;

        Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);

        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            // A positive tile width requests a square of that width, e.g. 300 gives
            // Util.resize(300, 300); otherwise the cover's layout-param width and height are used.
            int width = tileWidth > 0 ? tileWidth : coverView.getLayoutParams().width;
            int height = tileWidth > 0 ? tileWidth : coverView.getLayoutParams().height;
            int[] result = Util.resize(width, height);
            Picasso.with(coverView.getContext())
                    .load(url)
                    .resize(result[0], result[1])
                    .centerCrop()
                    .into(coverView, new Callback() {
                        @Override
                        public void onSuccess() {
                            new ImageScaleAnimation(coverView).start();
                        }

                        @Override
                        public void onError() {
                            coverView.setImageResource(R.mipmap.shadow);
                        }
                    });
        } else {
            // Cancels any pending load so a late cover from an earlier binding of this recycled
            // view cannot replace the shadow image.
            Picasso.with(coverView.getContext()).cancelRequest(coverView);
            coverView.setImageResource(R.mipmap.shadow);
        }

        nameView.setText(this.chat.getAccountName());
        // Shown as "(" + relative time + the localized ago string + ")", based on ModifyTime.
        timeView.setText("("
                + DateUtil.getDateTimeAgo(timeView.getContext(),
                this.chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");

        titleView.setText(this.chat.Title);
        // In select mode the tapped chat is handed back through the EventBus and the activity
        // closes.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(NewsFileHolder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        // findViewById returns null when the layout has no more_view, so the button is optional.
        if (moreView != null) {
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemActivity.goActivity(moreView.getContext(),
                            NewsFileHolder.this.channel.ID, NewsFileHolder.this.chat.ID);
                }
            });
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        // Each size is a third of the tile width, e.g. 900 gives 300 for the mask, cover and row
        // height; the stored full width is reused by bindData for the image request.
        this.tileWidth = tileWidth;
        maskView.getLayoutParams().width = this.tileWidth / 3;
        maskView.getLayoutParams().height = this.tileWidth / 3;
        coverView.getLayoutParams().width = this.tileWidth / 3;
        coverView.getLayoutParams().height = this.tileWidth / 3;
        itemView.getLayoutParams().height = this.tileWidth / 3;
    }

    @Override
    public void onSingleClicked() {
        // Opens the bound chat via the inherited forChat.
        forChat(this.chat);
    }

    @Override
    public void onDoubleClicked() {
        // Opens the chat list via the inherited forChatList.
        forChatList();
    }
}
