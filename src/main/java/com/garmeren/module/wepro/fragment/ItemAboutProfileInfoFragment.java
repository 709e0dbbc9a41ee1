/*
 * Edits one pair of profile fields chosen by photoId: 8 is a job and company saved as an event
 * description, and 9 is a first and last name saved through a profile update. Creation reads fid,
 * cid and photoId from the arguments and loads the profile for cid, filling the two fields on the
 * UI thread. Picking an options-menu item posts the pair to the matching endpoint. When ret is 1
 * it then posts WeprofileNeedRefreshEvent and finishes the host activity. For any other photoId
 * the labels keep the layout defaults and saving sends nothing.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutProfileInfoFragment extends Fragment {
    private long fid;
    private long cid;
    /**
     * Host activity captured in onAttach; the callbacks in postItemInfo use it to reach the UI
     * thread and to finish.
     */
    private Activity mActivity;
    private TextView tvTitle;
    private TextView tvMessage;
    private EditText enterMessage;
    private EditText enterTitle;
    /**
     * 8 or 9 selects which field pair is edited; the value is read from the arguments in initData.
     */
    private int photoId;

    public static Fragment newInstance(long fid, long cid, int photoId) {

        ItemAboutProfileInfoFragment fragment = new ItemAboutProfileInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid", fid);
        bundle.putLong("cid", cid);
        bundle.putInt("photoId", photoId);
        fragment.setArguments(bundle);
        return fragment;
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
        View view = inflater.inflate(R.layout.user_fix_fragment, null);
        mActivity = mActivity;
        setHasOptionsMenu(true);
        tvTitle = view.findViewById(R.id.tv_title);
        tvMessage = view.findViewById(R.id.tv_message);
        enterMessage = view.findViewById(R.id.enter_message);
        enterTitle = view.findViewById(R.id.enter_title);
        // Runs before the photoId checks below, because photoId is read from the arguments inside
        // initData.
        init();
        if (photoId == 8) {
            tvTitle.setText("Title");
            tvMessage.setText("At");
            enterTitle.setHint("Enter your job");
            enterMessage.setHint("Company or organization");
        } else if (photoId == 9) {
            tvTitle.setText("First name");
            tvMessage.setText("Last Name");
            enterTitle.setHint("Enter your first name");
            enterMessage.setHint("Enter your last name");
        }
        return view;
    }

    private void init() {
        initData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected options item triggers the save, not only the done action.
        postItemInfo();
        return super.onOptionsItemSelected(item);
    }

    private void postItemInfo() {
        List<NameValue> list = NameValue.list();
        if (photoId == 8) {
            // Both parts must be non-blank: "Designer" and "Acme" become "Designer at Acme".
            // Otherwise the literal "nothing" is stored, and initData skips that value when
            // loading.
            if (!TextUtils.isEmpty(enterTitle.getText().toString().trim()) && !TextUtils.isEmpty(enterMessage.getText().toString().trim())) {
                list.add(new NameValue("description", enterTitle.getText().toString().trim() + " at " + enterMessage.getText().toString().trim()));
            } else {
                list.add(new NameValue("description", "nothing"));
            }

            // The description is written to the event identified by PROFILE_ID from
            // AppConfiguration, not to fid or cid.
            EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, list, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                                mActivity.finish();
                            }
                        });

                    }
                }
            });

        } else if (photoId == 9) {

            // Leaving both names blank closes the screen without any request; if only one is
            // blank, it is sent as an empty string.
            if (TextUtils.isEmpty(enterTitle.getText().toString().trim()) && TextUtils.isEmpty(enterMessage.getText().toString().trim())) {
                mActivity.finish();
            } else {
                list.add(new NameValue("firstname", enterTitle.getText().toString().trim()));
                list.add(new NameValue("lastname", enterMessage.getText().toString().trim()));
                UserProxy.getInstance().updateProfile(list, new BaseCallback() {
                    @Override
                    public void callback() {
                        // Only ret 1 refreshes and closes the screen; any other result leaves it
                        // open.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                                    mActivity.finish();
                                }
                            });

                        }
                    }
                });
            }

        }
    }


    private void initData() {
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid", 0);
        cid = bundle.getLong("cid", 0);
        photoId = bundle.getInt("photoId", 0);

        // Profile data arrives as an Event, whose Description, FirstName and LastName feed the two
        // fields.
        UserProxy.getInstance().getProfile(cid, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String description = event.Description;
                            if (photoId == 8) {
                                // stored as "<job> at <company>"
                                if (!TextUtils.isEmpty(description) && !description.equals("nothing") && description.contains(" at ")) {
                                    // Splits at the first " at " only, so "Dev at Acme at Home"
                                    // gives "Dev" and "Acme at Home"; text without " at " leaves
                                    // both fields empty.
                                    String[] split = description.split(" at ", 2);
                                    enterTitle.setText(split[0]);
                                    enterMessage.setText(split[1]);
                                }
                            } else if (photoId == 9) {
                                // Names are copied straight into the fields with no empty-value
                                // check.
                                enterTitle.setText(event.FirstName);
                                enterMessage.setText(event.LastName);
                            }

                        }
                    });

                }

            }
        });
    }

}
