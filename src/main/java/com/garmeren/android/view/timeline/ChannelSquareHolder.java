/*
 * Shows one Event as a text-only round tile in a channel grid, with the device name and
 * description. A click posts a SetListDataEvent on the EventBus with channel.ID and the bound
 * event. The border color follows the event's state field, as in ChannelSATSquareHolder.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;

public class ChannelSquareHolder extends BaseViewHolder<Event> {
    private int width;
    public TextView nameView;
    public TextView viewerView;
    public TextView descView;
    public Event event;

    public ChannelSquareHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name_view);
        viewerView = itemView.findViewById(R.id.viewer_view);
        descView = itemView.findViewById(R.id.desc_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event sent is the one stored by the latest bindData call.
                EventBus.getBus().post(new SetListDataEvent(channel.ID, event));
            }
        });
    }

    @Override
    public void bindData(Event model) {
        this.event = model;
        nameView.setText(this.event.DeviceName);
        descView.setText(this.event.Description);
        // Called on each bind so a recycled tile takes the new event's border color.
        switchSelectStyle();
    }

    @Override
    public void switchSelectStyle() {
        RoundLayout layout = (RoundLayout) itemView;
        // State -1 gets a color derived from the event ID. Any other state gets backLight.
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

    @Override
    public void onSingleClicked() {

    }

    @Override
    public void onDoubleClicked() {

    }
}
