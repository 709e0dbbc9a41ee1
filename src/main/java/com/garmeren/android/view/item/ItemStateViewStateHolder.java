/*
 * Binds nothing: the holder only wraps its item view, and bindData and setTileWidth leave the view
 * as inflated.
 */
package com.garmeren.android.view.item;

import android.view.View;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemStateViewStateHolder extends BaseViewHolder<Entry> {
	public ItemStateViewStateHolder(View itemView) {
		super(itemView);

	}

	@Override
	public void bindData(Entry item) {

	}

	@Override
	public void setTileWidth(int width) {

	}
}
