/*
 * Shows a Geo as a row with a red map pin, its Title and its Address, and opens the linked event
 * when the row is tapped. The click listener set in the constructor reads the Geo that bindData
 * last stored.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.widget.BaseViewHolder;

public class GeoViewHolder extends BaseViewHolder<Geo> {
    private ImageView iconView;
    public TextView nameView;
    private TextView addressView;
    private Geo geo;

    public GeoViewHolder(View view) {
        super(view);
        iconView = (ImageView) view.findViewById(R.id.icon_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        addressView = (TextView) view.findViewById(R.id.address_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative FromID refers to an event
                if (geo.FromID < 0) {
                    // The event ID is the absolute value of FromID, e.g. -15 fetches event 15.
                    // Rows with a FromID of zero or more do nothing when tapped.
                    EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // Only a ret of 1 navigates, and goEvent runs on the UI thread. Other
                            // results are dropped without any feedback.
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindData(Geo geo) {
        this.geo = geo;
        iconView.setImageResource(R.mipmap.map_pin_red);
        nameView.setText(this.geo.Title);
        addressView.setText(this.geo.Address);

    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
