/*
 * Collects a circle title and creates the circle on the server. The done action shows a snackbar
 * for a blank title or calls createCircle. createCircle creates an event with the title, then
 * confirms the follow for it. Only after both report success does it broadcast a ChatChangedEvent,
 * show a success toast and finish the activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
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
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import java.util.List;

public class CircleFormFragment extends Fragment {
    private FragmentActivity mActivity;
    private EditText titleEditBox;
    private View contentView;
    private Long eventId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_circle_view, container, false);
        setHasOptionsMenu(true);
        mActivity = getActivity();
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // onAttach sets mActivity before onCreateView replaces it with getActivity(); the cast
            // requires the host to be a FragmentActivity.
            this.mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // The check trims the text, but createCircle receives the untrimmed text, so leading
            // and trailing spaces become part of the title.
            if (!TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                createCircle(titleEditBox.getText().toString());
            } else if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Snackbar.make(titleEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void createCircle(final String circleName) {
        List<NameValue> values = NameValue.list();
        // The transferinfo tags and the startup value are fixed; only the title comes from the
        // user.
        values.add(new NameValue("transferinfo", "#rtHidden #rtAct=post://"));
        values.add(new NameValue("startup", Integer.valueOf(51)));
        values.add(new NameValue("title", circleName));
        // eventApi receives no id here, only the values list, and its callback receives the
        // resulting entry.
        EventProxy.getInstance().eventApi(null, values, new EventCallback() {
            @Override
            public void callback(Event entry) {
                // ret is the result code the callback provides; only 1 counts as success.
                if (ret == 1) {
                    // Confirms the follow for the new entry's ID; the success path continues only
                    // inside this nested callback.
                    UserProxy.getInstance().confirmFollow(entry.ID, true, new BaseCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                // The toast and finish must run on the UI thread, so the success
                                // steps are posted there.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posts a ChatChangedEvent with type 2 and an empty Chat
                                        // before the activity closes.
                                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                        Toast.makeText(mActivity, R.string.add_success, Toast.LENGTH_SHORT).show();
                                        mActivity.finish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Only a failed event creation shows this error; a failed confirmFollow shows
                    // nothing and leaves the activity open.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public static CircleFormFragment newInstance(Long eventId) {
        CircleFormFragment circleFormFragment = new CircleFormFragment();
        // eventId is kept only in the field and the arguments bundle is left empty, so the value
        // is not restored if the system re-creates the fragment.
        circleFormFragment.eventId = eventId;
        circleFormFragment.setArguments(new Bundle());
        return circleFormFragment;
    }


}
