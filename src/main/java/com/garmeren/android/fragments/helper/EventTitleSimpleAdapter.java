/*
 * Lists Events in a recycler view using item_event_title rows, putting each event's DeviceName
 * into the tv_title text view.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.model.Event;

import java.util.List;

public class EventTitleSimpleAdapter extends BaseRcvAdapter<Event>{

    public EventTitleSimpleAdapter(Context context, List<Event> datas) {
        super(context, R.layout.item_event_title, datas);
    }

    @Override
    public void convert(BaseViewHolder holder, int layoutPosition, Event item) {
        TextView tvTitle = (TextView)holder.getView(R.id.tv_title);
        // DeviceName is passed to setText as is, without formatting.
        tvTitle.setText(item.DeviceName);
    }
}
