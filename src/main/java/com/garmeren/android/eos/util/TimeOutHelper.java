/*
 * Runs one delayed callback per instance on the main looper. setTimeOut first cancels the pending
 * task, so only the latest call fires.
 */
package com.garmeren.android.eos.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the listener on the main thread once the given number of seconds has passed, unless
 * cancelled first.
 */
public class TimeOutHelper {
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;

    public void setTimeOut(int seconds, final TimeOutListener listener) {
        cancel();
        task = new Runnable() {
            @Override
            public void run() {
                listener.TimeOutCallBack();
            }
        };
        // The 1000L makes the product long, so large counts cannot overflow int; 3,000,000 s gives
        // 3,000,000,000 ms.
        handler.postDelayed(task, seconds * 1000L);
    }

    public void cancel() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
    }
}
