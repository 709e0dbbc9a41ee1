/*
 * Holds one int filter code; the field's 0 default is always replaced by the constructor.
 */
package com.garmeren.android.events.broadcast;

/**
 * 修改滤镜
 *
 * @see #cameraFilter
 */
public class ChangeFilterEvent {
    public int cameraFilter = 0;

    public ChangeFilterEvent(int cameraFilter) {
        this.cameraFilter = cameraFilter;
    }
}
