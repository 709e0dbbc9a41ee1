/*
 * ChainUtil's list calls answer here with success and a list that is never null: it is empty on
 * failure.
 */
package com.garmeren.android.eos.callback;

import com.garmeren.android.model.Chat;

import java.util.List;

public interface ChainListCallback {
    void callback(boolean success, List<Chat> chats);
}
