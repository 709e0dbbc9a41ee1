/*
 * Builds a four-field sign-up form in code and checks it when the sign-up button is pressed. The
 * email must be non-blank after trimming, and the password must be longer than four characters.
 * The first field that fails gets an error and the focus, and nothing is posted. Otherwise a
 * RegisterEvent goes on the shared EventBus with the trimmed email and names, the raw password,
 * the configured app name and nulls for every remaining field.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.RegisterEvent;

/**
 * Sign-up form: email (or phone), password and name; the host activity registers the account on
 * the RegisterEvent posted.
 */
public class RegisterFragment extends Fragment {
    private EditText emailBox;
    private EditText passwordBox;
    private EditText firstNameBox;
    private EditText lastNameBox;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        emailBox = addBox(form, getString(R.string.prompt_email), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordBox = addBox(form, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        firstNameBox = addBox(form, "First name", InputType.TYPE_CLASS_TEXT);
        lastNameBox = addBox(form, "Last name", InputType.TYPE_CLASS_TEXT);
        Button signupBtn = new Button(getActivity());
        signupBtn.setText(R.string.signup);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
        form.addView(signupBtn);
        return form;
    }

    /**
     * Creates a single-line box with the given hint and input type and appends it to the form, so
     * boxes appear in call order. It returns the box so the caller can keep the reference.
     */
    private EditText addBox(LinearLayout form, String hint, int inputType) {
        EditText box = new EditText(getActivity());
        box.setHint(hint);
        box.setInputType(inputType);
        box.setSingleLine();
        form.addView(box);
        return box;
    }

    private void attemptRegister() {
        String email = emailBox.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces count toward its length and
        // are sent exactly as typed.
        String password = passwordBox.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailBox.setError(getString(R.string.error_invalid_email));
            emailBox.requestFocus();
        } else if (password.length() <= 4) {
            passwordBox.setError(getString(R.string.error_invalid_password));
            passwordBox.requestFocus();
        } else {
            // The names are trimmed but may be empty, since only the email and password are
            // checked.
            EventBus.getBus().post(new RegisterEvent(email, password, firstNameBox.getText().toString().trim(), lastNameBox.getText().toString().trim(),
                    null, AppConfiguration.get().APP, null, null, null, null, null, null, null));
        }
    }
}
