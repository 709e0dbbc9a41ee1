/*
 * Loads the region-chosen geocoding module, hands it the Context, and forwards each search to it.
 */
package com.garmeren.android.common.location;

import android.content.Context;

import com.garmeren.android.common.PluginManager;

public class GeocoderProxy {

	private GeocoderCore core;
	
	public GeocoderProxy(Context context) {
		init(context);
	}
	
	/**
	 * Can be called again to reload the module; if loading yields null, core keeps its previous
	 * value.
	 */
	public void init(Context context) {
		Object plugin = PluginManager.pluginGeocoder();
		if(plugin!=null){
			core = (GeocoderCore) plugin;
			core.setContext(context);
		}
	}
	
	/**
	 * Without a module the callback is never invoked, so a caller waiting on it gets no answer.
	 */
	public void searchGeoByAddress(String city, SearchGeoCallback callback) {
		if(core !=null){
			core.searchGeoByAddress(city, callback);
		}
	}
	
	public void searchAddressByGeo(double lat, double lng, SearchAddressCallback callback) {
		if(core !=null){
			core.searchAddressByGeo(lat, lng, callback);
		}
	}

	public void searchAddressByKey(String key, SearchGeoCallback callback) {
		if(core !=null){
			core.searchAddressByKey(key, callback);
		}
	}
}
