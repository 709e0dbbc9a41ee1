/*
 * Contract for a push provider that registers, unregisters and reports a push id for a Context;
 * PUSH_MESSAGE is a shared string key.
 */
package com.garmeren.android.common.push;

import android.content.Context;

public interface PushCore {
    String PUSH_MESSAGE = "push_message";

    void register(Context context);

    void unregister(Context context);

    String getPushId(Context context);
}
