/*
 * Builds a free-form speech recognition intent with a prompt and an optional language, and starts
 * it for a result from the held activity.
 */
package com.garmeren.android.utils.speech;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Asks the system speech recognizer activity for text; the result comes back to the activity's
 * onActivityResult with request code 48.
 */
public class GoogleRecognizer {

    public static final int REQUEST_CODE = 48;

    private Activity mActivity;

    public GoogleRecognizer(Activity activity) {
        mActivity = activity;
    }

    /**
     * A null language uses the one of the device.
     */
    public void recognize(String prompt, String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        if (language != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        // The activity must compare the request code with REQUEST_CODE in onActivityResult to pick
        // out this result. If no activity handles the intent, the platform throws
        // ActivityNotFoundException here.
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }
}
