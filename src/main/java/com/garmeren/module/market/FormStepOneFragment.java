/*
 * Collects a listing's title and content as the first form step. It posts a FormStepOneEvent on
 * the app EventBus only when both trimmed fields are non-empty. The event carries the trimmed
 * values, and a Snackbar asks for whatever is missing.
 */
package com.garmeren.module.market;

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

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepOneEvent;

public class FormStepOneFragment extends Fragment {

    private EditText titleEditBox;
    private EditText cotentEditBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_step_one, container, false);
        // setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds the next action
        // this step reacts to.
        setHasOptionsMenu(true);
        titleEditBox = (EditText) view.findViewById(R.id.title_edit_box);
        cotentEditBox = (EditText) view.findViewById(R.id.content_edit_box);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the next action is handled; any other item falls through to the superclass.
        if (item.getItemId() == R.id.action_next) {
            if (!TextUtils.isEmpty(titleEditBox.getText().toString().trim()) && !TextUtils.isEmpty(cotentEditBox.getText().toString().trim())) {
                EventBus.getBus().post(new FormStepOneEvent(titleEditBox.getText().toString().trim(), cotentEditBox.getText().toString().trim()));
            } else {
                // The title is checked first, so when both fields are empty only the enter-title
                // message appears.
                if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                    // Both messages are anchored on the content box, which gives the Snackbar a
                    // view to find its parent.
                    Snackbar.make(cotentEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(cotentEditBox, R.string.enter_content, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No arguments are stored; the empty Bundle only makes getArguments non-null.
     */
    public static FormStepOneFragment newInstance() {
        FormStepOneFragment fragment = new FormStepOneFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
}
