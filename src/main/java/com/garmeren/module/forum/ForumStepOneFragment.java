/*
 * Collects a title and content text and posts them on the EventBus as a ForumStepOneEvent when the
 * next action in the fragment's own options menu is pressed. onOptionsItemSelected trims both
 * fields and posts only when neither is empty; otherwise a Snackbar asks for the missing title or
 * content.
 */
package com.garmeren.module.forum;

import android.content.Context;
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

public class ForumStepOneFragment extends Fragment {
    private FragmentActivity mActivity;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private View contentView;

    public static Fragment newInstance() {
        ForumStepOneFragment fragment = new ForumStepOneFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            // The activity is also reassigned from getActivity in onCreateView.
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.forum_topic_step, container, false);
        // Without this, onCreateOptionsMenu below is not called for this fragment.
        setHasOptionsMenu(true);
        mActivity = getActivity();
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) contentView.findViewById(R.id.content_edit_box);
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
            // Both fields must be non-empty after trimming, so whitespace-only input counts as
            // empty; the posted values are trimmed as well.
            if (!TextUtils.isEmpty(titleEditBox.getText().toString().trim()) && !TextUtils.isEmpty(contentEditBox.getText().toString().trim())) {
                EventBus.getBus().post(new ForumStepOneEvent(titleEditBox.getText().toString().trim(), contentEditBox.getText().toString().trim()));
            } else if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Snackbar.make(contentEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(contentEditBox, R.string.enter_content, Snackbar.LENGTH_SHORT).show();
            }

        }
        // The base result is returned even after the event has been posted.
        return super.onOptionsItemSelected(item);
    }
}
