/*
 * AccountProxy sets ret, error and result first, then calls callback(Account), passing null on
 * failure.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Account;

/**
 * Delivers the account with its point balance.
 */
public class AccountCallback extends BaseCallback {
    public AccountCallback() {}
    public void callback(Account account) {}
}
