/*
 * Contract for a geocoding module that takes a Context, then answers address, coordinate and
 * keyword searches through callbacks.
 */
package com.garmeren.android.common.location;

import android.content.Context;

public interface GeocoderCore {

	void setContext(Context context);
	void searchGeoByAddress(String city, SearchGeoCallback callback);
	void searchAddressByGeo(double lat, double lng, SearchAddressCallback callback);
	void searchAddressByKey(String key, SearchGeoCallback callback);
}
