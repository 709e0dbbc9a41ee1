/*
 * Wraps one User reference.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.User;

public class UserJoinUsEvent {
    public User user;

    public UserJoinUsEvent(User user) {
        this.user = user;
    }
}
