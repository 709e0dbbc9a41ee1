// Stand-in for the datetimepicker library's RadialPickerLayout: the time picking view, here Android's TimePicker.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    private final TimePicker mPicker;

    public RadialPickerLayout(Context context) {
        super(context);
        // The library draws its own clock face; this stub hosts the platform TimePicker instead.
        mPicker = new TimePicker(context);
        addView(mPicker);
    }

    public void initialize(int hourOfDay, int minute, boolean is24HourMode) {
        mPicker.setIs24HourView(is24HourMode);
        mPicker.setHour(hourOfDay);
        mPicker.setMinute(minute);
    }

    public int getHours() {
        return mPicker.getHour();
    }

    public int getMinutes() {
        return mPicker.getMinute();
    }
}
