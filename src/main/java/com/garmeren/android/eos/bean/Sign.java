/*
 * Immutable holder of one signature; ChainUtil.sign fills it with 128 hex digits.
 */
package com.garmeren.android.eos.bean;

public class Sign {
    private String signature;

    public Sign(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}
