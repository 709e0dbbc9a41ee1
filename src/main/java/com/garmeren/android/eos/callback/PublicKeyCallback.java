/*
 * getPublicKey answers here at once: an EOS-prefixed key, or false and null when the private key
 * won't parse.
 */
package com.garmeren.android.eos.callback;

public interface PublicKeyCallback {
    void callback(boolean success, String publicKey);
}
