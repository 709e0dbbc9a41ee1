/*
 * Opens MicroRecognizationView with a null second argument and passes the callback through
 * unchanged.
 */
package com.garmeren.android.view;

import android.app.Activity;

/**
 * Speech input without a title of its own; it uses the same popup as
 * {@link MicroRecognizationView}.
 */
public class SpeechRecognizationView {

    public static void show(Activity activity, MicroRecognizationView.Callback callback) {
        MicroRecognizationView.show(activity, null, callback);
    }
}
