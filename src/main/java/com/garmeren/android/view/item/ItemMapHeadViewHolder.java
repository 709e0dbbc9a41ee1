/*
 * Shows a chat as a header row with its title, message and address, a "sent in" tip line, and an
 * embedded map that marks the chat's location. The constructor asks MapProxy for a map controller.
 * When it gets one, it adds the map view to the container and registers a callback whose only
 * non-empty hook, onInitComplete, places the chat's point. The point reaches the map by whichever
 * step comes last: if init completes after bindData, the callback uses the stored chat; if the map
 * is already ready at bind time, bindData sets the point itself. The lifecycle methods pass the
 * host's events to the controller, and each does nothing when no controller was created.
 */
package com.garmeren.android.view.item;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class ItemMapHeadViewHolder extends BaseViewHolder<Chat> {

    public TextView tipView;
    public TextView titleView;
    public TextView messageView;
    public TextView addressView;
    public FrameLayout mapContainer;
    /**
     * Last bound chat, read by the init callback; it stays null until the first bindData, and the
     * callback places no point while it is null.
     */
    public Chat chat;

    public MapController mMapController;

    /**
     * savedInstanceState goes straight to the map view so the map can restore itself from whatever
     * the host supplies.
     */
    public ItemMapHeadViewHolder(View itemView, Bundle savedInstanceState) {
        super(itemView);

        tipView = itemView.findViewById(R.id.item_tip_view);
        titleView = itemView.findViewById(R.id.item_title_view);
        messageView = itemView.findViewById(R.id.item_message_view);
        addressView = itemView.findViewById(R.id.item_address_view);

        mapContainer = itemView.findViewById(R.id.item_map_container);

        // A null controller leaves the container empty, and every map call in this class is then
        // skipped.
        mMapController = MapProxy.generateController(itemView.getContext());
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                // The point and location hooks are empty, so this row only displays a point and
                // ignores map selections and location updates.
                @Override
                public void callback(List<MapPoint> points) {

                }

                @Override
                public void callback(MapPoint point) {

                }

                @Override
                public void onLocationChanged(double lat, double lng, double altitude, float accuracy) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> jsonPoint) {

                }

                @Override
                public void onInitComplete() {
                    // This covers a map that finishes initializing before any chat was bound;
                    // without the check getMapPoint would read a null chat.
                    if (chat != null) {
                        mMapController.setPoint(getMapPoint());
                    }
                }
            });

            FrameLayout.LayoutParams frame1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The map view is created once per holder and reused for every chat bound to it, with
            // the theme's foreground colour passed in.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(),
                    savedInstanceState, ThemeUtils.getColortabForeValue(mapContainer.getContext()), false), frame1);
        }

    }

    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void bindData(Chat chat) {
        // Stored first so that getMapPoint and the init callback see the new chat.
        this.chat = chat;

        // Each empty text field is set to GONE so it takes no space, and is shown again when a
        // recycled holder binds a chat that has the value.
        if (!TextUtils.isEmpty(this.chat.Title)) {
            titleView.setText(this.chat.Title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.chat.Message)) {
            messageView.setText(this.chat.Message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.chat.Address)) {
            addressView.setText(this.chat.Address);
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        // Joins the account name, the "sent in" string and a relative time from TakenTime with
        // single spaces.
        tipView.setText(this.chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in)
                + " " + DateUtil.getDateTimeAgo12(tipView.getContext(), this.chat.TakenTime));

        // Before the map is ready this is skipped and onInitComplete places the point later.
        if (mMapController != null && mMapController.isMapReady()) {
            mMapController.setPoint(getMapPoint());
        }
    }

    @Override
    public void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
    }

    public void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
    }

    public void onResume() {
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    public void onLowMemory() {
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle args) {
        if (mMapController != null) {
            mMapController.onSaveInstanceState(args);
        }
    }

    /**
     * Builds a new point from the bound chat, so chat must be non-null; both callers ensure this.
     * Longitude is copied from chat.Log, the description from Message, and type is always 2.
     */
    private MapPoint getMapPoint() {
        MapPoint point = new MapPoint();
        point.id = chat.ID;
        point.lat = chat.Lat;
        point.lng = chat.Log;
        point.radius = chat.Radius;
        point.title = chat.Title;
        point.descripteion = chat.Message;
        point.type = 2;
        return point;
    }

}
