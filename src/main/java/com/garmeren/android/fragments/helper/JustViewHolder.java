/*
 * View holder for Entry items whose data binding and tile width are no-ops, so the item view stays
 * exactly as inflated.
 */
package com.garmeren.android.fragments.helper;

import android.view.View;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class JustViewHolder extends BaseViewHolder<Entry> {

    public JustViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Entry data) {

    }

    @Override
    public void setTileWidth(int width) {

    }
}
