/*
 * Shows a centered popup that records speech through SpeechRecognizer and reports the text through
 * Callback. The static show builds a fresh instance, and the private show inflates the layout,
 * opens the popup and starts recognition. Recognized text appears in the tip view and, 1500 ms
 * later, is handed to the callback before the popup closes; any other dismissal stops the
 * recognizer and reports null, while cancel closes without reporting.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;

public class MicroRecognizationView implements PopupWindow.OnDismissListener {

    /**
     * RECORDING until done is tapped, RECOGNIZATING after, CLOSED once cancel is tapped; only the
     * done button reads this state.
     */
    private static final int STATE_RECORDING = 0;
    private static final int STATE_RECOGNIZATING = 1;
    private static final int STATE_CLOSED = 2;
    private Activity mActivity;
    private String mTitle;
    private Callback mCallback;
    /**
     * Bound to the looper of the thread that creates the instance; recognition results reach the
     * views through it.
     */
    private Handler uiHandler = new Handler();
    private PopupWindow mPopWindow;
    private View cancelBtn;
    private View doneBtn;
    private TextView titleView;
    private TextView tipView;
    private int state = STATE_RECORDING;
    private SpeechRecognizer mRecognizer;

    /**
     * Instances are built only by the static show.
     */
    private MicroRecognizationView() {}

    public static void show(Activity activity, String title, Callback callback) {
        MicroRecognizationView view = new MicroRecognizationView();
        view.mActivity = activity;
        view.mTitle = title;
        view.mCallback = callback;
        view.show();
    }

    private void show() {
        final View window = LayoutInflater.from(mActivity).inflate(R.layout.micro_recognize_layout, null);
        cancelBtn = window.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nulling mCallback before dismiss makes onDismiss skip the null report.
                state = STATE_CLOSED;
                mCallback = null;
                mPopWindow.dismiss();
            }
        });
        tipView = (TextView) window.findViewById(R.id.tips_view);
        titleView = (TextView) window.findViewById(R.id.title_view);
        titleView.setText(mTitle);
        doneBtn = window.findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state check lets only the first tap stop the recognizer with true; later
                // taps do nothing.
                if (state == STATE_RECORDING) {
                    state = STATE_RECOGNIZATING;
                    tipView.setText(R.string.recognizing);
                    mRecognizer.stop(true);
                }
            }
        });

        final int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopWindow = new PopupWindow(window, width, height);
        mPopWindow.setOnDismissListener(this);
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        // A background drawable is set so outside touches can dismiss the popup.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        mRecognizer = new SpeechRecognizer(mActivity, new SpeechRecognizer.TextCallback() {
            @Override
            public void onRecognized(final String text) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tipView.setText(text);
                    }
                });
                // The 1500 ms delay keeps the recognized text visible before the popup closes.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the callback keeps onDismiss from calling it a second
                        // time with null after the text.
                        if (mCallback != null) mCallback.callback(text);
                        mCallback = null;
                        mPopWindow.dismiss();
                    }
                }, 1500);
            }
        });
        mRecognizer.start();
    }

    @Override
    public void onDismiss() {
        // Runs for every dismissal, including the delayed close after recognition, so stop(false)
        // follows even a successful result; a still-set callback receives null, as when an outside
        // touch closes the popup.
        mRecognizer.stop(false);
        if (mCallback != null) mCallback.callback(null);
    }

    public interface Callback {
        void callback(String text);
    }
}
