/*
 * Bus event that holds a single integer, giftNum, set by its constructor.
 */
package com.garmeren.module.elridex;

public class GiftSelectEvent {
   public int giftNum;

    public GiftSelectEvent(int giftNum) {
        this.giftNum = giftNum;
    }
}
