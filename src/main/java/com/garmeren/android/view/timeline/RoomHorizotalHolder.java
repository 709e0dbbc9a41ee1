/*
 * Shows a Like as a tile with a name, a relative update time and an avatar, and outlines the tile
 * when it is selected. Clicking posts a SetListDataEvent carrying the room to the shared EventBus.
 * The click itself does not change selection; switchSelectStyle reads it from room.state on each
 * bind.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;

public class RoomHorizotalHolder extends BaseViewHolder<Like> {
    public Like room;
    public ImageView iconView;
    public TextView nameView;
    public TextView timeView;
    private int width;

    public RoomHorizotalHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new SetListDataEvent(channel.ID, room));

            }
        });
    }

    @Override
    public void bindData(Like like) {
        room = like;
        nameView.setText(room.Title);
        timeView.setText(DateUtil.getDateTimeAgo(mActivity, room.ModifyTime) + mActivity.getString(R.string.ago));

        // A negative AccountID switches to the absolute OriginalID for both the avatar and its
        // color: AccountID -5 with OriginalID -12 uses 12, and AccountID 7 uses 7. The letter is
        // the title's first character, or T for an empty title.
        FaceLoader.load(mActivity, room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID,
                TextUtils.isEmpty(room.Title) ? "T" : room.Title.substring(0, 1), Util.getBackgroundColor(room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID), iconView.getLayoutParams().width, iconView);

        switchSelectStyle();
    }

    @Override
    public void switchSelectStyle() {
        // The cast requires the row's root view to be a RoundLayout; any other root throws
        // ClassCastException.
        RoundLayout roundLayout = (RoundLayout) itemView;
        // -1 表示选中状态
        if (room.state == -1) {

            // A selected tile gets a border color that Util.getBackgroundColor derives from its
            // own ID; every other state gets the backLight color.
            roundLayout.setRoundBorderColor(Util.getBackgroundColor(room.ID));
        } else {
            roundLayout.setRoundBorderColor(mActivity.getResources().getColor(R.color.backLight));
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Overridden as a no-op, so the base single-click behavior does not run for this tile.
     */
    @Override
    public void onSingleClicked() {
    }

    @Override
    public void onDoubleClicked() {

    }


}
