/*
 * Event holding an int flag, which the no-argument constructor leaves at zero.
 */
package com.garmeren.module.linglongcat.events;

public class PopFishEvent {
    public int flag;

    public PopFishEvent() {
    }

    public PopFishEvent(int flag) {
        this.flag = flag;
    }
}
