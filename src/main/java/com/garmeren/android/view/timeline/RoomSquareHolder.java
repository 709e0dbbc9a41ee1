/*
 * Shows a Like as a square tile. The tile is either an add entry (Type -1 or -2) or a room with a
 * description, thumbnail, face or nothing beneath its name. Taps and long presses are reported
 * through PositionListener. A tap on a real room also posts a SetListDataEvent and marks the tile
 * selected by setting room.state to -1. setPositionListener must be called before the first tap,
 * because the tap handler calls the listener without a null check.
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
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class RoomSquareHolder extends BaseViewHolder<Like> {
    public Like room;
    public TextView nameView;
    public TextView viewerView;
    public TextView descView;
    public ImageView image_add;
    public View select_view;
    private int width;
    public PositionListener positionListener;

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public RoomSquareHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        viewerView = (TextView) itemView.findViewById(R.id.viewer_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        image_add = (ImageView) itemView.findViewById(R.id.image_add);
        select_view = itemView.findViewById(R.id.select_view);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only rooms with a subscribedChannelId extra or Type 2 consume the long press.
                // Returning false otherwise lets the framework deliver an ordinary click when the
                // finger lifts.
                if (room.hasExtraInfo("subscribedChannelId") || room.Type == 2) {
                    positionListener.onListener(room, true);
                    return true;
                }

                return false;
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (room.Type) {
                    // -1/-2 为添加入口，不做选中
                    case -1:
                    case -2:
                        break;
                    default:
                        // This handler only sets state to -1; nothing in this class resets it.
                        EventBus.getBus().post(new SetListDataEvent(channel.ID, room));

                        room.state = -1;
                        switchSelectStyle();
                        break;
                }

                // Every tap, add entries included, reaches the listener with isLong false.
                positionListener.onListener(room, false);

            }
        });
    }

    @Override
    public void bindData(Like like) {
        room = like;

        switch (room.Type) {
            case -1:
            case -2:
                // Add entries show the add icon and skip the name and selection updates below, so
                // those views keep whatever a previous bind left.
                image_add.setVisibility(View.VISIBLE);
                image_add.setImageResource(R.mipmap.add_member_icon);
                descView.setVisibility(View.GONE);
                break;

            default:
                // The order is description, then a non-empty thumbnail, then a face for Type 2. A
                // description extra wins even if its text is empty, because only its presence is
                // checked.
                if (room.hasExtraInfo("description")) {
                    descView.setVisibility(View.VISIBLE);
                    image_add.setVisibility(View.GONE);
                    descView.setText(room.getExtraInfo("description"));
                } else if (room.hasExtraInfo("thumbnail") && !TextUtils.isEmpty(room.getExtraInfo("thumbnail"))) {
                    image_add.setVisibility(View.VISIBLE);
                    descView.setVisibility(View.GONE);
                    // Both resize arguments use the layout width, so the thumbnail is cropped to a
                    // square.
                    Picasso.with(mActivity).load(room.getExtraInfo("thumbnail")).resize(image_add.getLayoutParams().width, image_add.getLayoutParams().width).centerCrop().into(image_add);
                } else {
                    // Other types with neither extra hide both image_add and the description.
                    if (room.Type == 2) {
                        image_add.setVisibility(View.VISIBLE);
                        descView.setVisibility(View.GONE);
                        // The face uses the absolute AccountID as its ID, while the color is
                        // picked from the signed value.
                        FaceLoader.load(mActivity, Math.abs(room.AccountID),
                                Util.getShortName(room.m_FirstName, room.m_LastName), Util.getBackgroundColor(room.AccountID), image_add.getLayoutParams().width, image_add);

                    } else {
                        image_add.setVisibility(View.GONE);
                        descView.setVisibility(View.GONE);
                    }
                }

                nameView.setText(room.Title);
                switchSelectStyle();
                break;
        }

    }

    @Override
    public void switchSelectStyle() {
        // -1 表示选中状态
        if (room.state == -1) {
            // The overlay is the only selection cue on this tile; there is no border change as in
            // the horizontal variant.
            select_view.setVisibility(View.VISIBLE);
        } else {
            select_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void onSingleClicked() {
    }

    @Override
    public void onDoubleClicked() {

    }


    /**
     * Receives the bound Like for every tap and for each long press the tile consumes.
     */
    public interface PositionListener {
        //isLong = true 长按事件   false点击事件
        public void onListener(Like like, boolean isLong);
    }
}
