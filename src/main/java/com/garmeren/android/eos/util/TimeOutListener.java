/*
 * The single callback a TimeOutHelper invokes on the main thread at expiry.
 */
package com.garmeren.android.eos.util;

public interface TimeOutListener {
    void TimeOutCallBack();
}
