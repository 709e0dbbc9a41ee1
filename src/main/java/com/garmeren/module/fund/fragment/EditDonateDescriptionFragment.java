/*
 * Shows one multi-line text box for the donor's message and a next action in the menu. Choosing
 * next only hides the keyboard here, and the text is read back through getDescription.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

/**
 * Donation step where the donor may leave a message; it can stay empty.
 */
public class EditDonateDescriptionFragment extends Fragment {
    private EditText descriptionBox;

    public static EditDonateDescriptionFragment newInstance() {
        return new EditDonateDescriptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        descriptionBox = new EditText(getContext());
        descriptionBox.setGravity(Gravity.TOP | Gravity.START);
        // The box starts five lines tall, with text placed at the top-left.
        descriptionBox.setMinLines(5);
        return descriptionBox;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by others so that only the next action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            SystemUtil.hideSoftKeyboard(descriptionBox);
        }
        // The item is not consumed here.
        return super.onOptionsItemSelected(item);
    }

    public String getDescription() {
        // Empty before the view is created; otherwise the text with surrounding spaces removed.
        return descriptionBox == null ? "" : descriptionBox.getText().toString().trim();
    }
}
