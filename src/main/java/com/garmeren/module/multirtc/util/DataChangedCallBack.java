/*
 * Single-method callback that receives one int value when invoked.
 */
package com.garmeren.module.multirtc.util;

public interface DataChangedCallBack {
    void changed(int value);
}
