// Stand-in for the AMap search SDK's PoiSearch: keyword place search through Android's Geocoder, limited to a bound around a point, answered on the main thread (1000 = success).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return query;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return radiusInMeters;
        }
    }

    private final Context context;
    private final Query query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<PoiItem> found = new ArrayList<>();
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    List<Address> addresses = null;
                    if (Geocoder.isPresent()) {
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        if (bound != null) {
                            // The AMap search bound is a circle, but here it becomes a
                            // latitude/longitude box at 111320 metres per degree of latitude. A
                            // 1000 m range gives dLat ≈ 0.00898°, and at latitude 60° (cos 0.5)
                            // dLng ≈ 0.01796°. The box's corners lie about 1.41 times the range
                            // from the centre, so results there fall outside the circle the AMap
                            // service would use.
                            double dLat = bound.getRange() / 111320.0;
                            double dLng = dLat / Math.max(0.01, Math.cos(Math.toRadians(bound.getCenter().getLatitude())));
                            // The query's category and city are never used, and the page size only
                            // caps how many results the Geocoder returns; the AMap search also
                            // filters by category and city.
                            addresses = geocoder.getFromLocationName(query.getQueryString(), query.getPageSize(),
                                    bound.getCenter().getLatitude() - dLat, bound.getCenter().getLongitude() - dLng,
                                    bound.getCenter().getLatitude() + dLat, bound.getCenter().getLongitude() + dLng);
                        } else {
                            addresses = geocoder.getFromLocationName(query.getQueryString(), query.getPageSize());
                        }
                    }
                    if (addresses == null) {
                        code = AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR;
                    } else {
                        for (int i = 0; i < addresses.size(); i++) {
                            Address a = addresses.get(i);
                            String title = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
                            // The id is this result's index in the list, not an AMap place id, so
                            // the same place can get another id in the next search.
                            PoiItem item = new PoiItem(String.valueOf(i), new LatLonPoint(a.getLatitude(), a.getLongitude()), title, a.getAddressLine(0));
                            item.setCityName(a.getLocality());
                            found.add(item);
                        }
                    }
                } catch (Exception e) {
                    code = AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION;
                }
                final int rCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPoiSearched(new PoiResult(found), rCode);
                        }
                    }
                });
            }
        }).start();
    }
}
