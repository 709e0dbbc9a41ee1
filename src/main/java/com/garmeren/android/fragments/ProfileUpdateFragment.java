/*
 * Edits either the signed-in user's profile or their password, chosen by an integer mode passed
 * through the fragment arguments. In profile mode it loads the current profile in the background
 * and fills the form, and saving sends the names and sex through one user call and the other
 * fields through a separate event call. Each successful call increments a shared completion
 * counter that closes the activity. Password mode checks the three password boxes locally, then
 * sends the change behind a modal progress dialog. A menu action starts account deletion: it
 * checks a PIN by decrypting a stored key blob, logs out on the server, prunes locally stored
 * keys, unregisters push and then logs out locally.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.NFCWriteTextActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.WorkFixChooseActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.DescriptionChangedEvent;
import com.garmeren.android.events.NicknameChangedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileUpdateFragment extends Fragment {
    private Activity mActivity;
    private RadioGroup genderRadio;
    private EditText firstnameBox;
    private EditText lastnameBox;
    private EditText descriptionBox;
    private EditText addressEditView;
    private ActionBar actionBar;
    private TextView changeprofilepic;
    private EditText oldPasswordBox;
    private EditText newPasswordBox;
    private EditText confirmPasswordBox;
    private EditText creditCardNumberBox;
    private EditText creditCardExpiredBox;
    private EditText creditCardCvcBox;
    private TextView locationEditView;
    private FontEditText idEdit;
    private FontEditText companyEdit;
    private Button btnUpdate;
    /**
     * Mode values read by onCreateView and updateProfile; any other value inflates the layout
     * without binding any fields.
     */
    public static final int UPDATE_USERINFO = 0;
    public static final int UPDATE_PASSWORD = 1;
    /**
     * Profile loaded from the server; it stays null until the load callback runs, and
     * updateProfile returns early while it is null.
     */
    public Event host;
    /**
     * Set directly by newInstance and again from the arguments in onCreate, so a fragment the
     * system recreates without newInstance still gets its mode.
     */
    public int type;
    /**
     * Seeded from the loaded profile and replaced by a pin map result; updateProfile sends geocode
     * and address only when these pass Util.validateLocation.
     */
    public double lat;
    public double lng;
    /**
     * Counts finished save steps; finishEdit closes the activity once it reaches one, so whichever
     * server call succeeds first ends the screen.
     */
    public int completeCount = 0;
    private LinearLayout userTypeLayout;
    private RelativeLayout userTypeItem;
    private RelativeLayout rlLastNameView;
    private TextView tvUserType;
    /**
     * Raw roleflag entry from the loaded profile's transfer info; a non-empty value decides
     * whether the stored type label is shown.
     */
    private String flag;
    private RelativeLayout linglongLayout;
    /**
     * Set only when the user picks a type in this session, either from the last dialog option or
     * from the chooser result; while it is empty, transfer info is not sent.
     */
    private String usertypeId;
    private String usertype;

    private ProgressDialog progressDialog;
    private OptionListDialog.OnOptionActionListener itemDialogListener;
    /**
     * Request code for WorkFixChooseActivity; its result is read in onActivityResult.
     */
    private int code = 101;
    /**
     * Buffer that updateProfile appends transfer info tokens to before sending its contents.
     */
    StringBuffer sb = new StringBuffer();

    /**
     * Stores the mode on the instance and in the arguments bundle; the bundle copy survives
     * recreation of the fragment, and onCreate reads it back.
     */
    public static ProfileUpdateFragment newInstance(int type) {
        ProfileUpdateFragment fragment = new ProfileUpdateFragment();
        fragment.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the mode from the arguments and turns on the options menu, so the done and delete
     * actions appear; Bundle.getInt returns 0, the user info mode, when the key is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type");
        }
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    /**
     * Caches the host activity as soon as the fragment is attached, so mActivity is set before
     * onCreate; later callbacks use this field rather than getActivity().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Inflates one shared layout, and the mode decides which sections show and which fields get
     * bound.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_profile, container, false);
        if (type == UPDATE_USERINFO)
            initUserInfoView(view);
        else if (type == UPDATE_PASSWORD)
            initPassword(view);
        return view;
    }

    /**
     * Binds the profile form, hides the password and card sections, applies visibility from the
     * configuration, wires the clicks and then requests the current profile; the form fills only
     * when that request returns. The cast requires the host activity to be a DefaultActivity.
     */
    private void initUserInfoView(final View view) {
        ((DefaultActivity) mActivity).setActionBarTitle(getString(R.string.change_userinfo));
        view.findViewById(R.id.nickname_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.change_profile_pic_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.password_layout).setVisibility(View.GONE);
        view.findViewById(R.id.credit_card_layout).setVisibility(View.GONE);
        genderRadio = (RadioGroup) view.findViewById(R.id.gender_radio);
        locationEditView = view.findViewById(R.id.location_edit_view);
        genderRadio.setVisibility(View.VISIBLE);
        firstnameBox = (EditText) view.findViewById(R.id.firstname_edit_box);
        lastnameBox = (EditText) view.findViewById(R.id.lastname_edit_box);
        descriptionBox = (EditText) view.findViewById(R.id.description_edit_box);
        changeprofilepic = (TextView) view.findViewById(R.id.change_profile_dp);
        userTypeLayout = (LinearLayout) view.findViewById(R.id.change_user_type_layout);
        userTypeItem = (RelativeLayout) view.findViewById(R.id.user_type_item);
        tvUserType = (TextView) view.findViewById(R.id.tv_user_type);
        TextView firstnameTextView = (TextView) view.findViewById(R.id.firstname_text_view);
        rlLastNameView = (RelativeLayout) view.findViewById(R.id.rl_lastName_view);
        linglongLayout = (RelativeLayout) view.findViewById(R.id.profile_linglong_layout);
        idEdit = (FontEditText) view.findViewById(R.id.et1_profile);
        companyEdit = (FontEditText) view.findViewById(R.id.et2_profile);
        btnUpdate = (Button) view.findViewById(R.id.btn_update);

        // When freeClaimType is 23, the location and gender controls are hidden, but the load
        // callback still fills them and updateProfile still reads them.
        if (AppConfiguration.get().freeClaimType == 23) {
            locationEditView.setVisibility(View.GONE);
            genderRadio.setVisibility(View.GONE);
        }

        if (AppConfiguration.get().freeClaimType == 16 || AppConfiguration.get().freeClaimType == 23) {
            view.findViewById(R.id.description_view).setVisibility(View.GONE);
        }

        // When a cybchainapiDomain is configured, the last name row is hidden and locked and the
        // first name label reads as a username, so only the first name box can be edited.
        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            rlLastNameView.setVisibility(View.GONE);
            lastnameBox.setClickable(false);
            lastnameBox.setFocusable(false);
            lastnameBox.setFocusableInTouchMode(false);
            firstnameTextView.setText(R.string.username);
        }
        // Runs before the profile request so the user type row already has its click handler; the
        // dialog listener is assigned inside initListener after the click handler, which works
        // because the field is read only when the row is tapped.
        initListener();
        view.findViewById(R.id.chnge_profile_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a loaded profile whose ID matches the configured PROFILE_ID allows a
                // picture change; before the profile loads, host is null and the tap does nothing.
                if (host != null && host.ID.intValue() == AppConfiguration.get().PROFILE_ID.intValue()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    builder.setTitle(R.string.tip_upload_perfect_profile);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Passes the absolute account id of the loaded profile and the current
                            // head icon URL. The toast appears as soon as the crop screen
                            // launches, before any upload result is known.
                            CropImageActivity.cropImage(mActivity, Math.abs(host.AccountID), FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                            Toast.makeText(mActivity, R.string.icon_changed, Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
        locationEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(mActivity);
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });

        addressEditView = (EditText) view.findViewById(R.id.address_edit_view);
        // ret is the status held by the callback base class; any value other than 1, or a null
        // event, leaves the form empty and host null. View updates are posted to the UI thread.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null)
                    return;
                // host is assigned before the UI update is posted, so updateProfile can see it
                // even before the form text is filled.
                host = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firstnameBox.setText(host.FirstName);
                        lastnameBox.setText(host.LastName);
                        descriptionBox.setText(host.Description);
                        // Sex 1 checks male and 2 checks female; any other value leaves both
                        // unchecked, so updateProfile then sends no sex field.
                        if (host.m_Sex == 1) {
                            ((RadioButton) view.findViewById(R.id.male_radio)).setChecked(true);
                        } else if (host.m_Sex == 2) {
                            ((RadioButton) view.findViewById(R.id.female_radio)).setChecked(true);
                        }

                        lat = host.getLat();
                        lng = host.getLng();

                        // With homeStyle 101 the user type row is shown, and the stored type label
                        // is filled in only when a roleflag exists; any other homeStyle hides the
                        // row, which also stops the transfer info from being sent.
                        flag = host.getTransferInfo("roleflag");
                        usertype = host.getTransferInfo("usertype");
                        if (!TextUtils.isEmpty(flag) && AppConfiguration.get().homeStyle == 101) {
                            userTypeLayout.setVisibility(View.VISIBLE);
                            tvUserType.setText(usertype);
                        } else if (AppConfiguration.get().homeStyle == 101) {
                            userTypeLayout.setVisibility(View.VISIBLE);
                        } else {
                            userTypeLayout.setVisibility(View.GONE);
                        }

                        // Uses the same lat,lng text that updateProfile rebuilds from host to
                        // detect an unchanged location; for example, 1.5 and 2.0 give 1.5,2.0.
                        locationEditView.setText(host.getLat() + "," + host.getLng());
                        addressEditView.setText(host.Address);
                        // Prefixing an empty string turns FromID and OriginalID into text; a null
                        // value becomes the text null.
                        idEdit.setText("" + host.FromID);
                        companyEdit.setText("" + host.OriginalID);
                    }
                });

            }
        });
    }

    /**
     * Shows only the password section and binds the three boxes used by validatePassword and the
     * password branch of updateProfile; this mode loads nothing from the server.
     */
    private void initPassword(final View view) {
        ((DefaultActivity) mActivity).setActionBarTitle(getString(R.string.change_password));
        view.findViewById(R.id.gender_radio).setVisibility(View.GONE);
        view.findViewById(R.id.nickname_layout).setVisibility(View.GONE);
        view.findViewById(R.id.location_layout).setVisibility(View.GONE);
        view.findViewById(R.id.description_layout).setVisibility(View.GONE);
        view.findViewById(R.id.change_profile_pic_layout).setVisibility(View.GONE);
        view.findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.credit_card_layout).setVisibility(View.GONE);
        oldPasswordBox = (EditText) view.findViewById(R.id.old_password_edit_box);
        newPasswordBox = (EditText) view.findViewById(R.id.new_password_edit_box);
        confirmPasswordBox = (EditText) view.findViewById(R.id.confirm_password_edit_box);
    }

    /**
     * Builds three fixed user type options valued 1 to 3 and makes the type row show them in a
     * dialog; only the last option is applied without opening another screen.
     */
    private void initListener() {
        final java.util.List<NameValue> options = new ArrayList<>();
        final NameValue option0 = new NameValue(getString(R.string.offer_service), 1);
        final NameValue option1 = new NameValue(getString(R.string.machine_tech), 2);
        final NameValue option2 = new NameValue(getString(R.string.other), 3);
        options.add(option0);
        options.add(option1);
        options.add(option2);
        userTypeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionListDialog.show((FragmentActivity) mActivity, options, itemDialogListener);
            }
        });
        itemDialogListener = new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int m) {

                // Any option except the last opens WorkFixChooseActivity with the selected
                // position, and its result comes back through onActivityResult. Choosing the last
                // of the three sets the label, usertype and usertypeId 101 at once.
                if (m != options.size() - 1) {
                    Intent intent = new Intent(mActivity, WorkFixChooseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", m);
                    intent.putExtras(bundle);
                    // Started from the fragment, so this fragment's onActivityResult receives the
                    // result under request code 101.
                    startActivityForResult(intent, code);
                } else {
                    tvUserType.setText(options.get(options.size() - 1).name);
                    usertype = options.get(options.size() - 1).name;
                    usertypeId = "101";
                }
            }
        };
    }

    /**
     * Adds the done and delete actions in both modes, so account deletion can also be reached from
     * the password screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done_del, menu);
    }


    /**
     * Done saves according to the current mode, and delete starts the PIN-checked account removal;
     * the superclass result is returned for every item, including the ones handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mActivity.onBackPressed();
                break;
            case R.id.action_done:
                updateProfile();
                break;
            case R.id.action_del:
                cancellationOfAccounts();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In user info mode it either finishes at once when nothing changed, or sends two independent
     * requests plus optional chain updates; in password mode it validates the input and then sends
     * the change.
     */
    private void updateProfile() {
        if (type == UPDATE_USERINFO) {
            if (host == null)
                return;
            String location = host.getLat() + "," + host.getLng();
            // The no-change test trims the box text, treats null and empty descriptions as equal,
            // and requires FromID and OriginalID to be non-null; any difference, or a null id,
            // falls through to the save path.
            if (host.LastName.equals(lastnameBox.getText().toString().trim()) &&
                    host.FirstName.equals(firstnameBox.getText().toString().trim()) &&
                    ((TextUtils.isEmpty(host.Description) && TextUtils.isEmpty(descriptionBox.getText().toString().trim())) ||
                            (host.Description != null && host.Description.equals(descriptionBox.getText().toString().trim()))) &&
                    location.equals(locationEditView.getText().toString().trim()) && host.Address.equals(addressEditView.getText().toString().trim())
                    && host.FromID != null && ("" + host.FromID).equals(idEdit.getText().toString().trim())
                    && host.OriginalID != null && ("" + host.OriginalID).equals(companyEdit.getText().toString().trim())) {
                // Even with nothing changed, the NFC read screen opens with an account and a
                // stored key, and one completion is counted so that finishEdit closes this
                // activity.
                String pvk;
                String account;
                // With a chain domain configured, the key comes from the hashed key storage and
                // the account is the EOS account name; otherwise they come from the login
                // preferences and the numeric account id.
                if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                    pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).
                            getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    account = AppConfiguration.get().EOS_ACCOUNT_NAME;
                } else {
                    SharedPreferences preferences = mActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
                    // Falls back to the literal text null when the login preferences hold no psw
                    // entry.
                    pvk = preferences.getString("psw", "null");
                    account = AppConfiguration.get().ACCOUNT_ID + "";
                }
                NFCWriteTextActivity.goNFCRead(mActivity, account, pvk);
                completeCount++;
                finishEdit();
                return;
            }
            // Names and sex go through the user profile call; the box text is sent here without
            // trimming.
            List<NameValue> list = NameValue.list();
            list.add(new NameValue("firstname", firstnameBox.getText().toString()));
            list.add(new NameValue("lastname", lastnameBox.getText().toString()));
            if (genderRadio.getCheckedRadioButtonId() != -1)
                list.add(new NameValue("sex", genderRadio.getCheckedRadioButtonId() != R.id.male_radio ? 2 : 1));
            // The two requests start without waiting for each other; each success posts its change
            // event, increments completeCount and calls finishEdit, so the first success closes
            // the activity.
            UserProxy.getInstance().updateProfile(list, new BaseCallback() {
                @Override
                public void callback() {
                    if (ret == 1 && mActivity != null) {

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new NicknameChangedEvent(firstnameBox.getText().toString(), lastnameBox.getText().toString()));
                                completeCount++;
                                finishEdit();
                            }
                        });
                    }
                }
            });

            // The second list carries the remaining fields to the profile event; an empty id,
            // company or description box is left out of the request rather than sent blank.
            list = NameValue.list();
            if (!TextUtils.isEmpty(idEdit.getText().toString().trim()))
                list.add(new NameValue("fromid", idEdit.getText().toString()));
            if (!TextUtils.isEmpty(companyEdit.getText().toString().trim()))
                list.add(new NameValue("originalid", companyEdit.getText().toString()));
            if (!TextUtils.isEmpty(descriptionBox.getText()))
                list.add(new NameValue("description", descriptionBox.getText().toString()));

            // Geocode and address are sent together, and only when lat and lng pass validation, so
            // an address typed without a valid location is not sent.
            if (Util.validateLocation(lat, lng)) {
                list.add(new NameValue("geocode", locationEditView.getText().toString()));
                list.add(new NameValue("address", addressEditView.getText().toString()));
            }
            // Transfer info is rebuilt only when a type was picked in this session and its row is
            // visible. The existing entries are merged with the new roleflag and usertype, then
            // written as #key=value tokens each followed by a space, in HashMap order; for example
            // roleflag 101 and usertype X give #roleflag=101 #usertype=X.
            if (!TextUtils.isEmpty(usertypeId) && userTypeLayout.getVisibility() == View.VISIBLE) {
                Map<String, String> map = new HashMap<>();
                map.putAll(host.parseTransferInfo());
                map.put("roleflag", usertypeId);
                map.put("usertype", usertype);
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    String value = map.get(key);
                    // An entry with an empty value is written as a bare #key.
                    if (TextUtils.isEmpty(value)) {
                        sb.append("#" + key);
                    } else {
                        sb.append("#" + key + "=" + value);
                    }
                    sb.append(" ");
                }
                String transferinfo = sb.toString();
                list.add(new NameValue("transferinfo", transferinfo));
            }
            // PROFILE_ID picks the profile event that holds these fields; a success posts the
            // description event and counts toward finishing.
            EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, list, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1 && mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new DescriptionChangedEvent(descriptionBox.getText().toString()));
                                completeCount++;
                                finishEdit();
                            }
                        });
                    }
                }
            });

            // The stored chain key is read whatever the configuration, and it is used only if one
            // of the contract ids below is set.
            String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).
                    getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // Each configured contract gets the new first name only when it is non-empty and
            // differs from the loaded one; both calls pass the account id for both account
            // arguments and ignore the result.
            if (!TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId) && !TextUtils.isEmpty(firstnameBox.getText())
                    && !host.FirstName.equals(firstnameBox.getText().toString())) {
                ChainUtil.updateUserInfo(AppConfiguration.get().profileFollowCotractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                        String.valueOf(AppConfiguration.get().ACCOUNT_ID), firstnameBox.getText().toString(), pvk, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                            }
                        });
            }
            if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId) && !TextUtils.isEmpty(firstnameBox.getText())
                    && !host.FirstName.equals(firstnameBox.getText().toString())) {
                ChainUtil.updateUserInfo(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                        String.valueOf(AppConfiguration.get().ACCOUNT_ID), firstnameBox.getText().toString(), pvk, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                            }
                        });
            }
            return;
        } else if (type == UPDATE_PASSWORD) {
            // Local validation runs first, and any message means nothing is sent.
            String errorMessage = validatePassword();
            if (errorMessage != null) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            // The progress dialog cannot be cancelled, so it blocks input until the callback
            // dismisses it on the UI thread.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Only the old and new passwords are passed; the confirmation box is checked locally
            // in validatePassword.
            UserProxy.getInstance().updateProfile(null, null, oldPasswordBox.getText().toString(),
                    newPasswordBox.getText().toString(),
                    new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(() -> {
                                progressDialog.dismiss();
                                progressDialog = null;
                                // On success, a dialog that cannot be cancelled must be
                                // acknowledged and then closes the activity; on failure, the
                                // server error appears in a snackbar anchored to the old password
                                // box and the form stays open.
                                if (ret == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog);
                                    builder.setTitle(R.string.tip_operation_success)
                                            .setMessage(R.string.update_new_password_success)
                                            .setPositiveButton(R.string.close, (dialog, which) -> {
                                                dialog.dismiss();
                                                mActivity.finish();
                                            })
                                            .setCancelable(false)
                                            .show();
                                } else {
                                    Snackbar.make(oldPasswordBox, "" + error, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * 注销账号
     */
    private void cancellationOfAccounts() {
        // The dialog uses a custom layout whose buttons are wired by hand, so the dialog returned
        // by builder.show() is kept to dismiss it from those buttons.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_dialog_normal, null);
        final EditText setPin = (EditText) view.findViewById(R.id.set_pin);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvOk = (TextView) view.findViewById(R.id.tv_ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        builder.setView(view);
        builder.create();
        final AlertDialog dialog = builder.show();
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // An empty PIN only closes the dialog; otherwise the profile is fetched again, so
                // the PIN is checked against the current AccountSecurityBarcode entry.
                if (!TextUtils.isEmpty(setPin.getText())) {
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (ret != 1 || event == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (event.hasTransferInfo("AccountSecurityBarcode")) {
                                        String transferInfo = event.getTransferInfo("AccountSecurityBarcode");
                                        if (!TextUtils.isEmpty(transferInfo)) {
                                            // A leading AccountSecurityBarcode- marker is stripped
                                            // so the rest parses as JSON into a KeyBean; a missing
                                            // or empty entry ends the flow without a message.
                                            if (transferInfo.contains("AccountSecurityBarcode-")) {
                                                transferInfo = transferInfo.replace("AccountSecurityBarcode-", "");
                                            }
                                            KeyBean keyBean = new Gson().fromJson(transferInfo, KeyBean.class);
                                            decodeKey(keyBean, setPin.getText().toString());

                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Treats the PIN as correct only if decrypting the key info with it gives text that still
     * contains EncryptedPrivateKey after its first 16 characters are dropped. Any failure,
     * including a thrown exception such as text shorter than 16 characters, shows the incorrect
     * password message.
     */
    private void decodeKey(KeyBean keyBean, String pin) {
        try {
            CryptLib cryptLib = new CryptLib();
            String decrypt = cryptLib.decryptSimple(keyBean.getInfo(), pin, CryptLib.generateRandomIV(16));
            String keys = decrypt.substring(16, decrypt.length());
            if (TextUtils.isEmpty(keys) || !keys.contains("EncryptedPrivateKey")) {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_incorrect_password), Toast.LENGTH_SHORT).show();
            } else {
                // The server logout with 1 runs only after delete is confirmed; the dialog closes
                // at once, and cleanup continues in the callback whatever ret holds.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                builder.setTitle(R.string.tips).setMessage(R.string.tip_del_account).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserProxy.getInstance().logout(1, new BaseCallback() {
                            @Override
                            public void callback() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With a chain domain configured, the current account's
                                        // private key is removed from the comma-separated keys
                                        // list, from an entry named by the key itself and from the
                                        // account's _user_pvk entry; for example, keys a,b,c with
                                        // stored key b become a,c.
                                        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                                            PersistStorage cybStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                            String keys = cybStorage.getString("keys", "");

                                            String[] split = keys.split(",");

                                            if (split.length > 0) {
                                                PersistStorage pvkStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                                String pvk = pvkStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                                cybStorage.remove(pvk);
                                                List<String> keysList = new ArrayList(Arrays.asList(split));
                                                keysList.remove(pvk);
                                                String cybKeys = "";
                                                // Joins the remaining keys with commas and puts no
                                                // separator before the first non-empty result.
                                                for (int j = 0; j < keysList.size(); j++) {
                                                    if (TextUtils.isEmpty(cybKeys)) {
                                                        cybKeys = keysList.get(j);
                                                    } else {
                                                        cybKeys = cybKeys + "," + keysList.get(j);
                                                    }
                                                }
                                                cybStorage.putString("keys", cybKeys);
                                                cybStorage.commit();
                                                pvkStorage.remove("_user_pvk" + AppConfiguration.get().ACCOUNT_ID);
                                                pvkStorage.commit();
                                            }
                                        }

                                        // If a push endpoint and topic are configured, the
                                        // endpoint is cleared on the server first and the local
                                        // logout waits for that call; otherwise the local logout
                                        // and finish happen at once.
                                        if (!TextUtils.isEmpty(AppConfiguration.get().endpoint) && !TextUtils.isEmpty(AppConfiguration.get().awstopic)) {
                                            EventProxy.getInstance().snsApi("clear", AppConfiguration.get().endpoint, null, new CommandCallback() {
                                                @Override
                                                public void callback() {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The cloud push account is unbound only when
                                                            // profileRegion is from 21 to 40; its result is
                                                            // ignored, and the local logout does not wait for
                                                            // it.
                                                            if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
                                                                PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
                                                                    @Override
                                                                    public void onSuccess(String s) {

                                                                    }

                                                                    @Override
                                                                    public void onFailed(String s, String s1) {

                                                                    }
                                                                });
                                                            }
                                                            ActivityHelper.logoutLocal(mActivity);
                                                            if (mActivity != null)
                                                                mActivity.finish();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            ActivityHelper.logoutLocal(mActivity);
                                            mActivity.finish();
                                        }

                                    }
                                });
                            }
                        });
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, mActivity.getString(R.string.error_incorrect_password), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles two results: the pin map result with new coordinates, and any OK result that carries
     * a result string from the type chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 4 is the pin map result
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            lat = data.getDoubleExtra("lat", 0);
            lng = data.getDoubleExtra("lng", 0);
            locationEditView.setText(lat + "," + lng);
            // The address is cleared at once so the old address does not stay with the new
            // coordinates; the reverse lookup then fills it in on the UI thread.
            addressEditView.setText("");
            GeocoderProxy geocoderProxy = new GeocoderProxy(getContext());
            geocoderProxy.searchAddressByGeo(lat, lng, new SearchAddressCallback() {
                @Override
                public void callback(boolean success, final GpsLocation location) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressEditView.setText(location.address);
                            }
                        });
                    }
                }
            });
        }

        // This branch checks only the result code, so any OK result with a non-empty result string
        // sets usertypeId 110 and the chosen label, which updateProfile then writes into the
        // transfer info.
        if (resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("result");
            if (!TextUtils.isEmpty(value)) {
                usertypeId = "110";
                usertype = value;
                tvUserType.setText(value);
            }
        }
    }

    /**
     * With the threshold at one, the first completed save step, or the no-change path, finishes
     * the screen.
     */
    private void finishEdit() {
        if (completeCount >= 1) {
            mActivity.finish();
        }
    }

    /**
     * Returns the first error found, or null when the input is valid. It checks for a missing new
     * password or one shorter than 8 characters, then, only if the host user already has a
     * password, a missing old password or an old password equal to the new one, then a missing or
     * mismatched confirmation. For example, abcdefg (7 characters) fails the length check, and
     * abcdefgh with confirmation abcdefgx fails the match.
     */
    private String validatePassword() {
        User user = UserProxy.getInstance().getHostUser();
        String oldPassword = oldPasswordBox.getText().toString();
        String newPassword = newPasswordBox.getText().toString();
        String confirmPassword = confirmPasswordBox.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            return getString(R.string.error_enter_new_password);
        } else if (newPassword.length() < 8) {
            return getString(R.string.error_new_password_more_than_7);
        }

        // A user without a stored password skips the old password checks, so they can set one
        // without giving an old value.
        if (!TextUtils.isEmpty(user.Password)) {
            if (TextUtils.isEmpty(oldPassword)) {
                return getString(R.string.error_enter_old_password);
            }

            if (newPassword.equals(oldPassword)) {
                return getString(R.string.error_old_new_should_different);
            }
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            return getString(R.string.error_confirm_new_password);
        } else if (!newPassword.equals(confirmPassword)) {
            return getString(R.string.error_confirm_old_new_password);
        }
        return null;
    }
}
