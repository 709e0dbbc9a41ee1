/*
 * Builds the sign-in screen and sends every user action out as an event on the shared EventBus
 * rather than performing the login itself. onCreateView inflates the form and shows or hides
 * sign-up, forgot-password and saved-account views from AppConfiguration flags. It lists local
 * User rows flagged isself and, when welcomeStyle is positive, adds third-party sign-in tiles.
 * Credentials leave as LoginEvent, while mode changes leave as LoginSwitchEvent (0 for sign-up,
 * the tile number otherwise). The fragment is on the bus from onCreate to onDetach, so it can
 * receive the NFCTextEvent from the NFC read that an empty login starts.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zodiac.NFCTextEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Login form with a list of saved accounts and optional third-party sign-in tiles.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";
    Picasso picasso;

    private View mLoginFormView;
    private EditText mPasswordView, mEmailView;
    private Activity mActivity;
    private View contentView;
    private LinearLayout loginForm;

    /**
     * Shared by every tile; the tag is the sign-in mode number stored by generateUserTile, so the
     * receiver learns which third-party mode was tapped.
     */
    private View.OnClickListener tileOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getBus().post(new LoginSwitchEvent((int) v.getTag()));
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        // The bundle stays empty; all settings come from AppConfiguration instead.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate and already sets mActivity, so both assignments give the
        // host activity used for inflating tiles and launching the NFC read.
        mActivity = getActivity();
        // Registered here and unregistered in onDetach, so NFC results still arrive if the view is
        // destroyed and recreated.
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        picasso = Picasso.with(mActivity);
        contentView = inflater.inflate(R.layout.fragment_login, container, false);
        loginForm = (LinearLayout) contentView.findViewById(R.id.email_login_form);
        mEmailView = (EditText) contentView.findViewById(R.id.email);
        mPasswordView = (EditText) contentView.findViewById(R.id.password);
        contentView.findViewById(R.id.email_sign_in_button).setOnClickListener(v-> attemptLogin());
        View forgetBtn = contentView.findViewById(R.id.forgetBtn);
        // Forgot-password posts a LoginEvent with only the typed text and every other field null.
        // Unlike attemptLogin, it adds no "id" prefix or zorroDomain, and it does nothing when
        // isEmailValid rejects the text.
        forgetBtn.setOnClickListener(v -> {
            String s1 = mEmailView.getText().toString();
            if (this.isEmailValid(s1)){
                EventBus.getBus().post(new LoginEvent(s1, null, null,null,null,null,null,null,null,null,null,null));
            }
        });
        View signupBtn = contentView.findViewById(R.id.signupBtn);
        LinearLayout container1 = (LinearLayout) contentView.findViewById(R.id.user_list_container);
        signupBtn.setOnClickListener(v -> {
            // Mode 0 means sign-up; third-party tiles only ever carry values above 1, so the two
            // never collide.
            EventBus.getBus().post(new LoginSwitchEvent(0));
        });

        // Sign-up, forgot-password and the saved-account list show when signUp is "1" or the build
        // is debuggable; otherwise they are hidden and the field label becomes "ID".
        if ("1".equals(AppConfiguration.get().signUp) || SystemUtil.isDebuggable(getContext())){
            signupBtn.setVisibility(View.VISIBLE);
            forgetBtn.setVisibility(View.VISIBLE);
            container1.setVisibility(View.VISIBLE);
        } else {
            signupBtn.setVisibility(View.GONE);
            forgetBtn.setVisibility(View.GONE);
            container1.setVisibility(View.GONE);
            ((TextView) contentView.findViewById(R.id.email_tag)).setText("ID");
            ((FontTextView) contentView.findViewById(R.id.sign_info)).setText(getString(R.string.sign_in_using));
        }
        // Runs after the branch above, so a configured zorroDomain overrides the "ID" label with
        // the username label.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            ((TextView) contentView.findViewById(R.id.email_tag)).setText(R.string.username);
        }

        // Only rows with isself equal to 1 are offered as switchable accounts.
        List<User> results1 = new Select().from(User.class).where("isself=?", 1) .execute();
        if (results1 != null && results1.size() > 0) {
            contentView.findViewById(R.id.switch_user_tag).setVisibility(View.VISIBLE);
            for (User u : results1) {
                // accounts bound to a third-party login (FBID > 1) are not listed
                if (!Util.isInteger(u.FBID) || Integer.parseInt(u.FBID) <= 1)add2UserList(container1, u);
            }
        } else {
            // INVISIBLE keeps the label's space; configThirdpartLogin may make it visible again.
            contentView.findViewById(R.id.switch_user_tag).setVisibility(View.INVISIBLE);
        }
        if (AppConfiguration.get().welcomeStyle > 0){
            configThirdpartLogin();
        }
        return contentView;
    }

    /**
     * Parses signinbuttons as comma-separated integers; for example "0,2,3" adds tiles for 2 and
     * 3, because values of 1 or less are skipped. Integer.parseInt throws NumberFormatException on
     * any entry that is not a bare integer, such as " 3" with a space.
     */
    private void configThirdpartLogin() {
        contentView.findViewById(R.id.switch_user_tag).setVisibility(View.VISIBLE);
        GridLayout modeContainer = (GridLayout) contentView.findViewById(R.id.mode_container);
        if (!TextUtils.isEmpty(AppConfiguration.get().signinbuttons)) {
            String[] splits = AppConfiguration.get().signinbuttons.split(",");
            for (String s : splits) {
                int i = Integer.parseInt(s);
                if (i <= 1) continue;
                View tile = generateUserTile(i);
                modeContainer.addView(tile, getLayout());
            }
        }
    }

    /**
     * Icon and tint are looked up by the same index in ResConstant.WELCOME_ICONS and
     * WELCOME_COLORS, so i must be a valid index in both.
     */
    private View generateUserTile(int i) {
        View userTile = View.inflate(mActivity, R.layout.user_tile, null);
        final ImageView imgView = (ImageView) userTile.findViewById(R.id.icon);
        final TextView tv = (TextView) userTile.findViewById(R.id.text);
        final Bitmap bitmap2 = Util.drawOverIcon(BitmapFactory.decodeResource(getResources(), ResConstant.WELCOME_ICONS[i]), getResources().getColor(ResConstant.WELCOME_COLORS[i]));
        imgView.setImageBitmap(bitmap2);
        userTile.setTag(i);
        userTile.setOnClickListener(tileOnClick);

        return userTile;
    }
    /**
     * Each call returns a new params object, so tiles do not share one instance. UNDEFINED
     * positions let GridLayout auto-place them, and weight 1.0 in row and column spreads them
     * evenly.
     */
    public GridLayout.LayoutParams getLayout(){
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
        GridLayout.Spec colSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, colSpec);
        lp.setGravity(Gravity.FILL_HORIZONTAL);
        return lp;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, invalid password, etc.), the
     * errors are presented and no actual login attempt is made.
     * An empty account starts NFC reading instead.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        // A purely numeric entry gets a prefix, e.g. "12345" becomes "id12345", which later passes
        // isEmailValid's "id" test.
        if (Util.isLong(email)) email = "id"+email;

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        String account = email;
        // Appends the domain unless already present: "user" with domain "@d" becomes "user@d",
        // while "user@d" stays unchanged.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            account += email.contains(AppConfiguration.get().zorroDomain) ? "":AppConfiguration.get().zorroDomain;
        }
        // The account can only be empty when the field is empty and no zorroDomain is set. Then
        // NFC reading starts with LOGININ, and whenReadNFCFinish later fills the fields without
        // submitting.
        if (TextUtils.isEmpty(account)) {
            NFCReadActivity.goNFCRead(mActivity, NFCReadActivity.LOGININ);
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(account)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Both error branches set focusView whenever cancel is true, so focusView is non-null
        // here. The email check runs last, so it takes focus when both fields fail.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            EventBus.getBus().post(new LoginEvent(account, password, null, null,null,null,null,null,null,null,null,null));
        }
    }

    /**
     * A deliberately loose check: anything containing "@", a phone number per Util, a numeric
     * string, or text starting with "id" in any case is accepted.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@") || Util.validatePhoneNumber(email) || Util.isLong(email) || email.toLowerCase().startsWith("id");
    }

    /**
     * More than four characters are required: "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length()>4;
    }

    /**
     * Builds one saved-account row; the avatar size comes from the icon's layout width, so the row
     * layout must give that width in pixels.
     */
    private void add2UserList(LinearLayout container, final User user) {
        View item = View.inflate(mActivity, R.layout.event_tile_people, null);
        final ImageView imgView = (ImageView) item.findViewById(R.id.icon);
        TextView nameView = (TextView) item.findViewById(R.id.name);
        TextView descView = (TextView) item.findViewById(R.id.description);
        View viewBtn = item.findViewById(R.id.follow_button);
        viewBtn.setVisibility(View.GONE);
        View selectedBox = item.findViewById(R.id.selected_box);
        nameView.setText(user.getAccountName());
        // The raw UserID is shown as the description only when no domain is configured.
        if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) descView.setText(user.UserID);

        String shortName = Util.getShortName(user.FirstName, user.LastName);
        FaceLoader.load(getContext(), user.ID, shortName, Util.getBackgroundColor(user.ID), imgView.getLayoutParams().width, imgView);
        // The selected box marks the account whose isCurrent is 1.
        if (user.isCurrent == 1) {
            selectedBox.setVisibility(View.VISIBLE);
        } else {
            selectedBox.setVisibility(View.GONE);
        }
        item.setTag(user);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmailView.setText(user.UserID);
                mPasswordView.setText(user.Password);
                // A tap fills the saved credentials but submits only when a password is stored;
                // otherwise the user must type one.
                if (!TextUtils.isEmpty(user.Password)) {
                    attemptLogin();
                }
            }
        });

        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // the current account is listed first
        if (user.isCurrent == 1) {
            // Inserting at index 0 keeps the current account at the top, whatever order the query
            // returned.
            container.addView(item, 0, lp);
        } else {
            container.addView(item,lp);
        }
    }

    @Subscribe
    public void whenReadNFCFinish(NFCTextEvent e) {
        // Only reads started by attemptLogin's LOGININ flag are handled; NFC results for other
        // purposes are ignored. The form is filled but not submitted.
        if (e!=null && e.fromFlag == NFCReadActivity.LOGININ){
            mEmailView.setText(e.id);
            mPasswordView.setText(e.psw);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the register call in onCreate, so a detached fragment receives no further bus
        // events.
        EventBus.getBus().unregister(this);
    }
}
