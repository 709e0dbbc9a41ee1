/*
 * Builds a map header for one Entry: a map centred on its point, a title, an optional phone row
 * with a call button, and a button that opens the location in an external map app through a geo
 * URI. getContentView inflates the views once and creates the map controller. setData may be
 * called before or after that: an entry stored early is applied when the map reports init
 * complete, or applied directly when there is no controller. The lifecycle methods forward to the
 * controller, are meant to be called from the host activity's matching callbacks, and do nothing
 * when there is no controller.
 */
package com.garmeren.android.view.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;

import java.util.List;

public class MapTopView {

    /**
     * Null until getContentView runs, and stays null if MapProxy returns none; every use in this
     * class checks for null.
     */
    public MapController mMapController;
    private Entry entry;
    private FrameLayout mapContainer;
    private Activity mActivity;
    private View contentView;
    /**
     * Pixel height given to the map container at inflation. setHeight after inflation only stores
     * the value and does not resize the existing container.
     */
    private int height;
    private Bundle savedInstanceState;
    private View phoneLayout;
    private TextView titleView;
    private TextView phoneNumView;
    private View callBtn;
    private TextView goNowBtn;

    public MapTopView(Activity context, int height, Bundle savedInstanceState) {
        this.mActivity = context;
        this.height = height;
        this.savedInstanceState = savedInstanceState;
    }

    public View getContentView() {
        // Inflation happens once, so the listeners and the map view are attached only once; later
        // calls return the same view.
        if (this.contentView == null) {
            this.contentView = LayoutInflater.from(mActivity).inflate(R.layout.map_top_view, null, false);
            phoneLayout = this.contentView.findViewById(R.id.phone_layout);
            titleView = contentView.findViewById(R.id.address_view);
            phoneNumView = contentView.findViewById(R.id.phonenum_view);
            callBtn = contentView.findViewById(R.id.call_btn);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View view) {
                    // From API 23 the call permission is checked at runtime. If
                    // requestCallPhonePermission returns false, this tap does nothing more.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (SystemUtil.requestCallPhonePermission(mActivity)) {
                            // The dialed number is the tag, which prefers PhoneStr over Phone,
                            // while the visible text prefers Phone. The tag is set only when a
                            // number exists; otherwise the row is hidden.
                            SystemUtil.callPhone(mActivity, phoneNumView.getTag().toString());
                        }
                    } else {
                        SystemUtil.callPhone(mActivity, phoneNumView.getTag().toString());
                    }
                }
            });

            goNowBtn = contentView.findViewById(R.id.go_now_btn);

            goNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (entry != null) {
                        // For example, lat 48.85 and lng 2.35 build "geo:48.85,2.35", which is
                        // handed to whichever app handles ACTION_VIEW for it. With no entry, the
                        // tap does nothing.
                        Uri gmmIntentUri = Uri.parse("geo:" + entry.getLat() + "," + entry.getLng());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mActivity.startActivity(mapIntent);
                    }
                }
            });
            mapContainer = contentView.findViewById(R.id.map_container);
            mMapController = MapProxy.generateController(mActivity);
            // A null controller means no map provider, so the map is skipped and a stored entry is
            // applied to the title and phone rows directly. The title and phone rows still work.
            if (mMapController != null) {
                mMapController.setMapEventCallback(new MapEventCallback() {
                    @Override
                    public void onInitComplete() {
                        // Applies the stored entry once the map is ready, which covers setData
                        // calls made before initialization completed.
                        if (entry != null) {
                            mMapController.setPoint(getMapPoint());
                            titleView.setText(entry.getTitle());
                            if (entry instanceof Event) {
                                Event event = (Event) entry;
                                if (TextUtils.isEmpty(event.Phone) && TextUtils.isEmpty(event.PhoneStr)) {
                                    phoneLayout.setVisibility(View.GONE);
                                } else {
                                    phoneNumView.setText(!TextUtils.isEmpty(event.Phone) ? event.Phone : event.PhoneStr);
                                    phoneNumView.setTag(!TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone);
                                    phoneLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                phoneLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void callback(MapPoint point) {
                    }

                    @Override
                    public void callback(List<MapPoint> points) {
                    }

                    @Override
                    public void onLocationChanged(List<MapPoint> points) {
                    }

                    @Override
                    public void onLocationChanged(double lat, double lon, double alti, float speed) {
                    }


                });
                // The container takes the height given at construction, or by setHeight before
                // this first call.
                mapContainer.getLayoutParams().height = height;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // The map view receives the saved state passed at construction, so it can restore
                // itself.
                View mapView = mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(mActivity), false);
                mapContainer.addView(mapView, lp);
            } else if (entry != null) {
                setData(entry);
            }
        }

        return contentView;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * entry must not be null, because getTitle and getMapPoint dereference it. Views that are not
     * inflated yet are skipped, and the stored entry is applied later by getContentView or
     * onInitComplete.
     */
    public void setData(Entry entry) {
        this.entry = entry;
        if (mMapController != null) {
            // This runs even if the map has not finished initializing; onInitComplete sets the
            // point again.
            mMapController.setPoint(getMapPoint());
        }
        if (titleView != null) {
            titleView.setText(entry.getTitle());
        }

        if (phoneLayout != null) {
            if (entry instanceof Event) {
                Event event = (Event) entry;
                if (TextUtils.isEmpty(event.Phone) && TextUtils.isEmpty(event.PhoneStr)) {
                    phoneLayout.setVisibility(View.GONE);
                } else {
                    phoneNumView.setText(!TextUtils.isEmpty(event.Phone) ? event.Phone : event.PhoneStr);
                    phoneNumView.setTag(!TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone);
                    phoneLayout.setVisibility(View.VISIBLE);
                }
            } else {
                phoneLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies id, coordinates, title, content and item type from the stored entry, with the radius
     * fixed at zero. The entry must be set first.
     */
    private MapPoint getMapPoint() {
        MapPoint mapPoint = new MapPoint();
        mapPoint.id = entry.getId();
        mapPoint.lat = entry.getLat();
        mapPoint.lng = entry.getLng();
        mapPoint.radius = 0d;
        mapPoint.title = entry.getTitle();
        mapPoint.descripteion = entry.getContent();
        mapPoint.type = entry.getItemType();
        return mapPoint;
    }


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

    public void onSaveInstanceState(Bundle outState) {
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }
}
