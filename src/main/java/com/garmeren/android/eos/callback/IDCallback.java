/*
 * ChainUtil's id adapter only ever calls the four-argument form. A missing id or info arrives as
 * an empty string, and a missing type as 0. An instance of the base class itself ignores every
 * answer.
 */
package com.garmeren.android.eos.callback;

/**
 * Answer of a chain call: success, the id it made and a second text (error or extra data). Each
 * longer form falls back to the shorter one, so a caller overrides only the form it needs.
 */
public class IDCallback {
    public void callback(boolean success) {
    }

    public void callback(boolean success, String id, String info) {
        callback(success);
    }

    public void callback(boolean success, String id, String info, int type) {
        callback(success, id, info);
    }
}
