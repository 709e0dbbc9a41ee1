/*
 * Counts down a number of seconds and shows the time left once a second in a TextView, as a label
 * followed by the time in red HTML. The caller first calls setTimeInfo and setTimeDownListener,
 * then init to split the total into day, hour, minute and second fields, then startCount. A Timer
 * thread posts a message each second. The Handler steps the fields down one second through
 * getCurDuration and sets the text. When all fields reach zero, the listener fires and the on_air
 * string is shown.
 */
package com.garmeren.module.multirtc.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimeDownUtils {

    private long day = 0;
    private long hour = 0;
    private long minute = 0;
    private long second = 0;
    /**
     * Each flag marks a unit that still has value to give: a lower unit that runs out borrows from
     * the next higher unit only while that unit's flag is set.
     */
    private boolean dayNotAlready = false;
    private boolean hourNotAlready = false;
    private boolean minuteNotAlready = false;
    private boolean secondNotAlready = false;
    private Timer timer;
    private TextView textView;
    private final Activity activity;
    private TimeDownListener timeDownListener;
    private long totalSeconds;

    /**
     * A no-argument Handler binds to the Looper of the thread constructing this object, so the
     * TextView is updated there and not on the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            textView.setText(Html.fromHtml(getCurDuration()));
        }
    };

    public TimeDownUtils(Activity activity) {
        this.activity = activity;
    }

    public void startCount() {
        timer = new Timer();
        // Runs first with no delay and then every 1000 ms, so the first tick already takes one
        // second off the starting value.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (secondNotAlready) {
                    handler.sendEmptyMessage(0x00);
                } else {
                    // Inside the TimerTask this cancel() is TimerTask.cancel, which stops only
                    // this task; the Timer itself is released by this class's own cancel().
                    cancel();
                }
            }
        }, 0, 1000);
    }

    private void initData(long totalSeconds) {
        resetData();
        // Worked example: 3725 gives minute 62 and second 5, then hour 1 and minute 2, so the
        // first tick shows 01:02:04; zero or a negative total leaves every flag false.
        if (totalSeconds > 0) {
            secondNotAlready = true;
            second = totalSeconds;
            if (second >= 60) {
                minuteNotAlready = true;
                minute = second / 60;
                second = second % 60;
                if (minute >= 60) {
                    hourNotAlready = true;
                    hour = minute / 60;
                    minute = minute % 60;
                    if (hour > 24) {
                        dayNotAlready = true;
                        day = hour / 24;
                        hour = hour % 24;
                    }
                }
            }
        }
    }

    private void resetData() {
        day = 0;
        hour = 0;
        minute = 0;
        second = 0;
        dayNotAlready = false;
        hourNotAlready = false;
        minuteNotAlready = false;
        secondNotAlready = false;
    }

    public String getCurDuration() {

        if (secondNotAlready) {

            if (second > 0) {
                second--;
                // When second reaches zero and no minutes remain to borrow from, counting stops
                // after this tick.
                if (second == 0 && !minuteNotAlready) {
                    secondNotAlready = false;
                }
            } else if (minuteNotAlready) {
                if (minute > 0) {
                    minute--;
                    second = 59;
                    if (minute == 0 && !hourNotAlready) {
                        minuteNotAlready = false;
                    }
                } else if (hourNotAlready) {
                    if (hour > 0) {
                        hour--;
                        minute = 59;
                        second = 59;
                        if (hour == 0 && !dayNotAlready) {
                            hourNotAlready = false;
                        }
                    } else if (dayNotAlready) {
                        day--;
                        hour = 23;
                        minute = 59;
                        second = 59;
                        if (day == 0) {
                            dayNotAlready = false;
                        }
                    }
                }
            }
        }
        // The format depends on the largest nonzero unit: mm:ss below an hour, hh:mm:ss below a
        // day, otherwise days then hh:mm:ss; each unit under 10 gets a leading zero.
        if (day == 0) {
            if (hour == 0) {
                if (minute == 0 && second == 0) {
                    // Reached on every call that finds all units at zero; with the Timer running,
                    // that is the tick that counts down the last second.
                    timeDownListener.timeDownEnd();
                    return activity.getString(R.string.on_air);
                }
                return new StringBuilder()
                        .append(activity.getString(R.string.in_preparation))
                        .append("<font color='#FF0000'>")
                        .append(minute < 10 ? "0" + minute : minute)
                        .append(":")
                        .append(second < 10 ? "0" + second : second)
                        .append("</font>")
                        .toString();
            }
            return new StringBuilder()
                    .append(activity.getString(R.string.in_preparation))
                    .append("<font color='#FF0000'>")
                    .append(hour < 10 ? "0" + hour : hour)
                    .append(":")
                    .append(minute < 10 ? "0" + minute : minute)
                    .append(":")
                    .append(second < 10 ? "0" + second : second)
                    .append("</font>")
                    .toString();
        }
        return new StringBuilder()
                .append(activity.getString(R.string.in_preparation))
                .append("<font color='#FF0000'>")
                .append(day < 10 ? "0" + day : day)
                .append(" Day ")
                .append(hour < 10 ? "0" + hour : hour)
                .append(":")
                .append(minute < 10 ? "0" + minute : minute)
                .append(":")
                .append(second < 10 ? "0" + second : second)
                .append("</font>")
                .toString();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setTimeInfo(long totalSeconds, TextView textView) {
        this.textView = textView;
        this.totalSeconds = totalSeconds;
    }

    public void setTimeDownListener(TimeDownListener timeDownListener) {
        this.timeDownListener = timeDownListener;
    }

    /**
     * Must run before startCount: without it secondNotAlready stays false and the first tick
     * cancels the task.
     */
    public void init() {
        initData(totalSeconds);
    }
}
