/*
 * getKeyAccounts answers here with a list of account names that is never null: it is empty on
 * failure.
 */
package com.garmeren.android.eos.callback;

import java.util.List;

public interface KeyAccountCallback {
    void callback(boolean success, List<String> accounts);
}
