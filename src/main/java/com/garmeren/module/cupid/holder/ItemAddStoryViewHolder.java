/*
 * Holder for the add-story tile. Tapping its add icon opens StoryActivity with the following id of
 * the last bound Chat.
 */
package com.garmeren.module.cupid.holder;

import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Add story holder
 */
public class ItemAddStoryViewHolder extends BaseViewHolder<Chat> {
    private Chat mItem;
    private final ImageView ivAdd;

    public ItemAddStoryViewHolder(View itemView) {
        super(itemView);
        ivAdd = (ImageView) itemView.findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mItem is read when the tap happens, so a tap before bindData throws.
                StoryActivity.go(mActivity, mItem.getFollowingId());
            }
        });
    }

    @Override
    public void bindData(final Chat item) {
        mItem = item;
    }

    /**
     * The tile width is ignored, and the layout keeps its own size.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
