/*
 * Drives an AMap MapView for the shared MapController interface. getMapView builds the view and
 * wires the camera, marker and info-window listeners, after which setPoints or setPoint place
 * markers and record what they stand for in datas. setPoints either drops one marker per point or
 * first clusters points in screen space with groupPoint, drawing count icons, tinted size-scaled
 * dots, composed images or remotely loaded thumbnails. When the camera settles, the controller
 * reports the centre, a radius, the zoom and the on-screen points through the MapEventCallback.
 * Marker taps either hand points to that callback or show the popup held by the
 * MapPopupViewHolder. getMapView must run before the other map calls, since they use the map it
 * creates.
 */
package com.garmeren.android.plugin.amap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapGroup;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own info-window adapter and info-window click listener, so getInfoWindow,
 * getInfoContents and onInfoWindowClick run for every marker on this map.
 */
public class AMapController implements MapController,AMap.InfoWindowAdapter,AMap.OnInfoWindowClickListener {
    private static final String TAG = "AMapController";
    private MapView mMapView;
    private AMap map;
    /**
     * Zoom level used by setPoint when it centres on a point.
     */
    private float zoom = 14;
    private MapEventCallback eventCallback;
    /**
     * Last point taken from a tapped marker or info window.
     */
    private MapPoint mPoint;
    /**
     * Colour string parsed with Color.parseColor for every drawn cluster icon, so it must be in a
     * form that method accepts or drawing throws.
     */
    private String colorValue;
    /**
     * When true, clusters are drawn as unlabeled dots sized by point count, and a tapped one-point
     * cluster is passed to the callback as a list instead of opening a popup.
     */
    private boolean isChange=false;
    private Context mContext;
    private MapPopupViewHolder popupHolder;
    /**
     * Points found on screen by the latest whichPointShown run; stays null until that has run with
     * a callback set.
     */
    private List<MapPoint> shownList;
    private boolean isResume = false;

    @Override
    public void setMapEventCallback(MapEventCallback callback) {
        eventCallback = callback;
    }

