/*
 * Single-method listener through which a PayCore reports a payment's result.
 */
package com.garmeren.android.common.pay;

import android.os.Bundle;

public interface PayCallback {
    public void payCallback(int code, String payCode, Bundle extra);
}
