/*
 * Plain holder that carries a single int position in a public field.
 */
package com.garmeren.android.fragments.split;

public class PositionEvent {

    public int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
