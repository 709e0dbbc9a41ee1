/*
 * Field-less marker event; receivers act on its type alone.
 */
package com.garmeren.android.events.autoplay;

public class FullScreenEvent {
    public FullScreenEvent() {
    }
}
