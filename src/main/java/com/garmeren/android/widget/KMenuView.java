/*
 * Abstract base for menu views built for an Activity: it keeps the activity and a content view
 * field. Subclasses supply the view and apply the count, title, styles and entry data.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.model.Entry;

import java.util.List;

public abstract class KMenuView {
	protected Activity mActivity;
	protected View contentView;	
	
	public abstract View getContentView();
	
	public KMenuView(Activity activity) {	
		this.mActivity = activity;
	}
	
	public abstract void redraw();
	
	public abstract void setCount(int count);
	
	public abstract void setTitle(String title);	

	public abstract void setStyle(int type);

	public abstract void setData(List<Entry> data);

	public abstract void setKmenuMenuStyle(int type);
}
