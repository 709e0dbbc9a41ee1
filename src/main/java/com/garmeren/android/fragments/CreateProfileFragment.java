/*
 * A profile-creation screen that fills the name, description and avatar fields from its arguments
 * and collects the rest from the user. The avatar comes from a crop activity, the user type from
 * an option dialog plus a follow-up chooser activity, and the address from a map activity.
 * Activity results arrive in onActivityResult, and avatar changes arrive through an Otto bus
 * subscription that is registered in onCreate and removed in onDestroy. The done button runs
 * validate, which calls submit only when every check passes; submit sends names and gender to
 * UserProxy.updateProfile. Many branches depend on AppConfiguration values such as APP, homeStyle
 * and several domain strings.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.WorkFixChooseActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateProfileFragment extends Fragment {
    private TextView doneBtn;
    EditText firstNameBox;
    EditText lastNameBox;
    EditText descriptionBox;
    TextView enterShowType;
    TextView addressEditBox;
    private View backBtn;
    private View addBtn;
    Activity mActivity;
    private RadioGroup genderRadio;
    private String firstName;
    private String lastName;
    private String iconUrl;
    private String linkedDescriptions;
    private ImageView userHeadView;
    private TextView tvAddressTitle;
    private TextView tvFirstName;
    private TextView tvLastName;
    /**
     * Set by a non-empty iconUrl in init or by a ChangedHeadIconEvent. Unless zodiacApiDomain or
     * cybchainapiDomain is set, validate refuses to submit while this is false.
     */
    private boolean hasUploadIcon = false;
    /**
     * Request code for WorkFixChooseActivity. onActivityResult treats every request code other
     * than 4 as a type result, so this value must stay different from 4.
     */
    private int code = 101;
    /**
     * Becomes true once a user type is chosen. validate checks it only while enterShowType is
     * visible.
     */
    private boolean usertype = false;
    private TextView tvDescription;
    private OptionListDialog.OnOptionActionListener itemDialogListener;
    /**
     * Set to 101 when the machine-tech option is picked directly and to 110 when the chooser
     * returns a result.
     */
    int usertypeId;
    boolean submitOk = false;
    /**
     * Kept in a field so the ok and cancel listeners, which are created before show() returns, can
     * dismiss it.
     */
    private AlertDialog dialog;

    /**
     * The values are kept in fields and also in the Bundle, so they are restored if the system
     * recreates the fragment.
     */
    public static CreateProfileFragment newInstance(String firstName, String lastName, String iconUrl, String linkedDescriptions) {
        CreateProfileFragment fragment = new CreateProfileFragment();
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putString("lastName", lastName);
        args.putString("iconUrl", iconUrl);
        args.putString("linkedDescriptions", linkedDescriptions);
        fragment.setArguments(args);
        // The fields are also assigned directly, and onCreate reads the same values back from the
        // Bundle.
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.iconUrl = iconUrl;
        fragment.linkedDescriptions = linkedDescriptions;

        return fragment;
    }

    /**
     * The framework re-creates fragments through this empty constructor, so arguments must travel
     * in the Bundle set by newInstance.
     */
    public CreateProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the constructor is used without newInstance; the fields then
        // keep their default values.
        Bundle args = getArguments();
        if (args != null) {
            firstName = args.getString("firstName");
            lastName = args.getString("lastName");
            iconUrl = args.getString("iconUrl");
            linkedDescriptions = args.getString("linkedDescriptions");
        }
        mActivity = getActivity();
        // Registering lets whenUserHeadChanged receive ChangedHeadIconEvent; onDestroy undoes
        // this.
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored, because the click handlers call Activity methods
        // such as onBackPressed.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_profile, container, false);

        backBtn = view.findViewById(R.id.back_btn);
        tvAddressTitle = view.findViewById(R.id.tv_address_title);
        tvFirstName = view.findViewById(R.id.tv_first_name);
        tvLastName = view.findViewById(R.id.tv_last_name);
        addressEditBox = view.findViewById(R.id.address_edit_box);
        enterShowType = view.findViewById(R.id.enter_show_type);
        tvDescription = view.findViewById(R.id.tv_description_title);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        doneBtn = view.findViewById(R.id.done_btn);
        userHeadView = view.findViewById(R.id.head_icon_view);
        addBtn = view.findViewById(R.id.add_btn);

        View.OnClickListener headClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop is keyed by the account id. Tapping alone never sets hasUploadIcon;
                // only whenUserHeadChanged does after this point.
                CropImageActivity.cropImage(mActivity, AppConfiguration.get().ACCOUNT_ID, null);

            }
        };
        userHeadView.setOnClickListener(headClickListener);
        addBtn.setOnClickListener(headClickListener);

        firstNameBox = view.findViewById(R.id.firstname_edit_box);
        lastNameBox = view.findViewById(R.id.lastname_edit_box);

        descriptionBox = view.findViewById(R.id.description_edit_box);
        // In the wepro configuration the description cannot be typed into; a tap opens a job-title
        // dialog instead, and the done button reads "next".
        if ("wepro".equals(AppConfiguration.get().APP)) {
            doneBtn.setText(getString(R.string.next));
            descriptionBox.setFocusableInTouchMode(false);
            descriptionBox.setFocusable(false);
            descriptionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.job_info_dialog, null);
                    AlertDialog.Builder build = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    TextView okView = contentView.findViewById(R.id.tv_ok);
                    TextView cancelView = contentView.findViewById(R.id.tv_cancel);
                    final TextView setJobTitleView = contentView.findViewById(R.id.set_job_title);
                    final TextView setCompanyView = contentView.findViewById(R.id.set_company);
                    okView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Example: a job title of " Engineer " and a company of "Acme" produce
                            // "Engineer at Acme"; two empty fields produce " at ".
                            descriptionBox.setText(setJobTitleView.getText().toString().trim() + " at " + setCompanyView.getText().toString().trim());
                            dialog.dismiss();
                        }
                    });
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    build.setView(contentView);
                    build.create();
                    // show() returns the dialog, which is stored before any button in it can be
                    // tapped.
                    dialog = build.show();
                }
            });
        }
        genderRadio = view.findViewById(R.id.gender_radio);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        // init runs only after every view is looked up, because it reads and changes them.
        init();

        if ("poollive".equals(AppConfiguration.get().APP)) {
            doneBtn.setTextColor(getContext().getResources().getColor(R.color.poollive_green));
        }

        return view;
    }

    private void init() {
        // The address and user-type widgets appear only for homeStyle 101 in yuutool. Because
        // enterShowType's visibility gates the type check in validate, other configurations skip
        // that check.
        if ( AppConfiguration.get().homeStyle == 101 && "yuutool".equals(AppConfiguration.get().APP)){
            tvAddressTitle.setVisibility(View.VISIBLE);
            addressEditBox.setVisibility(View.VISIBLE);
            enterShowType.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(this.firstName)) {
            firstNameBox.setText(this.firstName);
        }
        if (!TextUtils.isEmpty(this.lastName)) {
            lastNameBox.setText(this.lastName);
        }
        if (!TextUtils.isEmpty(this.iconUrl)) {
            // The image is resized to the view's layout-param size. A preset icon counts as
            // already uploaded.
            Picasso.with(getContext()).load(this.iconUrl).resize(userHeadView.getLayoutParams().width, userHeadView.getLayoutParams().height).centerCrop().into(userHeadView);
            hasUploadIcon = true;
        }
        // When zodiacApiDomain is set, the avatar's parent container is hidden, and validate no
        // longer asks for an icon.
        if (!TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain)) {
            ((View) userHeadView.getParent()).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.linkedDescriptions)) {
            descriptionBox.setText(linkedDescriptions);
        }
        // With cybchainapiDomain set, the form has a single username field: the last-name box is
        // hidden and cannot take focus, and validate then requires the first-name box
        // specifically.
        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            lastNameBox.setVisibility(View.GONE);
            tvLastName.setVisibility(View.GONE);
            tvFirstName.setText(R.string.username);
            lastNameBox.setClickable(false);
            lastNameBox.setFocusable(false);
            lastNameBox.setFocusableInTouchMode(false);
        }
        initListener();
    }

    private void initListener() {
        // The option values are 1, 2 and 3 in list order; the listener below reads the label at
        // index 1 for its direct branch.
        final List<NameValue> options = new ArrayList<>();
        NameValue offerService = new NameValue(getString(R.string.offer_service), 1);
        NameValue machineTech = new NameValue(getString(R.string.machine_tech), 2);
        NameValue other = new NameValue(getString(R.string.other), 3);
        options.add(offerService);
        options.add(machineTech);
        options.add(other);
        enterShowType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemDialogListener is read when the tap happens, not now. It is assigned later
                // in this same method, before any tap can occur.
                OptionListDialog.show((FragmentActivity) mActivity, options, itemDialogListener);
            }
        });
        itemDialogListener = new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
                // the machine-tech option is taken as is, the others open a detailed chooser
                if (position != 2) {
                    Intent intent = new Intent(mActivity, WorkFixChooseActivity.class);
                    Bundle bundle = new Bundle();
                    // The chosen position is passed to the chooser under "value".
                    bundle.putInt("value", position);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, code);
                } else {
                    enterShowType.setText(options.get(1).name);
                    // Choosing directly sets 101, while a chooser result sets 110, so the id tells
                    // the two paths apart.
                    usertypeId = 101;
                    usertype = true;
                }
            }
        };

        addressEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, PinMapActivity.class);
                // Request code 4 is handled by the first branch of onActivityResult.
                startActivityForResult(intent,4);
            }
        });
    }

    /**
     * Last coordinates picked on the map. Either one is 0.0 when its extra is missing.
     */
    double mLat;
    double mLng;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (4 == requestCode) {
            if (data != null) {
                mLat = data.getDoubleExtra("lat",0);
                mLng = data.getDoubleExtra("lng",0);
                // The geocoder turns the coordinates into an address for the address box.
                new GeocoderProxy(getContext()).searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean ret, final GpsLocation location) {
                        // The geocoder answers off the UI thread, so the text is set through
                        // runOnUiThread. A failed lookup (ret false) has no location and leaves the
                        // text as it is.
                        if (mActivity != null && ret) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addressEditBox.setText(location.address);
                                }
                            });
                        }
                    }
                });
            }
            // Returning here keeps a map result from reaching the user-type handling below.
            return;
        }
        // Any request code other than 4 falls through to here.
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                usertype = true;
                usertypeId = 110;
                enterShowType.setText(result);
            } else {
                usertype = false;
                enterShowType.setText(getString(R.string.choose_user_type));
            }
        }
    }

    private void validate() {
        // Checks run in order, and the first failure shows its toast and stops, so only one
        // message appears per tap. The icon is required only when neither zodiacApiDomain nor
        // cybchainapiDomain is set.
        if (TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain) && TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain) && !hasUploadIcon) {
            Toast.makeText(getContext(), R.string.choose_icon, Toast.LENGTH_SHORT).show();
            return;
        }

        // Either name is enough here; only both being empty blocks.
        if (TextUtils.isEmpty(firstNameBox.getText().toString()) && TextUtils.isEmpty(lastNameBox.getText().toString())) {
            Toast.makeText(getContext(), R.string.choose_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain) && TextUtils.isEmpty(firstNameBox.getText().toString())) {
            Toast.makeText(getContext(), R.string.choose_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (enterShowType.getVisibility() == View.VISIBLE && !usertype){
            Toast.makeText(getContext(), R.string.choose_type, Toast.LENGTH_SHORT).show();
            return;
        }
        submit();
    }

    private void submit() {

        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", firstNameBox.getText().toString()));
        params.add(new NameValue("lastname", lastNameBox.getText().toString()));
        // Sends 1 when the male radio is checked and 2 otherwise, including when no button is
        // checked, since getCheckedRadioButtonId then returns -1.
        params.add(new NameValue("sex", Integer.valueOf(genderRadio.getCheckedRadioButtonId() == R.id.male_radio ? 1 : 2)));
        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain)) {
            // The value is the firstName argument given at creation, not the current text of the
            // first-name box.
            params.add(new NameValue("info", firstName));
        }
        UserProxy userProxy = UserProxy.getInstance();
        userProxy.updateProfile(params, new SubmitCallback(this));
    }

    /**
     * Parses the event's transfer info into a map, overlays param on it, and joins the map back
     * into a string. With duplicate keys the value from param wins, because putAll overwrites
     * existing entries.
     */
    final String getTransferInfo(Event event, Map<String, String> param) {
        Map<String, String> map = event.parseTransferInfo();
        map.putAll(param);
        return event.joinTransferInfo(map);
    }

    @Subscribe
    public void whenUserHeadChanged(ChangedHeadIconEvent event) {
        hasUploadIcon = true;
        // The URL is FaceLoader.bucket followed by the account id. The width is used for both
        // dimensions, so the image is cropped square.
        Picasso.with(mActivity).load(FaceLoader.bucket + AppConfiguration.get().ACCOUNT_ID).resize(userHeadView.getLayoutParams().width, userHeadView.getLayoutParams().width).centerCrop().into(userHeadView);
    }

    Event mEvent;


    @Override
    public void onDestroy() {
        // Otto throws IllegalArgumentException when unregistering an object that is not
        // registered; catching it lets super.onDestroy still run.
        try {
            EventBus.getBus().unregister(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
