/*
 * Callback that TimeHelper's setTimer overload drives with each tick cast to int.
 */
package com.garmeren.android.eos.util;

public interface TimeStateListener {
    /**
     * Time since the timer started, in tenths of a second.
     */
    void TimeStateCallBack(int duration);
}
