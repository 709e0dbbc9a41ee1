/*
 * Shows a broadcast chat as a cover image and a title. Tapping either one opens the broadcast
 * through ActivityHelper.goItem, which is why the separate go button is hidden.
 */
package com.garmeren.android.view.room;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Chat tile for a live broadcast: its cover and title; a tap opens the broadcast.
 */
public class BroadcastChatViewHolder extends BaseChatViewHolder {
    public ImageView coverView;
    public TextView titleView;

    public BroadcastChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);
        coverView = (ImageView) tile.findViewById(R.id.chat_image_view);
        titleView = (TextView) tile.findViewById(R.id.chat_title_view);
        // Hidden because a tap on the tile already does what the go button would.
        goItemBtn.setVisibility(View.GONE);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        titleView.setText(chat.Title);
        // Only URLs starting with "http" are signed and loaded. Any other value clears the cover,
        // so a recycled tile does not keep the previous chat's image.
        if (!TextUtils.isEmpty(chat.FileUrl) && chat.FileUrl.startsWith("http")) {
            Picasso.with(coverView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(coverView);
        } else {
            coverView.setImageDrawable(null);
        }
    }

    @Override
    protected void configClick() {
        // Only the cover and the title react to taps and long presses, both through the base
        // class's select-mode handling.
        coverView.setOnClickListener(itemClickListener);
        titleView.setOnClickListener(itemClickListener);
        coverView.setOnLongClickListener(this);
        titleView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        ActivityHelper.goItem(mActivity, null, chat);
    }

    @Override
    protected List<NameValue> getExtraAction() {
        // The long-press options are whatever NameValue.list() returns; when that list is empty,
        // onLongClick shows no dialog.
        return NameValue.list();
    }
}
