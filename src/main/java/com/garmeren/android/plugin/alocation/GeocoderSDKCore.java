/*
 * Offers address search backed by the AMap search services: forward geocoding from an address,
 * reverse geocoding from a coordinate, and keyword POI search near the configured position.
 * setContext must run first, because it creates the shared GeocodeSearch and the listener that
 * serves both geocode methods. Each search stores its callback in a field and returns at once, and
 * the listener later reads that field. A second call made before a result arrives therefore has
 * both results delivered to the newer callback.
 */
package com.garmeren.android.plugin.alocation;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.location.GeocoderCore;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;

import java.util.ArrayList;
import java.util.List;

public class GeocoderSDKCore implements GeocoderCore {
    private Context mContext;
    private GeocodeSearch geocoderSearch;
    private SearchGeoCallback geoCallback;
    private SearchAddressCallback addressCallback;
    /**
     * This is the callback for keyword POI searches, kept apart from geoCallback so POI and
     * geocode results do not share a receiver.
     */
    private SearchGeoCallback keyAddressCallBack;
    private PoiSearch poiSearch;
    private PoiSearch.Query searchQuery;

    @Override
    public void setContext(Context ctx) {
        mContext = ctx;
        geocoderSearch = new GeocodeSearch(ctx);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult geocodeResult, int rCode) {
                // A result with no reverse-geocode callback registered is dropped.
                if (addressCallback != null) {
                    if (rCode == 1000) {
                        // 返回码正确
                        RegeocodeAddress regeocodeAddress = geocodeResult.getRegeocodeAddress();
                        // The second value is the city, or the province when the city string is
                        // null or empty.
                        GpsLocation loc = new GpsLocation(regeocodeAddress.getFormatAddress(), TextUtils.isEmpty(regeocodeAddress.getCity()) ? regeocodeAddress.getProvince() : regeocodeAddress.getCity());
                        addressCallback.callback(true, loc);
                    } else {
                        // Any other return code reports failure with a null location.
                        addressCallback.callback(false, null);
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                if (geoCallback != null) {
                    // The list is created before the code check, so the callback always receives a
                    // non-null list, which is empty when nothing matched.
                    List<GpsLocation> locations = new ArrayList<>();
                    if (rCode == 1000) {
                        List<GeocodeAddress> gaddresses = geocodeResult.getGeocodeAddressList();
                        if (gaddresses != null && gaddresses.size() > 0) {
                            for (int i = 0; i < gaddresses.size(); i++) {
                                // Each match becomes a GpsLocation of latitude, longitude,
                                // formatted address and city, kept in the service's order.
                                locations.add(new GpsLocation(gaddresses.get(i).getLatLonPoint().getLatitude(), gaddresses.get(i).getLatLonPoint().getLongitude(), gaddresses.get(i).getFormatAddress(), gaddresses.get(i).getCity()));
                            }
                        }
                        geoCallback.callback(true, locations);
                    } else {
                        geoCallback.callback(true, locations);
                    }
                }

            }
        });
    }

    @Override
    public void searchGeoByAddress(String address, SearchGeoCallback callback) {
        geoCallback = callback;
        // A null city is passed, so the query is not tied to a city.
        GeocodeQuery query = new GeocodeQuery(address, null);
        // The search runs asynchronously, and its result arrives in onGeocodeSearched through
        // geoCallback.
        geocoderSearch.getFromLocationNameAsyn(query);
    }

    @Override
    public void searchAddressByGeo(double latitude, double longitude, SearchAddressCallback callback) {
        addressCallback = callback;
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        // The search radius is 100 metres around the point, and the coordinate type is AMAP.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100f, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    @Override
    public void searchAddressByKey(String keyWord, SearchGeoCallback callback) {
        keyAddressCallBack = callback;
        // An empty category and a null city are passed, so only the keyword and the bound set
        // below narrow the search.
        searchQuery = new PoiSearch.Query(keyWord, "", null);
        // At most 50 POIs come back, because only the first page is requested.
        searchQuery.setPageSize(50);
        // Each call builds a new PoiSearch and listener, so earlier searches keep their own
        // listener objects but report through the shared keyAddressCallBack field.
        poiSearch = new PoiSearch(mContext, searchQuery);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                if (keyAddressCallBack != null) {
                    List<GpsLocation> locations = new ArrayList<>();
                    if (rCode == 1000) {
                        ArrayList<PoiItem> pois = poiResult.getPois();
                        if (pois != null && pois.size() > 0) {
                            for (int i = 0; i < pois.size(); i++) {
                                // For POIs, the POI title stands in for the address and the city
                                // name for the city.
                                locations.add(new GpsLocation(pois.get(i).getLatLonPoint().getLatitude(), pois.get(i).getLatLonPoint().getLongitude(), pois.get(i).getTitle(), pois.get(i).getCityName()));
                            }
                        }
                        keyAddressCallBack.callback(true, locations);
                    } else {
                        keyAddressCallBack.callback(true, locations);
                    }
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int rCode) {

            }
        });
        // The bound is a 1000-metre circle around the position in AppConfiguration, not around the
        // keyword. It must be set before searchPOIAsyn to apply.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(AppConfiguration.get().lat, AppConfiguration.get().lng), 1000));
        poiSearch.searchPOIAsyn();
    }
}
