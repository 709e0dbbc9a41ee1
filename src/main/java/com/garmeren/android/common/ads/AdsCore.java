/*
 * Contract for a loaded ads module: insert an ad of a LAYOUT_ type into a view, then release it.
 */
package com.garmeren.android.common.ads;

import android.content.Context;
import android.view.ViewGroup;

public interface AdsCore {

	int LAYOUT_BARNER = 0;
	int LAYOUT_RECTANGLE = 1;
	int LAYOUT_AUTO = 2;
	void insertAds(Context context, ViewGroup insertView, int type);
	void destroy();
}
