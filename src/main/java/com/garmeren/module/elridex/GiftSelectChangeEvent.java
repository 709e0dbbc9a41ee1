/*
 * Bus event that holds a single integer, num, set by its constructor.
 */
package com.garmeren.module.elridex;

public class GiftSelectChangeEvent {
    public int num;

    public GiftSelectChangeEvent(int num) {
        this.num = num;
    }


}
