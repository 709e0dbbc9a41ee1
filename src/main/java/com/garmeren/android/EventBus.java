/*
 * Holds a single otto Bus for the whole process. Any thread may post, but subscribers always
 * receive events on the main thread.
 */
package com.garmeren.android;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Process-wide otto bus. Events posted from a worker thread are delivered on the main thread.
 */
public class EventBus {
    private static final Bus bus = new MainThreadBus();

    public static Bus getBus() {
        return bus;
    }

    private static class MainThreadBus extends Bus {
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ThreadEnforcer.ANY stops otto from rejecting posts made off the main thread; post()
            // below does the thread switching instead.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            // Posts made on the main thread are delivered at once. Posts from any other thread are
            // queued on the main looper, so they arrive later and asynchronously.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                handler.post(() -> MainThreadBus.super.post(event));
            }
        }
    }
}
