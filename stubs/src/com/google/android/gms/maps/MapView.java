// Stand-in for Google Maps' MapView: draws the markers on a plain background and opens their info windows on tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_KEY = "MapViewCamera";
    private final GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View mInfoWindow;
    private Marker mInfoMarker;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        // The options are not read in this stub.
        mMap = new GoogleMap(this);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(229, 227, 223));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            double[] camera = savedInstanceState.getDoubleArray(STATE_KEY);
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4])));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDoubleArray(STATE_KEY, new double[]{camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.tilt, camera.bearing});
    }

    /**
     * These lifecycle calls do nothing here, while Google Maps' MapView needs them forwarded to
     * run and release its renderer.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    void setInfoWindow(View window, Marker marker) {
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
        }
        mInfoWindow = window;
        mInfoMarker = marker;
        if (window != null) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mInfoWindow != null) {
            Rect icon = iconBounds(mInfoMarker, mMap.getProjection());
            int x = icon.centerX() - mInfoWindow.getMeasuredWidth() / 2;
            int y = icon.top - mInfoWindow.getMeasuredHeight();
            mInfoWindow.layout(x, y, x + mInfoWindow.getMeasuredWidth(), y + mInfoWindow.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = mMap.getProjection();
        for (Marker marker : mMap.markers()) {
            Rect bounds = iconBounds(marker, projection);
            mPaint.setAlpha((int) (marker.getAlpha() * 255));
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
            if (icon != null) {
                canvas.drawBitmap(icon, null, bounds, mPaint);
            } else {
                // A marker with no icon becomes a red circle here instead of the default pin.
                mPaint.setColor(Color.RED);
                mPaint.setAlpha((int) (marker.getAlpha() * 255));
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a touch is handled, as a tap, so even the end of a drag counts as one;
        // unlike Google Maps, no drag or pinch moves the camera.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = mMap.getProjection();
            List<Marker> markers = mMap.markers();
            Marker hit = null;
            for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
                if (iconBounds(markers.get(i), projection).contains((int) event.getX(), (int) event.getY())) {
                    hit = markers.get(i);
                }
            }
            mMap.onTap(hit);
        }
        return true;
    }

    /** Where a marker's image sits: centred above its point, the point at the image's bottom. */
    private Rect iconBounds(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        int width = icon != null ? icon.getWidth() : size;
        int height = icon != null ? icon.getHeight() : size;
        return new Rect(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
    }
}
