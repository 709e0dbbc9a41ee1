/*
 * Shows two choices on the shared profile layout, labelled male and female, and posts
 * LoginSwitchEvent(-5) as soon as one is checked. The fragment is registered on the EventBus from
 * onCreate until onDestroy, and onCreateView must run before any choice can be made because it
 * wires the listener.
 */
package com.garmeren.module.cupid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;

/**
 * Second profile step: the user picks the sex they want to meet, and the flow moves on to the
 * third step.
 */
public class CreateCupidProfileStepTwoFragment extends Fragment {
    private RadioGroup rgpSex;
    private String firstName;
    private String lastName;
    private String iconUrl;
    private String eventId;
    private OptionListDialog.OnOptionActionListener itemDialogListener;

    /**
     * The values are kept only in fields. The arguments bundle stays empty, so they are not
     * restored if the fragment is recreated.
     */
    public static CreateCupidProfileStepTwoFragment newInstance(String firstName, String lastName, String iconUrl, String eventId) {
        CreateCupidProfileStepTwoFragment fragment = new CreateCupidProfileStepTwoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.iconUrl = iconUrl;
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Same layout as step three, but both buttons stay visible and get their labels here.
        View view = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);
        rgpSex = (RadioGroup) view.findViewById(R.id.rgp_sex);
        FontTextView tvTitle = (FontTextView) view.findViewById(R.id.text_title);
        RadioButton rbnCheckOne = (RadioButton) view.findViewById(R.id.rbn_check_one);
        RadioButton rbnCheckTwo = (RadioButton) view.findViewById(R.id.rbn_check_two);
        tvTitle.setText("您想认识的是...");
        rbnCheckOne.setText(getString(R.string.male));
        rbnCheckTwo.setText(getString(R.string.female));
        initListener();
        return view;
    }

    private void initListener() {
        // Fires on every change of check, so switching from one answer to the other posts a second
        // event, while a tap on the already-checked answer posts none.
        rgpSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any checked id other than the first button counts as the second choice.
                switch (checkedId) {
                    case R.id.rbn_check_one:
                        submit(true);
                        break;
                    // A cleared group reports -1, which lands here too and submits the same way as
                    // the second answer.
                    default:
                        submit(false);
                        break;
                }
            }
        });
    }

    private void submit(boolean isMale) {
        EventBus.getBus().post(new LoginSwitchEvent(-5));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Otto throws IllegalArgumentException when unregistering an object it does not hold. That
        // exception is caught, so onDestroy still reaches super.
        try {
            EventBus.getBus().unregister(this);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
