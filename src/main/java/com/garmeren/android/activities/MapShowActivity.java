/*
 * Shows a map centred on a latitude and longitude passed in the starting intent. Through a
 * MapController from MapProxy, it lets the user switch map type and recentre, and offers actions
 * when a point on the map is tapped. The controller's view is added to a container in onCreate,
 * and its lifecycle calls are forwarded from the matching activity callbacks. When MapProxy gives
 * no controller, the screen still opens but shows no map, and the buttons do nothing.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;

import java.util.List;

public class MapShowActivity extends DefaultActivity {
    private static final String TAG= "MapShowActivity";

    private ViewGroup mapContainer;

    private View selfBtn;

    private RadioGroup modeRadio;

    /**
     * Read once in onCreate and fixed for the activity's life; used for the first centre, the
     * recentre button and every dialog action.
     */
    private Double lat,lng;

    /**
     * May be null when MapProxy produces no controller, so each use below checks for null first.
     */
    private MapController mMapController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.map));
        setContentView(R.layout.activity_map_show);

        // goActivity always puts both extras, so the 0 default applies only when the activity is
        // started some other way.
        lat = getIntent().getDoubleExtra("LAT",0);
        lng = getIntent().getDoubleExtra("LNG",0);

        selfBtn = findViewById(R.id.self_location_btn);
        selfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentres on the location passed in, not on the device's current position.
                // Does nothing when no map controller is available.
                if (mMapController == null) return;
                MapPoint point = new MapPoint();
                point.lat = lat;
                point.lng = lng;
                mMapController.setPoint(point);
            }
        });

        modeRadio = ((RadioGroup) findViewById(R.id.map_mode_radio));
        modeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            if (mMapController == null) return;
            // Each radio id maps to a type code for the controller: standard 0, hybrid 1,
            // satellite 2. Other ids change nothing.
            if(checkedId ==R.id.standard_option)
            {
                mMapController.setMapType(0);
            }else if(checkedId ==R.id.hybrid_option)
            {
                mMapController.setMapType(1);
            }else if(checkedId ==R.id.satellite_option)
            {
                mMapController.setMapType(2);
            }
            }
        });

        mapContainer = (ViewGroup) findViewById(R.id.map_container);
        // The controller is created after both listeners are attached, but they read
        // mMapController only when clicked, by which time it is set or known to be null.
        mMapController = MapProxy.generateController(this);
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {

                @Override
                public void onInitComplete() {
                    // The map is centred only after it reports that initialisation is complete.
                    MapPoint point = new MapPoint();
                    point.lat = lat;
                    point.lng = lng;
                    mMapController.setPoint(point);
                }

                @Override
                public void callback(List<MapPoint> points) {
                    CLog.i(TAG, points.size() + " Point be clicked");
                }

                @Override
                public void callback(final MapPoint point) {
                    String[] values;
                    // A third option, dropping a gift, is offered only when geoId is set and
                    // positive and EXPIRED_TIME is still in the future.
                    if(AppConfiguration.get().geoId!=null &&AppConfiguration.get().geoId>0&&  AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                        values  = new String[]{getResources().getString(R.string.go_to_pin), getResources().getString(R.string.pin_nearby_places), getResources().getString(R.string.drop_gift)};
                    }else{
                        values  = new String[]{getResources().getString(R.string.go_to_pin), getResources().getString(R.string.pin_nearby_places)};
                    }

                    AlertDialog saveQuestionDialog = new AlertDialog.Builder(MapShowActivity.this, R.style.GarmerenDialog)
                            .setItems(values,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the index into values, so 2 can only arrive
                                            // when the three-item list was shown. Every option
                                            // uses the activity's lat and lng, not the tapped
                                            // point.
                                            if(which==0){
                                                    // For example, lat 1.5 and lng 2.5 give
                                                    // "geo:1.5,2.5?q=", which is opened with ACTION_VIEW
                                                    // by whatever app handles geo URIs.
                                                    String target = "geo:" + lat+ "," +lng+"?q=";
                                                Uri uri = Uri.parse(target);
                                                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                                                startActivity(it);
                                            }else if(which==1){
                                              // Opens the timeline with a constant id, while
                                              // option 2 passes the configured geoId instead.
                                              EventTimelineActivity.goActivity(MapShowActivity.this,new Long(138561),lat,lng);
                                            }else if(which==2){
                                                EventTimelineActivity.goActivity(MapShowActivity.this,AppConfiguration.get().geoId,lat,lng);
                                            }
                                        }
                                    })
                            .setPositiveButton(R.string.cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                @Override
                public void onLocationChanged(double lat, double lng, double altitude, float accuracy) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> points) {

                }

            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            // The map view fills the container; savedInstanceState is passed on so the map can
            // restore its own state, along with the theme's tab foreground colour.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(this),false), params);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // From here on, the activity's lifecycle events are forwarded to the controller so the map
        // view follows the activity. Each is skipped when no controller exists.
        if (mMapController != null) mMapController.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) mMapController.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapController != null) mMapController.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mMapController != null) mMapController.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapController != null) mMapController.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen, and the item is still handed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When Util.validateLocation rejects the given pair, the configured app-wide lat and lng are
     * sent instead, so the activity always receives both extras.
     */
    public static void goActivity(Context context, Double lat, Double lng){
        Intent intent = new Intent(context, MapShowActivity.class);

        if(Util.validateLocation(lat, lng)) {
            intent.putExtra("LAT", lat);
            intent.putExtra("LNG", lng);
        }else{
            intent.putExtra("LAT", AppConfiguration.get().lat);
            intent.putExtra("LNG", AppConfiguration.get().lng);
        }
        context.startActivity(intent);
    }
}
