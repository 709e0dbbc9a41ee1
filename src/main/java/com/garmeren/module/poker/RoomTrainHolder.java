/*
 * A RoomPlayerHolder with nothing added; all of its binding comes from the parent.
 */
package com.garmeren.module.poker;

import android.view.View;

public class RoomTrainHolder extends RoomPlayerHolder {
    public RoomTrainHolder(View itemView) {
        super(itemView);
    }
}
