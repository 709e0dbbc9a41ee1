/*
 * A sign-up form that takes a user id and a password. The done button checks that both are
 * non-empty, showing a toast for the first missing one, and then posts a RegisterEvent. The first
 * argument of that event is the id, with AppConfiguration's zorroDomain appended unless the id
 * already contains it. The bottom layout posts LoginSwitchEvent(1) instead. The avatar view and
 * gender radio are hidden, but the add button still opens the crop flow, and a result with request
 * code 34 loads the chosen file into the avatar view.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.events.RegisterEvent;
import com.squareup.picasso.Picasso;

import java.io.File;

public class AnonymousFragment extends Fragment {
    private Activity mActivity;
    private View backBtn, doneBtn, addBtn;
    private ImageView userHeadView;
    private EditText emailBox, passwordBox;
    private View goLoginBtn;
    private String iconPath;
    private RadioGroup genderRadio;

    /**
     * The arguments bundle is empty. It is set so that getArguments is non-null.
     */
    public static AnonymousFragment newInstance() {
        AnonymousFragment fragment = new AnonymousFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AnonymousFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already set this from the context. Here it is replaced with the host
        // activity.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anonymous, container, false);
        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });
        doneBtn = view.findViewById(R.id.done_btn);
        userHeadView = view.findViewById(R.id.head_icon_view);
        //如果不需要头像可以去掉
        userHeadView.setVisibility(View.GONE);
        addBtn = view.findViewById(R.id.add_btn);
        // The avatar view and the add button share this listener, so both open the same crop flow.
        View.OnClickListener imageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CropImageActivity.cropImage(mActivity);
            }
        };
        userHeadView.setOnClickListener(imageListener);
        addBtn.setOnClickListener(imageListener);
        emailBox = view.findViewById(R.id.email);
        passwordBox = view.findViewById(R.id.password);
        goLoginBtn = view.findViewById(R.id.bottom_layout);
        genderRadio = view.findViewById(R.id.gender_radio);
        //如果不需要点选性别可以去掉genderRadio
        genderRadio.setVisibility(View.GONE);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        goLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new LoginSwitchEvent(1));
            }
        });
        return view;
    }

    private void validate() {
        String email = emailBox.getText().toString();
        // Checks run in order: an empty id stops before the password is checked, so only one toast
        // shows per press. TextUtils.isEmpty checks length only, so whitespace passes.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getContext(), "You need enter the UserID.", Toast.LENGTH_SHORT).show();
            return;
        }
        String password = passwordBox.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getContext(), "You need enter the password.", Toast.LENGTH_SHORT).show();
            return;
        }

        submit();
    }

    private void submit() {
        // The domain is appended only if the id does not already contain it. For example, "ann"
        // becomes "ann" plus the domain, while an id that already includes the domain is kept as
        // typed. The raw id is passed separately as the third argument.
        String mail = emailBox.getText().toString() + (emailBox.getText().toString().contains(AppConfiguration.get().zorroDomain) ? "" : AppConfiguration.get().zorroDomain);
        EventBus.getBus().post(new RegisterEvent(mail, passwordBox.getText().toString(), emailBox.getText().toString(), null, null, null, null, null, null, null, null, null, null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 34 with RESULT_OK is handled. The image path comes from the "path"
        // extra and is loaded from that file with Picasso.
        if (requestCode == 34) {
            if (resultCode == Activity.RESULT_OK) {
                iconPath = data.getStringExtra("path");
                Picasso.with(getContext()).load(new File(iconPath)).into(userHeadView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }
}
