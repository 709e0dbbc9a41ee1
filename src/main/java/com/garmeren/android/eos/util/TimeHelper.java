/*
 * Drives a tick counter from a Runnable that re-posts itself on the main-thread Handler. setTimer
 * cancels any running ticker, then posts a fresh one whose count starts at 0. The
 * TimeStateListener overload wraps its listener and narrows each tick to int.
 */
package com.garmeren.android.eos.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One shared timer that ticks every tenth of a second on the main thread until cancelled. Setting
 * a new timer stops the one before.
 */
public class TimeHelper {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The only live ticker; cancel removes it from the handler queue by identity.
     */
    private static Runnable ticker;

    public interface TimeHelperListener {
        void onNewTicks(long ticks);
    }

    public static void setTimer(final TimeStateListener listener) {
        setTimer(new TimeHelperListener() {
            @Override
            public void onNewTicks(long ticks) {
                listener.TimeStateCallBack((int) ticks);
            }
        });
    }

    public static void setTimer(final TimeHelperListener listener) {
        cancel();
        ticker = new Runnable() {
            private long ticks = 0;

            @Override
            public void run() {
                // Tick 0 fires as soon as the looper runs the first post. Each later tick is
                // scheduled only after the listener returns, so tick 10 lands at 1 s plus the
                // listeners' run time.
                listener.onNewTicks(ticks++);
                handler.postDelayed(this, 100);
            }
        };
        handler.post(ticker);
    }

    public static void cancel() {
        if (ticker != null) {
            handler.removeCallbacks(ticker);
            ticker = null;
        }
    }
}
