/*
 * Edits two profile privacy switches, search by id and search by phone, stored together as one
 * WeekendFlag value. The id switch adds 8 and the phone switch adds 4, so the flag is 0, 4, 8 or
 * 12. initData loads the profile, sets the switches from the flag and then clears isInit. Only
 * after that do switch changes recompute the flag and send it through EventProxy.eventApi for the
 * loaded profile event.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontTextView;

import java.util.List;

public class UpdatePrivacyFragment extends Fragment {
    private Switch searchById;
    private Switch searchByPhone;
    private Activity mActivity;
    private View contentView;
    /**
     * Current flag: 8 when the id switch is on, plus 4 when the phone switch is on.
     */
    private int mWeekendFlag;
    /**
     * Profile loaded in initData; it is null until then, and updates are skipped while it is null.
     */
    private Event mEvent;
    /**
     * True while the switches are being set from the loaded profile, so the listener calls this
     * causes send nothing. It is cleared only when the profile request returns ret 1 with an
     * event, so until then toggles send no update.
     */
    private boolean isInit = true;

    public static Fragment newInstance() {
        return new UpdatePrivacyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_privacy_update, container, false);
        init();
        return contentView;
    }

    private void init() {
        // initView must run first because initData's callback and initListener both use the two
        // switches.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        searchById.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isInit){
                    // The flag is rebuilt from both switches; for example, turning id on while
                    // phone is already on gives 8 + 4 = 12.
                    if (isChecked) {
                        if (searchByPhone.isChecked()) {
                            mWeekendFlag = 12;
                        } else {
                            mWeekendFlag = 8;
                        }
                    } else {
                        if (searchByPhone.isChecked()) {
                            mWeekendFlag = 4;
                        } else {
                            mWeekendFlag = 0;
                        }
                    }
                    if (mEvent != null) {
                        updateProfilePrivacy();
                    }
                }

            }
        });
        searchByPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the id listener with the roles of the switches swapped; turning phone
                // on with id off gives 4.
                if (!isInit){
                    if (isChecked) {
                        if (searchById.isChecked()) {
                            mWeekendFlag = 12;
                        } else {
                            mWeekendFlag = 4;
                        }
                    } else {
                        if (searchById.isChecked()) {
                            mWeekendFlag = 8;
                        } else {
                            mWeekendFlag = 0;
                        }
                    }
                    if (mEvent != null) {
                        updateProfilePrivacy();
                    }
                }

            }
        });
    }

    private void updateProfilePrivacy() {
        List<NameValue> nvs = NameValue.list();
        // The flag is sent as the "weekendflag" value for the loaded event's id; a toast confirms
        // it only when ret is 1 and an activity is attached.
        nvs.add(new NameValue("weekendflag", mWeekendFlag));
        EventProxy.getInstance().eventApi(mEvent.getId(), nvs, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_change_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret and the profile are checked on the UI thread; on failure the
                        // switches keep their layout state and isInit stays set.
                        if (ret == 1 && event != null) {
                            mEvent = event;
                            // Maps the flag back to the switches; a value other than 0, 4, 8 or 12
                            // leaves them unchanged but still ends initialization.
                            if (event.WeekendFlag == 0) {
                                searchById.setChecked(false);
                                searchByPhone.setChecked(false);
                            } else if (event.WeekendFlag == 4) {
                                searchById.setChecked(false);
                                searchByPhone.setChecked(true);
                            } else if (event.WeekendFlag == 8) {
                                searchById.setChecked(true);
                                searchByPhone.setChecked(false);
                            } else if (event.WeekendFlag == 12) {
                                searchById.setChecked(true);
                                searchByPhone.setChecked(true);
                            }
                            isInit = false;
                        }
                    }
                });
            }
        });
    }

    private void initView() {
        searchById = (Switch) contentView.findViewById(R.id.search_by_id);
        FontTextView idText = (FontTextView)contentView.findViewById(R.id.search_by_id_text);
        // The id label is the app name followed by the id_text string.
        idText.setText(mActivity.getString(R.string.app_name) + mActivity.getString(R.string.id_text));
        searchByPhone = (Switch) contentView.findViewById(R.id.search_by_phone);
    }
}
