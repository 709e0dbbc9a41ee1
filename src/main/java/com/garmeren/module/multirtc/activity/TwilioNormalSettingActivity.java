/*
 * Builds a switch and two number boxes in code, each filled from the extras that daSetting put in.
 * They are returned only when done is chosen; leaving any other way sets no result. The cash box
 * is shown only while the switch is on, and that same state decides whether cashPoints is sent
 * back.
 */
package com.garmeren.module.multirtc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

/**
 * Room settings before a room starts: private or not (only offered when the room allows it),
 * the cash points a private room asks for, and the video bit rate. Done returns them to the
 * caller (request code 52) as "isPrivate", "cashPoints" and "bitRate".
 */
public class TwilioNormalSettingActivity extends DefaultActivity {
    private Switch privateSwitch;
    private EditText cashPointsBox;
    private EditText bitRateBox;

    /**
     * privatepOn only controls whether the switch is visible, while isPrivate is its starting
     * state, so a room that starts private keeps that value even when the switch is hidden.
     */
    public static void daSetting(Activity activity, boolean isPrivate, boolean privatepOn, String cashPoints, int bitRate) {
        Intent intent = new Intent(activity, TwilioNormalSettingActivity.class);
        intent.putExtra("isPrivate", isPrivate);
        intent.putExtra("privatepOn", privatepOn);
        intent.putExtra("cashPoints", cashPoints);
        intent.putExtra("bitRate", bitRate);
        activity.startActivityForResult(intent, 52);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        privateSwitch = new Switch(this);
        privateSwitch.setText("Private");
        privateSwitch.setChecked(getIntent().getBooleanExtra("isPrivate", false));
        privateSwitch.setVisibility(getIntent().getBooleanExtra("privatepOn", false) ? View.VISIBLE : View.GONE);
        cashPointsBox = new EditText(this);
        cashPointsBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        cashPointsBox.setHint("Cash points");
        cashPointsBox.setText(getIntent().getStringExtra("cashPoints"));
        // Set from the switch's starting state, because the change listener is attached after
        // setChecked and so does not fire for it.
        cashPointsBox.setVisibility(privateSwitch.isChecked() ? View.VISIBLE : View.GONE);
        privateSwitch.setOnCheckedChangeListener((button, checked) -> cashPointsBox.setVisibility(checked ? View.VISIBLE : View.GONE));
        bitRateBox = new EditText(this);
        bitRateBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        bitRateBox.setHint("Bit rate");
        // A bit rate of 0 or below leaves the box empty so its hint shows.
        int bitRate = getIntent().getIntExtra("bitRate", 0);
        if (bitRate > 0) {
            bitRateBox.setText(String.valueOf(bitRate));
        }
        layout.addView(privateSwitch);
        layout.addView(cashPointsBox);
        layout.addView(bitRateBox);
        setContentView(layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent();
            boolean isPrivate = privateSwitch.isChecked();
            intent.putExtra("isPrivate", isPrivate);
            // A public room returns null cash points, so any old value in the hidden box is
            // dropped.
            intent.putExtra("cashPoints", isPrivate ? cashPointsBox.getText().toString().trim() : null);
            String bitRate = bitRateBox.getText().toString().trim();
            // An empty box gives 0, the same value that left the box empty when the screen opened.
            intent.putExtra("bitRate", bitRate.isEmpty() ? 0 : Integer.parseInt(bitRate));
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
