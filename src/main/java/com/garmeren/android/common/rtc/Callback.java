/*
 * Single-method listener passed to RTCCore.setCallback, offering one onClose notification.
 */
package com.garmeren.android.common.rtc;

public interface Callback {
    void onClose();
}
