/*
 * Answers forward and reverse geocoding requests with the platform Geocoder and reports results
 * through callbacks. setContext must run first, because it creates the Geocoder that every search
 * uses. Each search starts its own thread, blocks there on the Geocoder, and calls the callback on
 * that background thread, not the caller's. Forward searches report success with a possibly empty
 * list of GpsLocation, or failure with null on IOException.
 */
package com.garmeren.android.plugin.glocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.garmeren.android.common.location.GeocoderCore;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocoderSDKCore implements GeocoderCore{
	private Geocoder geocoder;
	private Context mContext;
	private SearchAddressCallback addressCallback;
	private SearchGeoCallback geoCallback;
	
	@Override
	public void setContext(Context context){
		mContext = context;
		geocoder = new Geocoder(mContext);
	}

	@Override
	public void searchGeoByAddress(final String address, SearchGeoCallback searchGeoCallback) {
		this.geoCallback = searchGeoCallback;
		new Thread(){
			@Override
			public void run(){
				try {
					// Asks for at most 100 matches; searchAddressByKey runs the same conversion
					// with at most 50.
					List addressList = geocoder.getFromLocationName(address, 100);
					List result = new ArrayList<GpsLocation>();
					if(addressList  != null && addressList.size() > 0){
						if(geoCallback != null){
							for(int index = 0; index < addressList.size(); ++ index){
								// The name joins the first address line and the feature name with
								// no separator; for example, 1 Main St and Cafe give 1 Main
								// StCafe. A null part shows up as the text null.
								result.add(new GpsLocation(((Address)addressList.get(index)).getLatitude(), ((Address)addressList.get(index)).getLongitude(), ((Address)addressList.get(index)).getAddressLine(0) + ((Address)addressList.get(index)).getFeatureName(), ((Address)addressList.get(index)).getLocality()));
							}
							geoCallback.callback(true, result);
						}
					}else{
						// Finding no match still counts as success and is delivered as an empty
						// list.
						geoCallback.callback(true, result);
					}
				} catch (IOException e) {
					e.printStackTrace();
					geoCallback.callback(false, null);
				}
				
			}
		}.start();
	}

	@Override
	public void searchAddressByGeo(final double lat, final double lng, SearchAddressCallback callback) {
		this.addressCallback = callback;
		new Thread(){
			@Override
			public void run(){
				try {
					// Only the closest match is used, so a single result is requested.
					List  addressList = geocoder.getFromLocation(lat, lng, 1);
					if(addressList  != null && addressList.size() > 0){
						if(addressCallback != null){
							Address address = (Address) addressList.get(0);
							String addressStr = "";
							// The index runs up to getMaxAddressLineIndex inclusive and each line
							// gets a trailing space. Lines A and B give A B with a space at the
							// end, and an address with no lines gives an empty string.
							for(int index = 0; index <= address.getMaxAddressLineIndex(); ++ index){
								addressStr += address.getAddressLine(index) + " ";
							}
							GpsLocation location = new GpsLocation(addressStr, address.getPremises());
							addressCallback.callback(true, location);
						}
					}else{
						// Unlike the forward searches, finding no match here is reported as
						// failure with null.
						addressCallback.callback(false, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
					addressCallback.callback(false, null);
				}
			}
		}.start();
	}

	@Override
	public void searchAddressByKey(final String key, SearchGeoCallback callback) {
		this.geoCallback = callback;
		new Thread(){
			@Override
			public void run(){
				try {
					List addressList = geocoder.getFromLocationName(key, 50);
					List result = new ArrayList<GpsLocation>();
					if(addressList  != null && addressList.size() > 0){
						if(geoCallback != null){
							for(int index = 0; index < addressList.size(); ++ index){
								result.add(new GpsLocation(((Address)addressList.get(index)).getLatitude(), ((Address)addressList.get(index)).getLongitude(), ((Address)addressList.get(index)).getAddressLine(0) + ((Address)addressList.get(index)).getFeatureName(), ((Address)addressList.get(index)).getLocality()));
							}
							geoCallback.callback(true, result);
						}
					}else{
						geoCallback.callback(true, result);
					}
				} catch (IOException e) {
					e.printStackTrace();
					geoCallback.callback(false, null);
				}
				
			}
		}.start();
	}
}
