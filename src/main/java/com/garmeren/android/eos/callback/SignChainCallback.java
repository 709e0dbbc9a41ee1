/*
 * sign answers here at once with the signature, or with false and null when signing throws.
 */
package com.garmeren.android.eos.callback;

import com.garmeren.android.eos.bean.Sign;

public interface SignChainCallback {
    void callback(boolean success, Sign sign);
}
