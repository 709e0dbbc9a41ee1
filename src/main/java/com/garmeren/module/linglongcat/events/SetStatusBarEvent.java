/*
 * Event carrying one Bitmap, stored as given with no null check.
 */
package com.garmeren.module.linglongcat.events;

import android.graphics.Bitmap;

public class SetStatusBarEvent {
    public Bitmap bitmap;

    public SetStatusBarEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
