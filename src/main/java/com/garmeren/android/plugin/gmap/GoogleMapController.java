/*
 * Adapts a Google Maps MapView to the MapController interface and reports map events through a
 * MapEventCallback. getMapView creates the view and requests the GoogleMap asynchronously; map
 * stays null until onMapReady runs, so calls that use map must wait for onInitComplete or
 * isMapReady. setPoints and setPoint add markers and record each placed MapPoint or MapGroup in
 * datas under its marker id. Marker clicks and the camera-idle visibility check both search datas
 * by that id. A single tapped point opens an info window built from the popup holder's view.
 */
package com.garmeren.android.plugin.gmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapGroup;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * As the InfoWindowAdapter, this class supplies the whole info window itself, so the map never
 * draws a default frame around it.
 */
public class GoogleMapController implements MapController, OnMapReadyCallback, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
    private static final String TAG = "GMapController";
    /**
     * Zoom level applied only by setPoint when it recentres the camera.
     */
    private float zoom = 14f;
    private MapView mMapView;
    private MapEventCallback eventCallback;
    private MapPopupViewHolder popupHolder;
    /**
     * Null until onMapReady; most methods dereference it without checking.
     */
    private GoogleMap map;
    private int markerStyle;
    /**
     * The single point whose popup was last shown; onInfoWindowClick reports this point.
     */
    private MapPoint mapPoint;

    private Context mContext;
    /**
     * Mixed list of MapPoint and MapGroup entries, each with markerId set to the marker that shows
     * it.
     */
    private List datas = new ArrayList<>();
    private List<MapPoint> shownList;
    /**
     * When true, clustered mode draws unlabelled, size-scaled circles, and a marker click never
     * opens a popup.
     */
    private boolean isChange = false;
    /**
     * Parsed with Color.parseColor each time an icon is drawn, so it must be in a form that method
     * accepts, such as "#RRGGBB".
     */
    private String colorValue;
    /**
     * Incremented by each setPoints call; pending image callbacks compare it with the value they
     * captured.
     */
    private int pointsGeneration = 0;

    @Override
    public void setMapEventCallback(final MapEventCallback mapEventCallback) {
        this.eventCallback = mapEventCallback;
    }

    @Override
    public View getMapView(Context context, Bundle savedInstanceState, String color, boolean isChange) {
        mContext = context;
        colorValue = color;
        this.isChange = isChange;

        GoogleMapOptions options = new GoogleMapOptions();
        // Requests the full interactive map rather than a static lite rendering.
        options.liteMode(false);
        mMapView = new MapView(context, options);
        mMapView.onCreate(savedInstanceState);
        mMapView.onStart();

        // onMapReady is called later, so map is still null when this method returns.
        mMapView.getMapAsync(this);
        return mMapView;
    }

    @Override
    public void setMapType(int type) {
        // Index 0 selects normal, 1 hybrid and 2 satellite.
        map.setMapType(new int[]{GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE}[type]);
    }

    @Override
    public void setPoints(int style, List<MapPoint> pins) {
        // Captured before anything is cleared, so image callbacks from earlier calls see a
        // different value and add nothing.
        final int generation = ++pointsGeneration;
        // datas and the map are cleared together so every id in datas matches a marker that is on
        // the map.
        datas.clear();
        map.clear();
        // Size of the count bubbles, 40dp; zodiac images are scaled to twice this.
        int radius = Util.dip2px(mMapView.getContext(), 40);
        // Style 0 places one marker per point with no clustering.
        if (style == 0) {
            for (MapPoint point : pins) {
                LatLng latLng = new LatLng(point.lat, point.lng);
                MarkerOptions m = new MarkerOptions().position(latLng);
                // An empty url gives the red pin, and a numeric url is used as a drawable resource
                // id; any other url sets no icon, so the map's default marker is used.
                if (TextUtils.isEmpty(point.url)) {
                    m.icon(BitmapDescriptorFactory.fromResource(Constant.R_mipmap_map_pin_red));
                } else if (Util.isInteger(point.url)) {
                    m.icon(BitmapDescriptorFactory.fromResource(Integer.parseInt(point.url)));
                }
                // The marker id is written back onto the caller's MapPoint.
                point.markerId = map.addMarker(m).getId();
                datas.add(point);
            }

        } else {
            // Clusters are built from the current projection, so the same points group differently
            // at other zoom levels.
            List<MapGroup> groups = groupPoint(pins);
            for (final MapGroup group : groups) {
                LatLng latLng = new LatLng(group.lat, group.lng);
                final MarkerOptions m = new MarkerOptions().position(latLng);
                final ImageView imageView = new ImageView(mContext);
                if (isChange) {
                    // Fewer than 30 points gives 15dp and more than 150 gives 50dp; otherwise the
                    // size is (n+20)/3 dp, e.g. 40 points give 20dp and 100 points give 40dp.
                    int size = group.points.size() < 30 ? Util.dip2px(mMapView.getContext(), 15) : group.points.size() > 150 ? Util.dip2px(mMapView.getContext(), 50) : Util.dip2px(mMapView.getContext(), (group.points.size() + 20) / 3);
                    m.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon("", Color.parseColor(colorValue), size, 32)));
                    Marker marker = map.addMarker(m);
                    marker.setAlpha(0.8f);
                    group.markerId = marker.getId();
                    datas.add(group);
                } else {
                    // A group of several points shows its count in a bubble.
                    if (group.points.size() > 1) {
                        m.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon(group.points.size() + "", Color.parseColor(colorValue), radius, 32)));
                        group.markerId = map.addMarker(m).getId();
                        datas.add(group);
                    } else {
                        // Groups from groupPoint always hold at least one point, so here the index
                        // is 0 and home is the group's only point.
                        MapPoint home = group.points.get(group.points.size() > 0 ? group.points.size() - 1 : 0);
                        if (!TextUtils.isEmpty(home.fileUrl)) {
                            // The image loads asynchronously, so the marker is added and recorded
                            // in datas only when the callback fires. Until then the group has no
                            // marker, and a callback left over from an earlier setPoints call
                            // adds nothing.
                            Picasso.with(mContext)
                                    .load(TransferMgr.signUrl(home.fileUrl))
                                    .centerCrop()
                                    .resize(Util.dip2px(mContext, 40), Util.dip2px(mContext, 40))
                                    .into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // Drops the result if setPoints has run again since
                                            // this image was requested.
                                            if (generation != pointsGeneration) return;
                                            // The ImageView is never attached to a window; it
                                            // serves only as Picasso's target, and its bitmap is
                                            // rounded before use as the icon.
                                            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                            bitmap = Util.makeRoundCorner(bitmap);
                                            m.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                            Marker marker = map.addMarker(m);
                                            datas.add(group);
                                            group.markerId = marker.getId();
                                        }

                                        @Override
                                        public void onError() {
                                            if (generation != pointsGeneration) return;
                                            // When the image fails to load, the marker falls back
                                            // to a count bubble showing "1".
                                            m.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon(group.points.size() + "", Color.parseColor(colorValue), radius, 32)));

                                            Marker marker = map.addMarker(m);
                                            datas.add(group);
                                            group.markerId = marker.getId();
                                        }
                                    });
                        } else if (home.ectryType == 81) {
                            // The icon is composed from the point's sub type, whether its radius
                            // is 0 and its "gene" and "xgene" extras, then scaled to a 2*radius
                            // square, 80dp.
                            Bitmap bitmap = ImageUtil.composeZodiac(mContext, home.ectrySubType, home.radius == 0, home.getExtraInfo("gene"), home.getExtraInfo("xgene"), false);
                            bitmap = ImageUtil.scaleImage(bitmap, 2 * radius, 2 * radius);
                            m.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            Marker marker = map.addMarker(m);
                            datas.add(group);
                            group.markerId = marker.getId();
                        } else {
                            // Any other single point gets a count bubble showing "1".
                            m.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon(group.points.size() + "", Color.parseColor(colorValue), radius, 32)));
                            Marker marker = map.addMarker(m);
                            datas.add(group);
                            group.markerId = marker.getId();
                        }
                    }
                }
            }
        }
    }

    /**
     * The position argument is not read and the projection comes from the map, so getList can pass
     * null.
     */
    private void whichPointShown(CameraPosition position) {
        if (eventCallback != null) {
            Projection p = map.getProjection();
            LatLngBounds llb = p.getVisibleRegion().latLngBounds;
            Point ne = p.toScreenLocation(llb.northeast);
            Point sw = p.toScreenLocation(llb.southwest);
            // The northeast corner gives the right edge x, and the southwest corner gives the
            // bottom edge y.
            int maxX = ne.x;
            int maxY = sw.y;
            // A new list each time, so a list returned earlier by getList is left unchanged.
            shownList = new ArrayList<>();
            for (Object data : datas) {
                if (data instanceof MapPoint) {
                    MapPoint point = (MapPoint) data;
                    Point sitePont = p.toScreenLocation(new LatLng(point.lat, point.lng));
                    // Only points strictly inside the screen rectangle count; a point exactly on
                    // an edge is left out.
                    if (sitePont.x < maxX && sitePont.x > 0 && sitePont.y < maxY && sitePont.y > 0) {
                        shownList.add(point);
                    }
                } else if (data instanceof MapGroup) {
                    MapGroup group = (MapGroup) data;
                    Point sitePont = p.toScreenLocation(new LatLng(group.lat, group.lng));
                    if (sitePont.x < maxX && sitePont.x > 0 && sitePont.y < maxY && sitePont.y > 0) {
                        // A group counts as visible by its centroid alone, and then all of its
                        // points are reported, even any that lie off screen.
                        for (MapPoint point : group.points) {
                            shownList.add(point);
                        }
                    }
                }
            }
            // Fires even when no point is visible, passing an empty list.
            eventCallback.onLocationChanged(shownList);
        }
    }

    private double getRadius(CameraPosition position) {

        Projection p = map.getProjection();
        LatLngBounds llb = p.getVisibleRegion().latLngBounds;
        Point ne = p.toScreenLocation(llb.northeast);
        Point sw = p.toScreenLocation(llb.southwest);
        LatLng latLng;
        // Compares the screen width, taken from the right edge, with the height, taken from the
        // bottom edge.
        if (ne.x > sw.y) {
            latLng = p.fromScreenLocation(new Point(ne.x / 2, 10));
        } else {
            // E.g. on a 1080x1920 view the height is larger, so the sample is (10, 960), at the
            // left edge at mid height, and the radius spans about half the shorter side.
            latLng = p.fromScreenLocation(new Point(10, sw.y / 2));
        }
        // The radius is the distance from the camera target to that sample point, as Util.distance
        // computes it.
        return Util.distance(position.target.latitude, position.target.longitude, latLng.latitude, latLng.longitude);
    }

    @Override
    public MapPoint getPoint() {
        // Builds a new MapPoint from the camera target and visible radius; it is not added to
        // datas or drawn.
        MapPoint point = new MapPoint();
        CameraPosition position = map.getCameraPosition();
        point.lat = position.target.latitude;
        point.lng = position.target.longitude;
        point.radius = getRadius(map.getCameraPosition());
        return point;
    }

    @Override
    public void setPoint(MapPoint point) {
        LatLng latLng = new LatLng(point.lat, point.lng);
        // Jumps without animation and replaces the current zoom with zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        MarkerOptions m = new MarkerOptions().position(latLng);
        if (TextUtils.isEmpty(point.url)) {
            m.icon(BitmapDescriptorFactory.fromResource(Constant.R_mipmap_map_pin_red));
        } else if (Util.isInteger(point.url)) {
            m.icon(BitmapDescriptorFactory.fromResource(Integer.parseInt(point.url)));
        }
        // Unlike setPoints, nothing is cleared first, so repeated calls add markers until the next
        // setPoints.
        point.markerId = map.addMarker(m).getId();
        datas.add(point);
    }

    @Override
    public void setMarkPopupHolder(MapPopupViewHolder mapPopupViewHolder) {
        this.popupHolder = mapPopupViewHolder;
    }

    @Override
    public void onDestroy() {
        // mMapView exists only after getMapView, hence the null checks in each forwarding method.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null) mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMapView != null) mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void setUntouchable(boolean enable) {
        // Passing true enables the zoom controls and the zoom and scroll gestures; false disables
        // all three.
        map.getUiSettings().setZoomControlsEnabled(enable);
        map.getUiSettings().setZoomGesturesEnabled(enable);
        map.getUiSettings().setScrollGesturesEnabled(enable);
    }

    @Override
    public List<MapPoint> getList() {
        // Also fires eventCallback.onLocationChanged with the list as a side effect.
        whichPointShown(null);
        return shownList;
    }

    @Override
    public void setInitialRange(int range) {
        // The range is used directly as a zoom level and animated.
        map.animateCamera(CameraUpdateFactory.zoomTo(range));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initialises the Maps SDK so BitmapDescriptorFactory can be used when markers are added.
        MapsInitializer.initialize(mContext);
        map = googleMap;
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // map is assigned before onInitComplete, so the callback may call setPoints, but the
        // listeners below are registered only after it returns.
        if (eventCallback != null) {
            eventCallback.onInitComplete();
        }

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {

            }
        });

        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // On idle, the visible points are reported first, then the centre, radius and
                // zoom.
                CameraPosition cameraPosition = map.getCameraPosition();
                double radius = getRadius(cameraPosition);
                whichPointShown(cameraPosition);
                eventCallback.onLocationChanged(cameraPosition.target.latitude, cameraPosition.target.longitude, radius, cameraPosition.zoom);
            }
        });

        map.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {

            }
        });
        map.setInfoWindowAdapter(this);
        map.setOnInfoWindowClickListener(this);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Takes the first datas entry whose marker id matches; a group contributes all of
                // its points.
                List<MapPoint> pinList = new ArrayList<MapPoint>();
                for (Object data : datas) {
                    if (data instanceof MapPoint) {
                        MapPoint point = (MapPoint) data;
                        if (point.markerId.equals(marker.getId())) {
                            pinList.add(point);
                            break;
                        }
                    } else if (data instanceof MapGroup) {
                        MapGroup group = (MapGroup) data;
                        if (group.markerId.equals(marker.getId())) {
                            pinList.addAll(group.points);
                            break;
                        }
                    }
                }
                // A popup needs exactly one point whose style is not 6, a popup holder, and
                // isChange off; entry types 81 and 51 go to the callback instead.
                if (pinList.size() == 1 && pinList.get(0).style != 6 && popupHolder != null && !isChange) {
                    mapPoint = pinList.get(0);
                    if (mapPoint.ectryType == 81 || mapPoint.ectryType == 51) {
                        eventCallback.callback(mapPoint);
                    } else {
                        marker.setTitle("google map");
                        // bindData fills the holder's view before showInfoWindow makes the map
                        // call getInfoWindow, which returns that view.
                        popupHolder.bindData(mapPoint);
                        marker.showInfoWindow();
                    }
                } else {
                    // Otherwise the whole list goes to the callback, and it is empty if no entry
                    // matched.
                    eventCallback.callback(pinList);
                }
                // Returning true consumes the click, so the map's default marker-click behaviour
                // does not run.
                return true;
            }
        });
    }

    @Override
    public boolean isMapReady() {
        return map != null;
    }

    @Override
    public void show3D(boolean on) {
        if (!isMapReady()) return;
        CameraPosition oldPos = map.getCameraPosition();
        float tilt = on ? 80 : 0;
        // Keeps the target, zoom and bearing of the current position and changes only the tilt.
        CameraPosition pos = new CameraPosition.Builder(oldPos).tilt(tilt).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    @Override
    public void lookAt(Double latitude, Double longitude, Double radius) {
        // Invalid coordinates leave the camera where it is.
        if (!Util.validateLocation(latitude, longitude)) return;

        int viewWidth;
        // Uses the shorter measured side so the fitted region is a square that fits inside the
        // view.
        if (mMapView.getMeasuredWidth() < mMapView.getMeasuredHeight()) {
            viewWidth = mMapView.getMeasuredWidth();
        } else {
            viewWidth = mMapView.getMeasuredHeight();
        }
        LatLng latLng = new LatLng(latitude, longitude);

        // Measured size is 0 before layout, so the camera is only recentred and the zoom is left
        // unchanged.
        if (viewWidth > 0) {
            LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
            // Offsets the centre by radius toward bearings 0, 90, 180 and 270, giving a box that
            // spans the radius on each side.
            LatLng north = SphericalUtil.computeOffset(latLng, radius, 0);
            LatLng east = SphericalUtil.computeOffset(latLng, radius, 90);
            LatLng south = SphericalUtil.computeOffset(latLng, radius, 180);
            LatLng west = SphericalUtil.computeOffset(latLng, radius, 270);
            boundBuilder.include(north);
            boundBuilder.include(east);
            boundBuilder.include(south);
            boundBuilder.include(west);

            LatLngBounds bounds = boundBuilder.build();
            if (bounds != null) {
                // Fits the box into a viewWidth square with 20px padding; e.g. a 1080x1920 view
                // uses a 1080 square.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, viewWidth, viewWidth, 20);
                if (map != null) {
                    map.moveCamera(update);
                }
            }
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
            if (map != null) {
                map.moveCamera(update);
            }
        }

    }

    /**
     * Greedy clustering in screen pixels: each point joins the first group whose current centroid
     * lies within 30dp, or else starts a new one, so the result depends on the order of the input.
     */
    private List<MapGroup> groupPoint(List<MapPoint> points) {
        int radius = Util.dip2px(mMapView.getContext(), 30);
        List<MapGroup> groups = new ArrayList<>();
        Projection projection = map.getProjection();
        for (MapPoint point : points) {
            Point sitePont = projection.toScreenLocation(new LatLng(point.lat, point.lng));
            // The first point always starts a group; each group keeps the fileUrl of the point
            // that started it.
            if (groups.size() == 0) {
                MapGroup group = new MapGroup();
                group.x = sitePont.x;
                group.y = sitePont.y;
                group.lat = point.lat;
                group.fileUrl = point.fileUrl;
                group.lng = point.lng;
                group.points.add(point);
                groups.add(group);
                continue;
            }
            MapGroup group = null;
            for (MapGroup group0 : groups) {
                // Euclidean distance in pixels between the group centroid and the point.
                double dis = Math.sqrt((group0.x - sitePont.x) * ((group0.x - sitePont.x)) + (group0.y - sitePont.y) * (group0.y - sitePont.y));
                if (dis < radius) {
                    group = group0;
                    break;
                }
            }
            if (group == null) {
                group = new MapGroup();
                group.x = sitePont.x;
                group.y = sitePont.y;
                group.lat = point.lat;
                group.lng = point.lng;
                group.fileUrl = point.fileUrl;
                group.points.add(point);
                groups.add(group);
            } else {
                //求相对重心
                group.x = (group.x * group.points.size() + sitePont.x) / (group.points.size() + 1);
                // Together with x above, this keeps an integer running mean taken before the point
                // is added, e.g. a centroid at x=100 with one point and a new point at x=131 gives
                // (100+131)/2 = 115.
                group.y = (group.y * group.points.size() + sitePont.y) / (group.points.size() + 1);
                group.points.add(point);
            }
        }


        // Converts each pixel centroid back to coordinates so the marker sits at the cluster's
        // centre; if conversion returns null, the first point's coordinates stay.
        for (MapGroup group : groups) {
            LatLng loc = projection.fromScreenLocation(new Point(group.x, group.y));
            if (loc != null) {
                group.lat = loc.latitude;
                group.lng = loc.longitude;
            }
        }

        return groups;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The same holder view is returned for any marker; it is shown only through the click
        // path, which requires popupHolder to be set.
        return popupHolder.popupView;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Reports the point whose popup was last opened, not the marker passed in.
        eventCallback.callback(mapPoint);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Not consulted for content, because getInfoWindow already supplies the whole window.
        return null;
    }
}
