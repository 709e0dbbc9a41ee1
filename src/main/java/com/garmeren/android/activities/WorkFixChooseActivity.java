/*
 * Shows a one-line text box titled by the value extra. When the done action is tapped, it returns
 * the trimmed text to the caller.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garmeren.android.R;

/**
 * Asks for the detailed kind of work of the user type chosen ("value": the option picked, 1 offers
 * a service, 3 other); the text comes back in the "result" extra.
 */
public class WorkFixChooseActivity extends DefaultActivity {
    private EditText workBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workBox = new EditText(this);
        workBox.setSingleLine();
        setContentView(workBox);
        // A missing value extra counts as 1, which gives the offer_service title. Any other number
        // shows other.
        setActionBarTitle(getString(getIntent().getIntExtra("value", 1) == 1 ? R.string.offer_service : R.string.other));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done)
            return super.onOptionsItemSelected(item);
        String work = workBox.getText().toString().trim();
        // Blank or whitespace-only input keeps the screen open without a result, but the tap is
        // still consumed.
        if (!TextUtils.isEmpty(work)) {
            setResult(RESULT_OK, new Intent().putExtra("result", work));
            finish();
        }
        return true;
    }
}
