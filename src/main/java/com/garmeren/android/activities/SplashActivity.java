/*
 * Holds the launcher screen for 1.5 seconds, then flags the splash as done and calls the parent's
 * goNext.
 */
package com.garmeren.android.activities;

import android.os.Bundle;
import android.os.Handler;

import com.garmeren.android.activities.abstractactivity.AbstractSplashActivity;

/**
 * Launcher screen: the splash ends after a short delay, and goNext moves on once init is done too.
 */
public class SplashActivity extends AbstractSplashActivity {
    private static final long SPLASH_DELAY = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created on the main thread, so the runnable also runs there after the
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashFinished = true;
                goNext();
            }
        }, SPLASH_DELAY);
    }
}
