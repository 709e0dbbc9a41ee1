/*
 * Base for sources of watched game commands: subclasses get the context and room, are driven
 * through init, load and destroy, and report parsed commands to the DataCallback, which subclasses
 * call without a null check, so it must be set first.
 */
package com.garmeren.android.poker.core.watch;

import android.content.Context;

import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;

public abstract class WatchReceiver {
    protected Context context;
    protected DataCallback mCallback;

    protected Like room;

    public WatchReceiver(Context context, Like room){
        this.context = context;
        this.room = room;
    }

    public abstract void init();

    public abstract void load(int photoId);

    public abstract void destroy();

    public void setCallback(DataCallback callback) {
        this.mCallback = callback;
    }

    public interface DataCallback {
        void onLoad(BaseCommand command);

        void onReceive(BaseCommand command);
    }
}
