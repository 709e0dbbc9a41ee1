/*
 * Plain bus message with one public int flag set by its constructor.
 */
package com.garmeren.module.zorro.event;

/**
 * Carries the form (photo or text, quiz or poll) the user picked.
 */
public class ZorroChangeFragmentEvent {
    public int flag;

    public ZorroChangeFragmentEvent(int flag) {
        this.flag = flag;
    }
}
