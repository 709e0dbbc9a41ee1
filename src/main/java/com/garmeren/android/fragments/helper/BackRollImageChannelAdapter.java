/*
 * Binds each Event to a text row showing its DeviceName, coloured white when Type is -1 and
 * favour_nomal_color otherwise.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.model.Event;

import java.util.List;

public class BackRollImageChannelAdapter extends BaseRcvAdapter<Event> {

    public BackRollImageChannelAdapter(Context ctx, List<Event> list) {
        super(ctx, R.layout.item_backroll_image_channel, list);
    }

    @Override
    public void convert(BaseViewHolder holder, int position, Event data) {
        TextView text = (TextView) holder.getView(R.id.image_channel_roll);
        text.setText(data.DeviceName);
        // Both branches set a colour, so a recycled row never keeps its previous item's colour.
        if (data.Type == -1){
            text.setTextColor(Color.WHITE);
        } else{
            text.setTextColor(context.getResources().getColor(R.color.favour_nomal_color));
        }
    }
}
