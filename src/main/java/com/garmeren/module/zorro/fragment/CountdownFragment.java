/*
 * Shows a countdown to the next hourly quiz and, once a minute or less is left, posts PostEvent(1,
 * null) on the bus a single time. The remaining time comes either from the caller as a times array
 * or, after the system recreates the fragment, from nextQuizTime. onCreateView turns that time
 * into an absolute endTime, and the checker runnable compares endTime against the clock once a
 * second. onCreateView starts the checker and onDestroyView removes it. handedOver is set before
 * the post and never cleared, so this instance posts the handover at most once.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.TimerTextView;
import com.google.gson.Gson;

import java.util.Calendar;

/**
 * Countdown to the next quiz, which starts every hour at the event's "show" minute. In the last
 * minute it hands over to the one-minute countdown by posting PostEvent(1). "Remind me" opens the
 * alarm settings for the day's quiz times; ACTION is the broadcast those alarms are set with.
 */
public class CountdownFragment extends Fragment {
    public static final String ACTION = SetNotificationFragment.ACTION;

    /**
     * Set directly by newInstance; after recreation onCreate takes it from getActivity() instead.
     */
    private Activity mActivity;
    private Event mEvent;
    private int flag;
    /**
     * Days, hours, minutes and seconds left, in the order onCreateView's formula reads them; null
     * after recreation, because only the event is kept in the arguments.
     */
    private long[] times;
    private long endTime;
    /**
     * Set before the post, so later checker runs, including ones started by a new view, neither
     * post nor reschedule.
     */
    private boolean handedOver;
    private final Handler handler = new Handler();
    private final Runnable checker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second until the remaining time is 60 s or less: with endTime
            // 61 s away it waits another second, and at 59 s it hands over and stops rescheduling.
            if (!handedOver && endTime - System.currentTimeMillis() <= 60 * 1000) {
                handedOver = true;
                EventBus.getBus().post(new PostEvent(1, null));
            } else if (!handedOver) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The event is also put in the arguments (as JSON), and onCreate reads it back and takes the
     * activity anew when the system recreated the fragment; the times are then worked out anew.
     */
    public static CountdownFragment newInstance(Activity activity, Event event, int flag, long[] times) {
        CountdownFragment fragment = new CountdownFragment();
        Bundle args = new Bundle();
        args.putString("mEvent", new Gson().toJson(event));
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.mEvent = event;
        fragment.flag = flag;
        fragment.times = times;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mEvent is null here when the system, not newInstance, made the fragment, so the event is
        // read back from its JSON argument.
        if (mEvent == null && getArguments() != null) {
            mActivity = getActivity();
            mEvent = new Gson().fromJson(getArguments().getString("mEvent"), Event.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no times from the caller, DateUtil splits the gap to the next quiz into parts.
        if (times == null) {
            times = DateUtil.getTimeDifference(nextQuizTime() - System.currentTimeMillis());
        }
        // Turns the parts back into milliseconds from now: times {0, 0, 5, 30} gives
        // (((0*24+0)*60+5)*60+30)*1000 = 330000, so endTime lies 5 min 30 s ahead.
        endTime = System.currentTimeMillis() + (((times[0] * 24 + times[1]) * 60 + times[2]) * 60 + times[3]) * 1000;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView titleView = new TextView(getContext());
        titleView.setText(mEvent.DeviceName);
        TextView pointsView = new TextView(getContext());
        pointsView.setText(mEvent.Points + " points");
        TimerTextView timerView = new TimerTextView(getContext());
        timerView.setTextSize(32);
        timerView.setTimes(1, times);
        timerView.beginRun(true);
        Button remindBtn = new Button(getContext());
        remindBtn.setText(R.string.remind_me);
        remindBtn.setOnClickListener(v -> ContainerActivity.goSetAlamrFragment(mActivity, ContainerActivity.FRAGMENT_SET_ALAMR, mEvent.ID, 0L, quizTimes()));
        layout.addView(titleView);
        layout.addView(pointsView);
        layout.addView(timerView);
        layout.addView(remindBtn);
        // Starts the checker on this fragment's handler; onDestroyView removes it again.
        handler.post(checker);
        return layout;
    }

    private String showMinute() {
        String show = mEvent.getTransferInfo("show");
        // A missing or empty "show" transfer value means the quiz is on the hour.
        return show == null || show.isEmpty() ? "00" : show;
    }

    /**
     * The quiz times of the day as "HH:mm".
     */
    private String[] quizTimes() {
        String[] result = new String[24];
        for (int i = 0; i < 24; i++) {
            // Single-digit hours are padded, so with show "30" the entries run "00:30", "01:30" …
            // "23:30".
            result[i] = (i < 10 ? "0" + i : String.valueOf(i)) + ":" + showMinute();
        }
        return result;
    }

    private long nextQuizTime() {
        Calendar calendar = Calendar.getInstance();
        int minute;
        try {
            // A non-numeric show value falls back to minute 0.
            minute = Integer.parseInt(showMinute());
        } catch (NumberFormatException e) {
            minute = 0;
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // If this hour's quiz time is not after now, the next one is an hour later: at 14:45 with
        // minute 30, 14:30 has passed so 15:30 is returned, while at 14:10 the result is 14:30.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        return calendar.getTimeInMillis();
    }

    @Override
    public void onDestroyView() {
        // Stops the once-a-second checker so it cannot post after the view is gone.
        handler.removeCallbacks(checker);
        super.onDestroyView();
    }
}
