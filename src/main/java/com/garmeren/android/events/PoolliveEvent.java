/*
 * Wraps a single final int flag.
 */
package com.garmeren.android.events;

public class PoolliveEvent {
    public final int flag;

    public PoolliveEvent(int flag) {
        this.flag = flag;
    }
}
