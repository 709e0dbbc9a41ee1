/*
 * Shows an event's point count, then either plays a pre-roll video or runs a countdown; the video
 * finishing or the countdown reaching "01" posts PostEvent code 3 on the shared EventBus. The
 * "preRoll" transfer info is played directly when it is a URL, or else parsed as an id and
 * resolved through EventProxy to one of several page URLs. Without a pre-roll, a background thread
 * polls the TimerTextView text and signals the Handler, which posts the event on the UI thread. A
 * long press posts the same event at any time; onStop releases the player and onDestroy ends the
 * polling loop.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.util.Log;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.TimerTextView;
import com.google.gson.Gson;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class CountdownOneMinFragment extends Fragment {
    private static String TAG = CountdownOneMinFragment.class.getSimpleName();
    private Event mEvent;
    private TimerTextView timerTextView;
    private IjkVideoView mVideoView;
    private FontTextView pointsNumTv;
    private Activity mActivity;
    /**
     * Volatile so the polling thread sees the false written on the UI thread by the handler, the
     * long-press listener or onDestroy, and leaves its loop.
     */
    private volatile boolean run = true;
    private int flag;
    /**
     * Countdown values for TimerTextView.setTimes; only a null array is replaced by the default in
     * onCreateView.
     */
    private long[] times = null;

    /**
     * The event is also put in the arguments (as JSON), and onCreate reads it back and takes the
     * activity anew when the system recreated the fragment; the times, which the container leaves
     * null, are not kept.
     */
    public static CountdownOneMinFragment newInstance(Activity activity, Event event, int flag, long[] times) {
        Bundle args = new Bundle();
        args.putString("mEvent", new Gson().toJson(event));
        CountdownOneMinFragment fragment = new CountdownOneMinFragment();
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.mEvent = event;
        fragment.flag = flag;
        fragment.times = times;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mEvent == null && getArguments() != null) {
            mActivity = getActivity();
            mEvent = new Gson().fromJson(getArguments().getString("mEvent"), Event.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countdown_one_min, container, false);
        EventBus.getBus().register(this);

        //init object
        pointsNumTv = (FontTextView) view.findViewById(R.id.points_number_tv);
        mVideoView = (IjkVideoView) view.findViewById(R.id.countdown_video);
        // Points must be non-null, or this throws before any video or countdown starts.
        pointsNumTv.setText(mEvent.Points.toString() + " points");

        //start countdown
        timerTextView = (TimerTextView) view.findViewById(R.id.one_min_countdown);
        if (mEvent.hasTransferInfo("preRoll")) {
            mVideoView.setVisibility(View.VISIBLE);
            String preRoll = mEvent.getTransferInfo("preRoll");
            if (preRoll.startsWith("http://") || preRoll.startsWith("https://")) {
                cofigVideo(preRoll);
            } else {
                cofigVideo(Long.parseLong(preRoll));
            }
        } else {
            if(times == null){
                times = new long[]{0,0,0,61};  
            }
            timerTextView.setTimes(3,times);
            if (!timerTextView.isRun()) {
                timerTextView.beginRun(true);
            }
            // Busy-polls the timer text with no sleep; the loop ends when run is set false.
            new Thread() {
                @Override
                public void run() {
                    while (run) {
                        CLog.i(TAG, timerTextView.getText().toString());
                        // The match is on the exact text "01"; the loop keeps polling until the
                        // handler's runnable sets run to false.
                        if ("01".equals(timerTextView.getText().toString())) {
                            Message message = Message.obtain();
                            CLog.i(TAG, message.toString());
                            handler.sendMessage(message);
                        }//SEND MESSAGE AND PROCESSING AT HERE
                    }
                }
            }.start();
        }
        // Posts the same code 3 event, stops the timer and ends the poll loop; returning false
        // leaves the long click unconsumed.
        view.findViewById(R.id.one_min_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EventBus.getBus().post(new PostEvent(3, null));
                timerTextView.beginRun(false);
                run = false;
                return false;
            }
        });
        return view;
    }


    //MESSAGE HANDLER
    private Handler handler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the fragment; it
        // reaches the UI thread through mActivity, which must be non-null, then stops polling and
        // posts the code 3 event.
        @Override
        public void handleMessage(Message msg) {
            Log.e("AAA", "=handleMessage=>" + Thread.currentThread().getName());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CLog.i(TAG, "==============");
                    run = false;
                    EventBus.getBus().post(new PostEvent(3, null));
                }
            });
        }
    };


    /**
     * Resolves an id through an EventProxy command; when ret is 1 and an activity is present, it
     * picks one returned chat on the UI thread and plays its PageUrl through the String overload.
     */
    private void cofigVideo(final long adverId) {
        EventProxy.getInstance().command(adverId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (this.ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats.size() > 0) {
                                int hour = DateUtil.getCurrentHour();
                                // Rotates by hour: at 14:xx with three chats, 14 % 3 = 2 picks the
                                // third; an empty list plays nothing.
                                int adIndex = hour % chats.size();
                                cofigVideo(chats.get(adIndex).PageUrl);
                            }
                        }
                    });
                }
            }
        });
    }

    private void cofigVideo(String url) {
        // A video already playing is stopped and released before the new path is set.
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView.setVideoPath(url);
        mVideoView.start();
        // Finishing playback posts the code 3 event, the same signal the countdown and the long
        // press send.
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                EventBus.getBus().post(new PostEvent(3, null));
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing run first ends the polling thread, which would otherwise keep reading the timer
        // of a destroyed view.
        run = false;
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onStop() {
        // mVideoView is null only when onCreateView never ran; otherwise the player is stopped and
        // released on each stop.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        super.onStop();
    }
}
