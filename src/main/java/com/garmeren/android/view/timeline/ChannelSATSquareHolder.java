/*
 * Shows one Event as a round tile in a channel grid. The tile has the device name, plus either the
 * host photo or a placeholder character. The RoundLayout border color reflects the event's state
 * field. A click posts a SetListDataEvent on the EventBus with channel.ID and the event bound
 * last.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class ChannelSATSquareHolder extends BaseViewHolder<Event> {
    private int width;
    public RoundedImageView roundedImageView;
    public TextView nameView;
    public TextView viewerView;
    public TextView descView;
    public Event event;

    public ChannelSATSquareHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name_view);
        viewerView = itemView.findViewById(R.id.viewer_view);
        descView = itemView.findViewById(R.id.desc_view);
        roundedImageView = itemView.findViewById(R.id.icon_image_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event sent is whatever bindData stored last, so the click always matches the
                // tile's current content.
                EventBus.getBus().post(new SetListDataEvent(channel.ID, event));
            }
        });
    }

    @Override
    public void bindData(Event model) {
        this.event = model;
        nameView.setText(this.event.DeviceName);
        if (!TextUtils.isEmpty(this.event.HostPhotoUrl)) {
            roundedImageView.setVisibility(View.VISIBLE);
            descView.setVisibility(View.GONE);
            // The resize uses the image view's layout-param size, so the layout must give it fixed
            // pixel dimensions. MATCH_PARENT and WRAP_CONTENT are negative constants.
            Picasso.with(mActivity).load(this.event.HostPhotoUrl).
                    resize(roundedImageView.getLayoutParams().width, roundedImageView.getLayoutParams().height)
                    .centerCrop()
                    .into(roundedImageView);
        }else {
            // With no photo URL, the image view is hidden and the text view shows a fixed
            // character instead. Both visibilities are set in each branch, so a recycled tile
            // cannot keep the wrong one.
            roundedImageView.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            descView.setText("\uD83C\uDF0D");
        }
        // The border is applied again on every bind, so a recycled tile does not keep the previous
        // event's color.
        switchSelectStyle();
    }

    @Override
    public void switchSelectStyle() {
        RoundLayout layout = (RoundLayout) itemView;
        // State -1 gets a color picked by Util.getBackgroundColor from the event ID. Any other
        // state gets the backLight resource color.
        if (event.state == -1) {
            layout.setRoundBorderColor(Util.getBackgroundColor(event.ID));

        } else {
            layout.setRoundBorderColor(mActivity.getResources().getColor(R.color.backLight));
        }
    }

    /**
     * Tile size comes from the layout, not from this holder.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Taps are handled by the item click listener above instead of this hook.
     */
    @Override
    public void onSingleClicked() {

    }

    @Override
    public void onDoubleClicked() {

    }
}
