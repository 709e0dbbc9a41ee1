/*
 * First step of the job form: it collects a title and a description. When the next action is
 * tapped with both filled in, it posts them on the event bus as a JobStepOneEvent. Moving on to
 * the next step is left to the event's subscribers, since nothing here changes screens.
 */
package com.garmeren.module.job;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class JobStepOneFragment extends Fragment {
    private EditText titleEditBox;
    private EditText cotentEditBox;
    private View contentView;
    private FragmentActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_job_step_one, container, false);
        // The options menu is needed to show the next action handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
        mActivity = getActivity();
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        cotentEditBox = (EditText) contentView.findViewById(R.id.content_edit_box);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // Whitespace-only text counts as empty. The title message wins when both fields are
            // empty; a title of "  " with content "x" shows enter_title. Both snackbars anchor to
            // the content box.
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())
                    || TextUtils.isEmpty(cotentEditBox.getText().toString().trim())) {
                if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                    Snackbar.make(cotentEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(cotentEditBox, R.string.enter_content, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                // Posts the same trimmed strings that passed the check.
                EventBus.getBus().post(new JobStepOneEvent(titleEditBox.getText().toString().trim(), cotentEditBox.getText().toString().trim()));
            }
        }
        // Always returns the superclass result, whether or not the next action was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Arguments start as an empty Bundle, because this step reads none.
     */
    public static JobStepOneFragment newInstance() {
        JobStepOneFragment fragment = new JobStepOneFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
}
