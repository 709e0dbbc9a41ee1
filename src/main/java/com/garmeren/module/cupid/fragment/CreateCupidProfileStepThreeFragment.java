/*
 * Shows a single confirm choice on the shared profile layout, and checking it posts
 * LoginSwitchEvent(-2) with the first name, last name and icon url set. The values come through
 * newInstance and are read back from the arguments in onCreate, which runs before onCreateView
 * wires the listener. The fragment is registered on the EventBus from onCreate until onDestroy.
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
 * Last profile step: once the user confirms, the flow goes on to the profile form with the
 * name and icon this step was given.
 */
public class CreateCupidProfileStepThreeFragment extends Fragment {
    private RadioGroup rgpSex;
    private String firstName;
    private String lastName;
    private String iconUrl;
    private String eventId;
    private OptionListDialog.OnOptionActionListener itemDialogListener;

    /**
     * The values are kept in the arguments bundle, so they are restored if the fragment is
     * recreated.
     */
    public static CreateCupidProfileStepThreeFragment newInstance(String firstName, String lastName, String iconUrl, String eventId) {
        CreateCupidProfileStepThreeFragment fragment = new CreateCupidProfileStepThreeFragment();
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putString("lastName", lastName);
        args.putString("iconUrl", iconUrl);
        args.putString("eventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are null only when the fragment was built without newInstance; the fields then
        // stay null and the event carries nulls.
        if (args != null) {
            firstName = args.getString("firstName");
            lastName = args.getString("lastName");
            iconUrl = args.getString("iconUrl");
            eventId = args.getString("eventId");
        }
        // This registration is paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // This is the two-choice layout shared with step two; here the first button becomes the
        // confirm and the second is hidden so it cannot be picked.
        View view = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);
        rgpSex = (RadioGroup) view.findViewById(R.id.rgp_sex);
        FontTextView tvTitle = (FontTextView) view.findViewById(R.id.text_title);
        RadioButton rbnCheckOne = (RadioButton) view.findViewById(R.id.rbn_check_one);
        RadioButton rbnCheckTwo = (RadioButton) view.findViewById(R.id.rbn_check_two);
        // The title and the confirm label are set here in code, over what the layout holds.
        tvTitle.setText("准备好了吗?");
        rbnCheckOne.setText(getString(R.string.sure));
        rbnCheckTwo.setVisibility(View.GONE);
        initListener();
        return view;
    }

    private void initListener() {
        // The listener fires on a change of check, so a tap on the already-checked confirm posts
        // nothing again; only a check of button one submits, and a cleared group, reported as -1,
        // is ignored.
        rgpSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rbn_check_one) {
                    submit();
                }
            }
        });
    }

    private void submit() {
        // The names and icon travel on the event's public fields, which are set after construction
        // and before post so receivers see them.
        LoginSwitchEvent event = new LoginSwitchEvent(-2);
        event.firstName = firstName;
        event.lastName = lastName;
        event.iconUrl = iconUrl;
        EventBus.getBus().post(event);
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
