/*
 * Wraps the optionally loaded ads module so callers can insert and destroy ads without checking
 * whether it exists; without it both calls do nothing.
 */
package com.garmeren.android.common.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.garmeren.android.common.PluginManager;

public class AdsProxy {

	private AdsCore core;
	
	public AdsProxy() {
		Object plugin = PluginManager.pluginAds();
		if(plugin!=null){
			core = (AdsCore) plugin;
		}
	}
	
	public void insertAds(Context context, ViewGroup insertView, int type) {
		if(core !=null){
			core.insertAds(context, insertView, type);
		}
	}

	public void destroy(){
		if(core !=null){
			core.destroy();
		}
	}
}
