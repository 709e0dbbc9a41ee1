// Stand-in for Google Maps' GoogleMap: camera, markers and listeners of a MapView; no tiles are drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final float MAX_TILT = 67.5f;

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMarkerCount;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mBuildingsEnabled;
    private OnCameraMoveStartedListener mMoveStartedListener;
    private OnCameraMoveListener mMoveListener;
    private OnCameraIdleListener mIdleListener;
    private OnCameraMoveCanceledListener mMoveCanceledListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setMapType(int type) {
        // Stored only; the drawing never changes with the map type or buildings setting here.
        mMapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mMapView.getWidth(), mMapView.getHeight(), density());
    }

    /**
     * Moves at once; the move listeners hear of it now and the idle listener once the main thread
     * is free.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(mCamera, mMapView.getWidth(), mMapView.getHeight(), density());
        float zoom = Float.isNaN(next.zoom) ? mCamera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        float tilt = Math.max(0f, Math.min(MAX_TILT, next.tilt));
        mCamera = new CameraPosition(next.target, zoom, tilt, next.bearing);
        if (mMoveStartedListener != null) {
            mMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (mMoveListener != null) {
            mMoveListener.onCameraMove();
        }
        redraw();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIdleListener != null) {
                    mIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once in this stub, while Google Maps animates the camera over time.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mMarkerCount++, options, this);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mMapView.setInfoWindow(null, null);
        redraw();
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mIdleListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        // Stored but never called here, while Google Maps calls it when a camera move is
        // interrupted.
        mMoveCanceledListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * Shows the adapter's window for the marker, or its contents, or else a plain title, above the
     * marker.
     */
    public void showInfoWindow(final Marker marker) {
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // Contents are shown bare, without the default window frame Google Maps puts
                // around them.
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(mMapView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        if (window == null) {
            return;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mMapView.setInfoWindow(window, marker);
    }

    /** Redraws the markers after a change. */
    public void redraw() {
        mMapView.invalidate();
        mMapView.requestLayout();
    }

    List<Marker> markers() {
        return mMarkers;
    }

    /**
     * A tap on the top-most marker under the point goes to the click listener; unless that takes
     * it, the marker's title window opens. A tap elsewhere closes the window.
     */
    void onTap(Marker marker) {
        if (marker == null) {
            mMapView.setInfoWindow(null, null);
            return;
        }
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // Unlike Google Maps, which also centres the camera on the tapped marker by default, the
        // camera stays where it is here.
        if (marker.getTitle() != null) {
            showInfoWindow(marker);
        }
    }

    private float density() {
        return mMapView.getResources().getDisplayMetrics().density;
    }
}
