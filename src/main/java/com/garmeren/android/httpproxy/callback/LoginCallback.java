/*
 * Abstract receiver taking the event, user, account, email, password and token in one call, plus a
 * public pin field.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

/**
 * Log in/register page asynchronous callback
 */
public abstract class LoginCallback extends BaseCallback {
    public String pin;

    public LoginCallback() {}
    public abstract void callback(Event node, User user, String account, String email, String password, String token);
}
