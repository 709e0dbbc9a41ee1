// Stand-in for the AMap search SDK's GeocodeSearch: address and reverse lookups through Android's Geocoder on a worker thread, answered on the main thread (1000 = success).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<GeocodeAddress> found = new ArrayList<>();
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    // The city is only appended to the address text here, while the AMap service
                    // takes it as a separate filter for the city to search in.
                    String name = query.getCity() == null ? query.getLocationName() : query.getLocationName() + ", " + query.getCity();
                    List<Address> addresses = Geocoder.isPresent() ? new Geocoder(context, Locale.getDefault()).getFromLocationName(name, 10) : null;
                    if (addresses == null) {
                        code = AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR;
                    } else {
                        for (Address a : addresses) {
                            found.add(new GeocodeAddress(line(a), a.getLocality(), new LatLonPoint(a.getLatitude(), a.getLongitude())));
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
                            listener.onGeocodeSearched(new GeocodeResult(query, found), rCode);
                        }
                    }
                });
            }
        }).start();
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegeocodeAddress found = null;
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    // Only the first match is kept, and the query's radius and coordinate type go
                    // unused; the AMap service searches within that radius and treats GPS-type
                    // points as GPS coordinates.
                    List<Address> addresses = Geocoder.isPresent() ? new Geocoder(context, Locale.getDefault())
                            .getFromLocation(query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1) : null;
                    if (addresses == null || addresses.isEmpty()) {
                        code = AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR;
                    } else {
                        Address a = addresses.get(0);
                        found = new RegeocodeAddress(line(a), a.getAdminArea(), a.getLocality());
                    }
                } catch (Exception e) {
                    code = AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION;
                }
                final int rCode = code;
                final RegeocodeAddress address = found;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(new RegeocodeResult(query, address), rCode);
                        }
                    }
                });
            }
        }).start();
    }

    static String line(Address a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(a.getAddressLine(i));
        }
        return sb.length() > 0 ? sb.toString() : a.getFeatureName();
    }
}
