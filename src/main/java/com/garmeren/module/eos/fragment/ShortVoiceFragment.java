/*
 * Starts speech recognition as soon as its view is created and shows an empty frame as its own
 * view. A non-empty result goes onto the app event bus for whichever screen submits messages.
 * onActivityResult hands recognizer results to the helper, which must already exist from
 * onCreateView.
 */
package com.garmeren.module.eos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.events.MessageSubmitEvent;

/**
 * Speech to text: the recognized text is posted as a MessageSubmitEvent with no voice file.
 */
public class ShortVoiceFragment extends Fragment {
    private SpeechRecognizeHelper mSpeechRecognizeHelper;

    public static ShortVoiceFragment newInstance(long eventId) {
        return new ShortVoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSpeechRecognizeHelper = new SpeechRecognizeHelper(getActivity(), getString(R.string.start_speech_recognition),
                SpeechRecognizeHelper.STYLE_FULL, new SpeechRecognizeHelper.SpeechCallback() {
                    @Override
                    public void onResult(String text) {
                        // Null or empty results are dropped, so no blank message is posted.
                        if (!TextUtils.isEmpty(text)) {
                            EventBus.getBus().post(new MessageSubmitEvent(text, null));
                        }
                    }
                });
        // Runs on each view creation, so recreating the view starts a new recognition.
        mSpeechRecognizeHelper.recognize();
        // The fragment draws nothing of its own.
        return new FrameLayout(getContext());
    }

    /**
     * A system recognizer answers through the activity, which hands the result on to here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSpeechRecognizeHelper.onActivityResult(requestCode, resultCode, data);
    }
}
