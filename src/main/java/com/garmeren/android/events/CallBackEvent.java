/*
 * Wraps a single Chat in the public field data, set once by the constructor.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class CallBackEvent {
    public Chat data;

    public CallBackEvent(Chat data) {
        this.data = data;
    }
}
