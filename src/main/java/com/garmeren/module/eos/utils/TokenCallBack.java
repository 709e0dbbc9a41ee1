/*
 * Result of a token request: a success flag and the token, which is null on failure.
 */
package com.garmeren.module.eos.utils;

public interface TokenCallBack {
    void callBack(boolean success, String token);
}
