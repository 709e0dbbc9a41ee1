package com.garmeren.android.common.map;

import android.view.View;

/**
 * The info window a map plugin shows over a tapped marker.
 */
public abstract class MapPopupViewHolder {
    public View popupView;

    public MapPopupViewHolder(View view) {
        this.popupView = view;
    }

    public abstract void bindData(MapPoint point);
}
