/*
 * Another RoomPlayerHolder with nothing added; everything is inherited from the parent unchanged.
 */
package com.garmeren.module.poker;

import android.view.View;

public class RoomWatchHolder extends RoomPlayerHolder {
    public RoomWatchHolder(View itemView) {
        super(itemView);
    }
}