    @Override
    public View getMapView(Context context, Bundle b, String colorValue, boolean isChange) {
        mContext = context;
        this.colorValue=colorValue;
        this.isChange=isChange;
        AMapOptions options = new AMapOptions();
        options.scrollGesturesEnabled(false);
        //比例尺
        options.scaleControlsEnabled(false);
        //缩放按钮
        options.zoomControlsEnabled(false);
        options.zoomGesturesEnabled(false);

        mMapView = new MapView(context);
        // The bundle is handed to MapView.onCreate before getMap is called, as the AMap view
        // lifecycle expects.
        mMapView.onCreate(b);
        map = mMapView.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        // Reports init completion half a second later through a handler on the calling thread's
        // looper, not from a map-loaded event.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (eventCallback != null) {
                    eventCallback.onInitComplete();
                }
            }
        }.sendEmptyMessageDelayed(0, 500);
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                double radius=getRadius(position);
                whichPointShown(position);
                eventCallback.onLocationChanged(position.target.latitude, position.target.longitude, radius, position.zoom);
            }
        });

        map.setInfoWindowAdapter(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            private List<MapPoint> points;

            @Override
            public boolean onMarkerClick(Marker marker) {
                if(marker.getObject()!=null){
                    if (marker.getObject() instanceof MapPoint) {
                        mPoint = (MapPoint) marker.getObject();
                        // Points of type 51 skip the popup and go straight to the callback.
                        if(mPoint.ectryType==51){
                            eventCallback.callback(mPoint);
                        }else {
                            // A title is set before showInfoWindow, and popupHolder is bound to
                            // the tapped point so getInfoWindow returns its view filled for this
                            // marker.
                            marker.setTitle("xxxx");
                            popupHolder.bindData(mPoint);
                            marker.showInfoWindow();
                        }
                    } else if (marker.getObject() instanceof MapGroup) {
                        points = ((MapGroup) marker.getObject()).points;
                        // A one-point cluster opens its popup only when its style is not 6,
                        // isChange is off and its type is neither 81 nor 51; every other cluster
                        // hands its whole point list to the callback.
                        if(points.size()==1&&points.get(0).style!=6&&!isChange){
                            MapPoint point=points.get(0);
                            if (point.ectryType == 81||point.ectryType == 51) {
                                eventCallback.callback(point);
                            }else{
                                marker.setTitle("xxxx");
                                popupHolder.bindData(point);
                                marker.showInfoWindow();
                            }
                        }else{
                            eventCallback.callback(((MapGroup) marker.getObject()).points);
                        }

                    }
                }
                // Returning true marks the tap as handled, so the map's default marker click
                // handling does not run.
                return true;
            }
        });
        return mMapView;
    }


    /**
     * Rebuilds shownList from datas by projecting each stored object to screen pixels and keeping
     * those strictly inside (0, width) by (0, height), where width is the north-east corner's x
     * and height the south-west corner's y. A cluster whose centre is inside adds all its points,
     * so a member lying off screen can still be listed. The cameraPosition argument is not read,
     * which lets getList pass null.
     */
    private void whichPointShown(CameraPosition cameraPosition) {
        if(eventCallback!=null){
            //获取可视区域、
            Projection projection = map.getProjection();
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
            Point ptNE = projection.toScreenLocation(bounds.northeast);
            Point ptSW = projection.toScreenLocation(bounds.southwest);
            int maxX = ptNE.x;
            int maxY = ptSW.y;

            shownList = new ArrayList<MapPoint>();
            //求出可视区域中有哪些图标
            for (Object object : datas) {
                int x = -1;
                int y = -1;
                if (object instanceof MapPoint) {
                    MapPoint mapPoint = (MapPoint) object;
                    Point pt = projection.toScreenLocation(new LatLng(mapPoint.lat, mapPoint.lng));
                    x = pt.x;
                    y = pt.y;
                    if (x < maxX && x > 0 && y < maxY && y > 0) {
                        shownList.add(mapPoint);
                    }
                }else if (object instanceof MapGroup) {
                    MapGroup mapGroup = (MapGroup) object; {
                        Point pt = projection.toScreenLocation(new LatLng(mapGroup.lat, mapGroup.lng));
                        x = pt.x;
                        y = pt.y;
                        if (x < maxX && x > 0 && y < maxY && y > 0) {
                            for (MapPoint mapPoint:mapGroup.points) {
                                shownList.add(mapPoint);
                            }
                        }
                    }
                }
            }
            eventCallback.onLocationChanged(shownList);
        }
    }

    //求当前地图中心点到可视区域较近一侧边缘的距离
    private double getRadius(CameraPosition cameraPosition) {
        Projection projection = map.getProjection();
        //获取可视区域
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        Point ptNE = projection.toScreenLocation(bounds.northeast);
        Point ptSW = projection.toScreenLocation(bounds.southwest);
        LatLng right;
        // Picks a pixel 10 px in from the middle of an edge on the shorter axis: for a 1080 x 1920
        // view the width is not larger, so (10, 960) is used, and the result is Util.distance from
        // the camera target to that pixel's location.
        if (ptNE.x > ptSW.y) {
            right = projection.fromScreenLocation(new Point((ptNE.x) / 2, 10));
        } else {
            right = projection.fromScreenLocation(new Point(10, (ptSW.y) / 2));
        }
        //计算中心点到边缘点的距离
        return Util.distance(cameraPosition.target.latitude, cameraPosition.target.longitude, right.latitude, right.longitude);
    }

    @Override
    public void setMapType(int type) {
        // Indexes 0 and 1 both give the normal map and 2 the satellite map; any other type throws
        // ArrayIndexOutOfBoundsException.
        int[] gmap = {
                AMap.MAP_TYPE_NORMAL,
                AMap.MAP_TYPE_NORMAL,
                AMap.MAP_TYPE_SATELLITE,
        };
        map.setMapType(gmap[type]);
    }

    @Override
    public MapPoint getPoint() {
        // Returns the camera centre with the radius from getRadius; other MapPoint fields keep
        // their defaults.
        MapPoint point = new MapPoint();
        CameraPosition camera = map.getCameraPosition();
        point.lat = camera.target.latitude;
        point.lng = camera.target.longitude;
        point.radius = getRadius(map.getCameraPosition());
        return point;
    }

    /**
     * Every MapPoint or MapGroup that currently has a marker, in insertion order; whichPointShown
     * scans it, setPoints empties it and setPoint appends to it.
     */
    private List datas = new ArrayList();
    /**
     * Bumped by each setPoints call; image callbacks compare it with the value they captured, so a
     * load finishing after a newer setPoints adds no marker.
     */
    private int pointsGeneration = 0;

    @Override
    public void setPoints(int mapType, List<MapPoint> points) {
        final int generation = ++pointsGeneration;
        datas.clear();
        // Clearing the map removes every marker, including those added by setPoint.
        map.clear();
        int zoomIn = 32;

        int groupRadius = Util.dip2px(mMapView.getContext(), 30);
        // Type 0 gives one marker per point with no clustering; a numeric url is used as a
        // drawable resource id, and a url that is neither empty nor numeric keeps the default
        // marker icon.
        if (mapType == 0) {
            for (MapPoint point : points) {
                LatLng loc = new LatLng(point.lat, point.lng);
                MarkerOptions mo = new MarkerOptions()
                        .position(loc);
                if (TextUtils.isEmpty(point.url)) {
                    mo.icon(BitmapDescriptorFactory.fromResource(Constant.R_mipmap_map_pin_red));
                } else if (Util.isInteger(point.url)) {
                    mo.icon(BitmapDescriptorFactory.fromResource(Integer.parseInt(point.url)));
                }
                datas.add(point);
                map.addMarker(mo).setObject(point);

            }
        } else {
            // Any other type clusters by current screen positions, so the result depends on the
            // camera at the moment of the call.
            List<MapGroup> groups = groupPoint(points);
            for (final MapGroup group : groups) {
                LatLng loc = new LatLng(group.lat, group.lng);
                // Takes the group's last point, which the branches below use only for one-point
                // groups.
                final MapPoint point = group.points.get(group.points.size() > 0 ? group.points.size()-1 : 0);
                final MarkerOptions mo = new MarkerOptions().position(loc);
                // The ImageView serves only as Picasso's target for the downloaded bitmap; it is
                // not added to any layout here.
                ImageView marker = new ImageView(mContext);
                //合并详情
                if (isChange) {
                    int size;
                    // Icon size grows with the count n: under 30 points 15 dp, 30 to 150 points (n
                    // + 20) / 3 dp, so 100 points gives 40 dp and 150 gives 56 dp, and over 150
                    // points 50 dp. These icons carry no text and are drawn at 0.8 alpha.
                    if (group.points.size() < 30) {
                        size = Util.dip2px(mMapView.getContext(), 15);
                    }else {
                        size = group.points.size()>150 ? Util.dip2px(mMapView.getContext(), 50) : Util.dip2px(mMapView.getContext(), (group.points.size() + 20) / 3);
                    }
                    mo.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon("", Color.parseColor(colorValue), size, zoomIn)));
                    Marker m = map.addMarker(mo);
                    group.markerId = m.getId();
                    m.setObject(group);
                    m.setAlpha(0.8f);
                    datas.add(group);
                }else{
                    if (group.points.size() > 1) {
                        // Multi-point clusters show their count in an icon sized by the 30 dp
                        // groupRadius.
                        mo.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon("" + group.points.size(), Color.parseColor(colorValue), groupRadius, zoomIn)));
                        Marker m = map.addMarker(mo);
                        group.markerId = m.getId();
                        m.setObject(group);
                        datas.add(group);
                    } else {
                        // The marker is added only inside the Picasso callbacks, so it shows up
                        // asynchronously. A callback left over from an earlier setPoints call
                        // adds nothing.
                        if (!TextUtils.isEmpty(point.fileUrl)) {
                            // The file URL is signed through TransferMgr, then centre-cropped to a
                            // 40 dp square before it reaches the ImageView.
                            Picasso.with(mContext).load(TransferMgr.signUrl(point.fileUrl)).centerCrop()
                                    .resize(Util.dip2px(mContext, 40), Util.dip2px(mContext, 40))
                                    .into(marker, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            if (generation != pointsGeneration) return;
                                            // Reads the loaded image back from the ImageView and
                                            // rounds its corners before it becomes the icon.
                                            Bitmap bitmap = ((BitmapDrawable) marker.getDrawable()).getBitmap();
                                            mo.icon(BitmapDescriptorFactory.fromBitmap(Util.makeRoundCorner(bitmap)));
                                            map.addMarker(mo).setObject(group);
                                            datas.add(group);
                                        }
                                        @Override
                                        public void onError() {
                                            if (generation != pointsGeneration) return;
                                            // A failed load falls back to the count icon, which
                                            // here shows 1.
                                            mo.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon("" + group.points.size(), Color.parseColor(colorValue), groupRadius, zoomIn)));
                                            map.addMarker(mo).setObject(group);
                                            datas.add(group);
                                        }
                                    });
                        }else if (point.ectryType == 81) {
                            // Type 81 points get a composed image built from the subtype, a flag
                            // that is true when the point's radius is 0 and the gene and xgene
                            // extras, scaled to a square twice groupRadius on each side.
                            Bitmap bitmap = ImageUtil.composeZodiac(mContext, point.ectrySubType, (point.radius==0?true:false),
                                    point.getExtraInfo("gene"), point.getExtraInfo("xgene"), false);
                            mo.icon(BitmapDescriptorFactory.fromBitmap(ImageUtil.scaleImage(bitmap, groupRadius * 2, groupRadius * 2)));
                            // The group is set as this marker's object so onMarkerClick can handle
                            // the tap.
                            Marker m = map.addMarker(mo);
                            m.setObject(group);
                            datas.add(group);
                            group.markerId = m.getId();
                        } else {
                            // Any other single point gets the same count icon as a failed image
                            // load.
                            mo.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon("" + group.points.size(), Color.parseColor(colorValue), groupRadius, zoomIn)));
                            map.addMarker(mo).setObject(group);
                            datas.add(group);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setPoint(MapPoint point) {
        // Centres the camera on the point at the stored zoom and adds one more marker without
        // clearing, so repeated calls pile up markers and datas entries.
        LatLng loc = new LatLng(point.lat, point.lng);

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, zoom);
        map.moveCamera(cu);

        MarkerOptions mo = new MarkerOptions().position(loc);
        if (TextUtils.isEmpty(point.url)) {
            mo.icon(BitmapDescriptorFactory.fromResource(Constant.R_mipmap_map_pin_red));
        } else if (Util.isInteger(point.url)) {
            mo.icon(BitmapDescriptorFactory.fromResource(Integer.parseInt(point.url)));
        }
        map.addMarker(mo).setObject(point);
        datas.add(point);
    }

    @Override
    public void setMarkPopupHolder(MapPopupViewHolder holder) {
        popupHolder = holder;
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onResume() {
        // Each lifecycle call is forwarded to the MapView only once getMapView has created it.
        isResume = true;
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        isResume = false;
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void setUntouchable(boolean untouchable) {
        Log.e(TAG, "setUntouchable:==============执行了此方法 ");
        // The flag is applied as the enabled state itself, so true turns zoom controls, zoom
        // gestures and scroll gestures on and false turns them off.
        if(mMapView!=null){
            mMapView.getMap().getUiSettings().setZoomControlsEnabled(untouchable);
            mMapView.getMap().getUiSettings().setZoomGesturesEnabled(untouchable);
            mMapView.getMap().getUiSettings().setScrollGesturesEnabled(untouchable);
        }
    }

    @Override
    public List<MapPoint> getList() {
        // Recomputes the on-screen list before returning it; with no callback set nothing is
        // rebuilt, so the result may be null or left from an earlier run.
        whichPointShown(null);
        return shownList;
    }

    @Override
    public void setInitialRange(int zoom) {
        // Zooms to level 19 around the current centre whatever the zoom argument is.
        CameraUpdate cu = CameraUpdateFactory.zoomTo(19);
        map.moveCamera(cu);
    }

    @Override
    public boolean isMapReady() {
        // True once getMapView has created the map.
        return map!=null;
    }

    @Override
    public void lookAt(Double lat, Double lng, Double distance) {
        // Invalid coordinates leave the camera unchanged.
        if(!Util.validateLocation(lat,lng)){
            return;
        }
        int mapPadding;
        // The shorter measured side of the view is passed as both width and height to
        // newLatLngBounds, with zero padding, so the four points at distance north, east, south
        // and west of the target are fitted into a square of that size.
        if (mMapView.getMeasuredWidth() < mMapView.getMeasuredHeight()) {
            mapPadding = mMapView.getMeasuredWidth();
        } else {
            mapPadding = mMapView.getMeasuredHeight();
        }
        CameraUpdate cu;
        LatLng latLng = new LatLng(lat, lng);
        LatLngBounds boundsNew = new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(latLng, distance, 0))// 北
                .include(SphericalUtil.computeOffset(latLng, distance, 90))// 东
                .include(SphericalUtil.computeOffset(latLng, distance, 180))// 南
                .include(SphericalUtil.computeOffset(latLng, distance, 270))// 西
                .build();
        if (boundsNew != null) {
            cu = CameraUpdateFactory.newLatLngBounds(boundsNew, mapPadding, mapPadding, 0);
            if (map != null) {
                map.moveCamera(cu);
            }
        }
    }

    /**
     * Greedy screen-space clustering: each point joins the first existing group, in creation
     * order, whose centre lies within 30 dp in pixels, or else starts a new group. The first match
     * wins even when a later group is nearer.
     */
    private List<MapGroup> groupPoint(List<MapPoint> points) {
        int groupRadius = Util.dip2px(mMapView.getContext(), 30);
        List<MapGroup> groupPoints = new ArrayList<MapGroup>();
        Projection projection = map.getProjection();
        for (MapPoint point : points) {
            MapGroup group = null;
            Point pt = projection.toScreenLocation(new LatLng(point.lat, point.lng));
            if (groupPoints.size() > 0) {
                for (MapGroup tmp : groupPoints) {
                    double d = Math.sqrt((tmp.x - pt.x) * (tmp.x - pt.x) + (tmp.y - pt.y) * (tmp.y - pt.y));
                    if (d < groupRadius) {
                        group = tmp;
                        break;
                    }
                }
            } else {
                group = new MapGroup();
                group.x = pt.x;
                group.y = pt.y;
                // Only the very first group copies its point's fileUrl; groups started later leave
                // it unset.
                group.fileUrl = point.fileUrl;
                group.points.add(point);
                groupPoints.add(group);
                continue;
            }

            if (group == null) {
                group = new MapGroup();
                group.x = pt.x;
                group.y = pt.y;
                group.points.add(point);
                groupPoints.add(group);
            } else {
                // The centre is kept as the running mean of member pixels with integer division: a
                // one-point group at (100, 100) joined by (110, 120) moves to (105, 110).
                group.x = (group.x * group.points.size() + pt.x) / (group.points.size() + 1);
                group.y = (group.y * group.points.size() + pt.y) / (group.points.size() + 1);
                group.points.add(point);
            }
        }

        // Centres are turned back into coordinates with the same projection, so each cluster
        // marker sits at its members' mean position.
        for (MapGroup group : groupPoints) {
            LatLng loc = projection.fromScreenLocation(new Point(group.x, group.y));
            group.lat = loc.latitude;
            group.lng = loc.longitude;
        }
        return groupPoints;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Every marker's info window is the one shared popup view, showing whatever point
        // onMarkerClick last bound; popupHolder must be set before any popup opens.
        return popupHolder.popupView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The map consults this only when getInfoWindow returns null.
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping an info window sends its point to the callback; clusters with more than one
        // point do nothing here.
        if(marker.getObject()!=null){
            if (marker.getObject() instanceof MapPoint) {
                mPoint = (MapPoint) marker.getObject();
                eventCallback.callback(mPoint);

            } else if (marker.getObject() instanceof MapGroup) {
                List<MapPoint> points = ((MapGroup) marker.getObject()).points;
                if (points.size() == 1) {
                    MapPoint point = points.get(0);
                    eventCallback.callback(point);
                }
            }
        }
    }

    @Override
    public void show3D(boolean is3DChecked) {
        if (!isMapReady()) {
            return;
        }
        CameraPosition cp = map.getCameraPosition();
        // Tilts the camera to 80 degrees for 3D or 0 for flat, while the builder keeps the centre,
        // zoom and bearing of the current position.
        float tilt = is3DChecked ? 80 : 0;
        CameraPosition cpNew = new CameraPosition.Builder(cp).tilt(tilt).build();
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cpNew);
        map.moveCamera(cu);

    }
}
