/*
 * Reuses the ChatFullHolder row as the header of a broadcast screen. The constructor hides its
 * separator and more view, then applies the given tile width, and bindData passes straight through
 * to the parent.
 */
package com.garmeren.android.view.item;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.ChatFullHolder;

/**
* define the head for broadcastactivity
* depend on chatfullholder
 */
public class ItemBroadcastHeadViewHolder extends ChatFullHolder {
    public ItemBroadcastHeadViewHolder(final View itemView, int tileWidth) {
        super(itemView);

        itemView.findViewById(R.id.separator).setVisibility(View.GONE);
        itemView.findViewById(R.id.more_view).setVisibility(View.GONE);

        setTileWidth(tileWidth);
    }

    @Override
    public void bindData(Chat item) {
        super.bindData(item);
    }
}
