/*
 * Binds a Comment entry to a one-line status row by showing its Message text. The entry must be a
 * Comment or the cast throws, and the tile width is ignored.
 */
package com.garmeren.module.multirtc.holder;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemUserJoinStateHolder extends BaseViewHolder {
    private final TextView fontUserState;

    public ItemUserJoinStateHolder(View view) {
        super(view);
        fontUserState = view.findViewById(R.id.font_user_state);
    }

    @Override
    public void bindData(Entry entry) {
        Comment comment = (Comment) entry;
        fontUserState.setText(comment.Message);
    }

    @Override
    public void setTileWidth(int w) {

    }
}
