/*
 * Lets a caller read card views, their count and base elevation.
 */
package com.garmeren.android.widget;

import android.support.v7.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    CardView getCardViewAt(int position);

    int getCount();

    float getBaseElevation();
}
