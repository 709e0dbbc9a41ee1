/*
 * Blocks the calling thread while the platform SpeechRecognizer reads audio from the given file.
 * The recognizer is created and started on the main looper. A one-element array and a latch are
 * the only state shared between the waiting thread and the main-thread listener, and they carry
 * the first result back. Calling this on the main thread would block the looper the recognizer
 * needs, so no result could arrive before the timeout.
 */
package com.garmeren.android.utils.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Turns a recorded voice file into text with the device's speech recognizer. Called off the main
 * thread; returns null when the device has no recognizer or nothing was recognized.
 */
public class RecognizerProxy {

    public static String recognize(final Context context, String path, String language) {
        // EXTRA_AUDIO_SOURCE needs API 33, so older devices return null before any file is opened.
        if (path == null || Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isRecognitionAvailable(context))
            return null;
        // The listener can only capture effectively final variables, so it stores the text in this
        // array instead.
        final String[] text = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        try {
            final ParcelFileDescriptor audio = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audio);
            if (language != null)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            // SpeechRecognizer must be created and used on the main thread, hence the post.
            new Handler(Looper.getMainLooper()).post(() -> {
                final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    public void onResults(Bundle results) {
                        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (list != null && !list.isEmpty())
                            text[0] = list.get(0);
                        finish();
                    }

                    public void onError(int error) {
                        finish();
                    }

                    // Results and errors both end here, so whichever way recognition ends, the
                    // recognizer is destroyed and the waiting thread wakes.
                    private void finish() {
                        recognizer.destroy();
                        done.countDown();
                    }

                    public void onReadyForSpeech(Bundle params) {}
                    public void onBeginningOfSpeech() {}
                    public void onRmsChanged(float rmsdB) {}
                    public void onBufferReceived(byte[] buffer) {}
                    public void onEndOfSpeech() {}
                    public void onPartialResults(Bundle partialResults) {}
                    public void onEvent(int eventType, Bundle params) {}
                });
                recognizer.startListening(intent);
            });
            // Waits at most 30 seconds. On a timeout the method returns whatever text[0] holds at
            // that moment, normally null.
            done.await(30, TimeUnit.SECONDS);
            audio.close();
        } catch (Exception e) {
            // Any failure, such as a missing file, is printed and the method returns null.
            e.printStackTrace();
        }
        return text[0];
    }
}
