/*
 * Runs speech-to-text for an activity. If any installed activity handles ACTION_RECOGNIZE_SPEECH,
 * it hands off to GoogleRecognizer, and the host activity must then pass its results to
 * onActivityResult here. Otherwise it shows an in-app recognizer view and sends that view's text
 * straight to the callback.
 */
package com.garmeren.android.component;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.garmeren.android.utils.speech.GoogleRecognizer;
import com.garmeren.android.view.MicroRecognizationView;
import com.garmeren.android.view.SpeechRecognizationView;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizeHelper {

    public static final int STYLE_FULL = 0;
    public static final int STYLE_DIALOG = 1;

    private Activity mActivity;
    private String mTitle;
    private int mStyle;

    private GoogleRecognizer mGoogleRecognizer;
    /**
     * The callback may be null; every path checks it before calling.
     */
    private SpeechCallback mCallback;

    public SpeechRecognizeHelper(Activity activity, String title,
                                 int style, SpeechCallback callback) {
        mActivity = activity;
        mTitle = title;
        mStyle = style;
        mCallback = callback;
    }

    public void recognize() {
        // check whether any activity handles speech recognition
        PackageManager pm = mActivity.getPackageManager();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        // A null or empty list means no system recognizer exists, so the in-app views below are
        // used instead.
        if (activities != null && activities.size() > 0) { // recognizer activity exists
            mGoogleRecognizer = new GoogleRecognizer(mActivity);
            mGoogleRecognizer.recognize(mTitle, null);
        } else {
            // Any style other than STYLE_FULL takes the SpeechRecognizationView branch, not only
            // STYLE_DIALOG.
            if (mStyle == STYLE_FULL) {
                MicroRecognizationView.show(mActivity, mTitle, s -> {
                        if (mCallback != null) {
                            mCallback.onResult(s);
                        }
                });
            } else {
                SpeechRecognizationView.show(mActivity, s -> {
                        if (mCallback != null) {
                            mCallback.onResult(s);
                        }
                });
            }
        }
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only the first entry of the match list, the recognizer's top result, is reported. A
        // cancelled result, another request code, a null list or an empty list gives no callback.
        if (resultCode == Activity.RESULT_OK && requestCode == GoogleRecognizer.REQUEST_CODE) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                if (mCallback != null) {
                    mCallback.onResult(matches.get(0));
                }
            }
        }
    }

    public interface SpeechCallback {
        void onResult(String text);
    }

}
