/*
 * Counts seconds down to zero by posting itself to its own message queue every 1000 ms. setTimes
 * turns the four parts into a total and shows it. beginRun(true) starts the chain, and
 * beginRun(false) or detaching from the window stops it. Any pending post is removed first, so at
 * most one is ever queued.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Text that counts down once a second and stops at zero. The times are {days, hours, minutes,
 * seconds}; the style picks the text: 1 gives "HH:MM:SS", 2 the plain number of seconds and 3 the
 * seconds with two digits, e.g. "01".
 */
public class TimerTextView extends TextView implements Runnable {

    private int style = 1;
    private long seconds = 0;
    private boolean run = false;

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTimes(int style, long[] times) {
        this.style = style;
        // For example, {0, 1, 2, 3} gives ((0*24+1)*60+2)*60+3 = 3723 seconds.
        seconds = ((times[0] * 24 + times[1]) * 60 + times[2]) * 60 + times[3];
        showTime();
    }

    public boolean isRun() {
        return run;
    }

    public void beginRun(boolean run) {
        this.run = run;
        removeCallbacks(this);
        if (run) {
            showTime();
            postDelayed(this, 1000);
        }
    }

    @Override
    public void run() {
        if (!run) {
            return;
        }
        if (seconds > 0) {
            seconds--;
        }
        showTime();
        // Once zero is shown, run is cleared and nothing more is posted.
        if (seconds > 0) {
            postDelayed(this, 1000);
        } else {
            run = false;
        }
    }

    private void showTime() {
        if (style == 1) {
            // Hours do not wrap at a day: 3723 shows 01:02:03, and a day and a half shows
            // 36:00:00.
            setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        } else if (style == 2) {
            setText(String.valueOf(seconds));
        } else {
            setText(String.format(Locale.US, "%02d", seconds));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        run = false;
        super.onDetachedFromWindow();
    }
}
