/*
 * Keeps the bound Like in room, so the click listener, set once in the constructor, opens
 * whichever room the holder shows at the moment of the tap; bindData replaces it on every rebind.
 */
package com.garmeren.module.poker;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A poker room tile: a tap opens the game, which plays or watches by the room's type.
 */
public class RoomPlayerHolder extends BaseViewHolder<Like> {
    public Like room;
    public TextView nameView;
    public TextView messageView;

    public RoomPlayerHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mActivity is inherited from BaseViewHolder, and room is null until bindData has
                // run.
                PokerGameActivity.play(mActivity, room.ID);
            }
        });
    }

    @Override
    public void bindData(Like like) {
        room = like;
        nameView.setText(like.Title);
        messageView.setText(like.Content);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
