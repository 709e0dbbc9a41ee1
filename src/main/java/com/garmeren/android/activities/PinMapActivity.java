package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.utils.ThemeUtils;

import java.util.List;

/**
 * Lets the user pin a place on the map; "lat", "lng" and "radius" of the pin come back.
 */
public class PinMapActivity extends DefaultActivity {
    private MapController mMapController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_show);
        setActionBarTitle(getString(R.string.map));
        mMapController = MapProxy.generateController(this);
        if (mMapController == null)
            return;
        mMapController.setMapEventCallback(new MapEventCallback() {
            @Override
            public void onInitComplete() {
                MapPoint point = new MapPoint();
                point.lat = AppConfiguration.get().lat;
                point.lng = AppConfiguration.get().lng;
                mMapController.setPoint(point);
            }

            @Override
            public void callback(MapPoint point) {
                mMapController.setPoint(point);
            }

            @Override
            public void callback(List<MapPoint> points) {
            }

            @Override
            public void onLocationChanged(double lat, double lng, double radius, float zoom) {
            }

            @Override
            public void onLocationChanged(List<MapPoint> points) {
            }
        });
        ViewGroup mapContainer = (ViewGroup) findViewById(R.id.map_container);
        mapContainer.addView(mMapController.getMapView(this, savedInstanceState, ThemeUtils.getColortabForeValue(this), false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done && mMapController != null && mMapController.getPoint() != null) {
            MapPoint point = mMapController.getPoint();
            Intent result = new Intent();
            result.putExtra("lat", point.lat.doubleValue());
            result.putExtra("lng", point.lng.doubleValue());
            result.putExtra("radius", point.radius.doubleValue());
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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

    public static void pinMap(Activity activity) {
        pinMap(activity, 4);
    }

    public static void pinMap(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PinMapActivity.class), requestCode);
    }
}
