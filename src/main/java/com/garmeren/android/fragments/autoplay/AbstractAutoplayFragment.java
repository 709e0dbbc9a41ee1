/*
 * Base for autoplay fragments. Once the view exists, it builds a repeating timer. Each tick
 * becomes a percentage sent to a PlayStateCallback, and the last tick signals completion, both on
 * the UI thread. The fragment lifecycle resumes, pauses and cancels the timer, but only while
 * isReady is true. This class never sets that flag itself, and subclasses supply start, pause and
 * dispose.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garmeren.android.widget.Timer;

public abstract class AbstractAutoplayFragment extends Fragment {

    protected PlayStateCallback mCallback;

    protected Timer mTimer;

    /**
     * Gates every lifecycle call on mTimer; it starts false and only a subclass can turn those
     * calls on.
     */
    protected boolean isReady = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new timer is built on each view creation; with a repeat cap of 200, tick current maps
        // to current*100/200 percent, e.g. tick 50 gives 25 and tick 200 gives 100.
        mTimer = new Timer.Builder()
                .setDelay(0)
                .setInterval(100L)
                .setRepeatMax(200)
                .setTask(new Timer.TimerTask() {
                    @Override
                    public void repeat(final int current) {

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked when the Runnable runs, not when it was posted, so a
                                    // callback cleared in between gets no update.
                                    if (mCallback != null) {
                                        mCallback.onProgress(current * 100 / 200);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void timeover() {
                        // Like repeat, this checks getActivity(), so completion is dropped if the
                        // fragment has detached when the timer runs out.
                        if (mCallback != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onFinished();
                                }
                            });

                        }
                    }
                })
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isReady) {
            mTimer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled before the superclass tears the fragment down.
        if (isReady) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public abstract void start();

    public abstract void pause();

    public abstract void dispose();

    /**
     * Replaces any earlier callback; null silences progress and completion, since both timer paths
     * check for it.
     */
    public void setPlayStateCallback(PlayStateCallback callback) {
        mCallback = callback;
    }

    /**
     * Only onProgress and onFinished are called in this class; onStarted is left to subclasses.
     */
    public interface PlayStateCallback {
        public void onStarted();

        public void onFinished();

        public void onProgress(int progress);
    }

}
