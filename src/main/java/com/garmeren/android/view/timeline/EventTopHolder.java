/*
 * Binds a header-style event tile that shows only the event's device name and, when tapped, opens
 * SpecialDetailActivity. The intent carries the host photo URL, the description, the ID, the
 * HostID transfer value parsed as a long, and the owning account ID. The event is kept in a field,
 * so the listener reads the event that is bound at the moment of the tap.
 */
package com.garmeren.android.view.timeline;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.SpecialDetailActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

public class EventTopHolder extends BaseViewHolder<Event>{
    private TextView topTitle;
    private TextView tvTitle;
    private Event event;

    public EventTopHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.tv_title);
    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        // A null or empty DeviceName becomes an empty string, so a recycled view does not keep the
        // previous title.
        tvTitle.setText(TextUtils.isEmpty(this.event.DeviceName)?"":this.event.DeviceName);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SpecialDetailActivity.class);
                intent.putExtra("url", EventTopHolder.this.event.HostPhotoUrl);
                intent.putExtra("detail", EventTopHolder.this.event.Description);
                intent.putExtra("id", EventTopHolder.this.event.ID);
                intent.putExtra("fid", Long.parseLong(EventTopHolder.this.event.getTransferInfo("HostID")));
                intent.putExtra("host", EventTopHolder.this.event.AccountID);
                mActivity.startActivity(intent);
            }
        };

        itemView.setOnClickListener(listener);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
