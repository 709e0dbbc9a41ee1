/*
 * Callbacks through which a broadcaster reports progress and the created stream's id, push and
 * play values.
 */
package com.garmeren.android.common.broadcast;

public interface BroadcasterProcessCallback {
    void shouldCreate();

    void statusMessage(String message);

    void createSuccess(String id, String push, String play);
}
