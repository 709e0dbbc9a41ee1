/*
 * Second step of a match form: it collects a start date, a start time, an amount, match content
 * and a reward, and on the next action posts them on the app event bus as a MatchFormStepTwoEvent.
 * The date and time pickers write into one shared Calendar, so the posted timestamp combines the
 * last date and the last time chosen. Each picker also stores its formatted text in the view tag,
 * and a non-null tag is how the menu handler knows that part was set. Missing input gets a
 * Snackbar for the first missing field instead of an event.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.MatchFormStepTwoEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MatchStepTwoFragment extends Fragment {

    /**
     * Two-digit, 24-hour time, matching the 24-hour flag passed to the time picker.
     */
    private static final String TIME_PATTERN = "HH:mm";

    private TextView startTimeEditBox, startDateEditBox, cashEditBox;
    private EditText matchContent, matchEarn;
    /**
     * Supplies the fragment manager that shows both picker dialogs.
     */
    private Activity mActivity;
    private SimpleDateFormat timeFormat;
    private DateFormat dateFormat;
    /**
     * Starts at the current moment; both pickers read their initial values from it and write their
     * choices back into it.
     */
    private Calendar calendar;

    public MatchStepTwoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_match_step_two, container, false);
        setHasOptionsMenu(true);
        calendar = Calendar.getInstance();
        // Long localized date format, used only for the displayed text and tag; the posted value
        // comes from the calendar itself.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());

        startTimeEditBox = root.findViewById(R.id.start_time_edit_box);
        startDateEditBox = root.findViewById(R.id.start_date_edit_box);
        cashEditBox = root.findViewById(R.id.cash_edit_box);
        matchContent = root.findViewById(R.id.match_content_edit_box);
        matchEarn = root.findViewById(R.id.match_earn_edit_box);
        // Set an OnClickListener on our Time Button
        startTimeEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at the calendar's current hour and minute; choosing 9 and 5, for example,
                // sets those two fields and shows 09:05.
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        startTimeEditBox.setText(timeFormat.format(calendar.getTime()));
                        // The tag marks the time as chosen for the check in onOptionsItemSelected.
                        startTimeEditBox.setTag(timeFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                        .show(mActivity.getFragmentManager(), "timePicker");
            }
        });
        startDateEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day change, so a time chosen earlier is kept; the
                        // month is the same zero-based value read from the calendar when the
                        // dialog opened.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        startDateEditBox.setText(dateFormat.format(calendar.getTime()));
                        // The tag marks the date as chosen for the check in onOptionsItemSelected.
                        startDateEditBox.setTag(dateFormat.format(calendar.getTime()));

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(mActivity.getFragmentManager(), "datePicker");
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if ("poollive".equals(AppConfiguration.get().APP))
            inflater.inflate(R.menu.menu_action_next_poollive, menu);
        else
            inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the next action is handled; other items go straight to the default handling.
        if (itemId == R.id.action_next) {
            // All five inputs are required: both tags set, and the amount, content and reward
            // texts non-empty after trimming.
            if (startDateEditBox.getTag() != null && startTimeEditBox.getTag() != null && !TextUtils.isEmpty(cashEditBox.getText().toString().trim()) && !TextUtils.isEmpty(matchContent.getText().toString().trim()) && !TextUtils.isEmpty(matchEarn.getText().toString().trim())) {
                // Seconds and milliseconds are never reset, so they keep the values from when the
                // calendar was created; the time is sent as a decimal string of epoch
                // milliseconds.
                long time = calendar.getTimeInMillis();
                EventBus.getBus().post(new MatchFormStepTwoEvent("" + time, matchContent.getText().toString().trim(), matchEarn.getText().toString().trim(), cashEditBox.getText().toString().trim()));
            } else {
                // Failures are checked in a fixed order: date and time, then content, then amount,
                // then reward. Only the first missing field is reported, so the last branch runs
                // only when the reward is the one left empty.
                if (startDateEditBox.getTag() == null || startTimeEditBox.getTag() == null)
                    Snackbar.make(startTimeEditBox, "必须填写比赛日期和时间..", Snackbar.LENGTH_SHORT).show();
                else if (TextUtils.isEmpty(matchContent.getText().toString().trim()))
                    Snackbar.make(matchContent, "必须填写比赛项目..", Snackbar.LENGTH_SHORT).show();
                else if (TextUtils.isEmpty(cashEditBox.getText().toString().trim()))
                    Snackbar.make(matchEarn, "请设置本场赛事的金额..", Snackbar.LENGTH_SHORT).show();
                else
                    Snackbar.make(matchEarn, "必须填写比赛奖励..", Snackbar.LENGTH_SHORT).show();

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the fragment with an empty arguments bundle; no options are passed.
     */
    public static MatchStepTwoFragment newInstance() {
        MatchStepTwoFragment fragment = new MatchStepTwoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
