/*
 * Interface a map plugin implements. getMapView supplies the view to embed, setPoints, setPoint
 * and lookAt drive the markers and camera, and events come back through the MapEventCallback given
 * to setMapEventCallback. The host forwards onResume, onPause, onLowMemory, onSaveInstanceState
 * and onDestroy.
 */
package com.garmeren.android.common.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

/**
 * Contract each map plugin returned by PluginManager.pluginMap must implement. The host forwards
 * its lifecycle calls to it.
 */
public interface MapController {

    void setMapEventCallback(MapEventCallback callback);

    View getMapView(Context context, Bundle savedInstanceState, String color, boolean isChange);

    void setMapType(int type);

    /**
     * Style 0 draws every point as its own marker; other styles merge close points into groups.
     */
    void setPoints(int style, List<MapPoint> points);

    /**
     * The camera center, with the visible radius.
     */
    MapPoint getPoint();

    void setPoint(MapPoint point);

    /**
     * The holder whose popupView is shown over a tapped marker and filled through bindData.
     */
    void setMarkPopupHolder(MapPopupViewHolder holder);

    void onDestroy();

    void onResume();

    void onPause();

    void onLowMemory();

    void onSaveInstanceState(Bundle outState);

    void setUntouchable(boolean untouchable);

    /**
     * The points whose markers are on screen.
     */
    List<MapPoint> getList();

    void setInitialRange(int range);

    boolean isMapReady();

    void show3D(boolean on);

    void lookAt(Double latitude, Double longitude, Double radius);
}
