/*
 * Lets the signed-in user edit a business card: it reads an event id from the launching intent,
 * loads the current account's profile to fill the form, then wires the save button. Save checks
 * that all eight fields are non-blank and requires a loaded profile. It then sends the first name
 * through a profile update. Phone, company, position, address and a rebuilt transfer-info string
 * go to the event API for the stored eventId. The screen closes only when that event call
 * succeeds, and every view change made from a callback goes through runOnUiThread.
 */
package com.garmeren.module.businesscardcircle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class EditBusinessCardActivity extends DefaultActivity {
    /**
     * Set from the "eventId" extra: 0 when the extra is absent, and left null when getIntent
     * returns null. Save passes it unchanged to eventApi.
     */
    public Long eventId;

    private RoundedImageView headView;
    private EditText editCompany;
    private EditText editPosition;
    private EditText editName;
    private EditText editPhone;
    private EditText editEmail;
    private EditText editAddress;
    private EditText editWebAddress;
    private EditText editIndustry;
    /**
     * Profile loaded by setDare; it stays null until that load succeeds. Save copies its
     * transfer-info tags, so Save does nothing while it is null.
     */
    private Event user;
    private FontTextView saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bussiness_card);
        setActionBarTitle("编辑名片");
        Intent intent = getIntent();
        if (intent != null) {
            eventId = intent.getLongExtra("eventId", 0);
        }
        // Must run after setContentView so findViewById can find the views, and before setDare,
        // which attaches the save listener to saveBtn and fills the views from the profile
        // callback.
        initView();
        setDare();
    }

    private void setDare() {
        // The form is filled only when ret is 1 and an event came back; on failure the fields stay
        // empty and user stays null.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    runOnUiThread(() -> {
                        user = event;
                        // The avatar is keyed by account id, labelled with the short form of first
                        // and last name, coloured from the account id and sized to the view's
                        // layout width.
                        FaceLoader.load(headView.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), headView.getLayoutParams().width, headView);
                        editName.setText(event.FirstName);
                        editPhone.setText(event.Phone);
                        // Company and position are stored in the profile's Description and Info
                        // fields, while industry, email and website come from its transfer-info
                        // tags.
                        editCompany.setText(event.Description);
                        editPosition.setText(event.Info);
                        editIndustry.setText(event.getTransferInfo("industry"));
                        editEmail.setText(event.getTransferInfo("mail"));
                        editWebAddress.setText(event.getTransferInfo("website"));
                        editAddress.setText(event.Address);
                    });
                }
            }
        });
        // Fields are checked in a fixed order: name, phone, company, position, industry, email,
        // address, website. The first one that is blank after trimming shows its Snackbar (always
        // anchored on editName) and stops the save, so only one message appears per tap.
        saveBtn.setOnClickListener(view -> {
            if (TextUtils.isEmpty(editName.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的名字", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editPhone.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的电话", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editCompany.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的公司", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editPosition.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的职位", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editIndustry.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的行业", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editEmail.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的邮箱", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editAddress.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的地址", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(editWebAddress.getText().toString().trim())) {
                Snackbar.make(editName, "请填写你的公司网址", Snackbar.LENGTH_LONG).show();
                return;
            }

            // This check comes after validation, so a fully filled form still saves nothing until
            // the profile load has succeeded.
            if (user == null) {
                return;
            }

            // The first name goes through UserProxy.updateProfile as its own request, sent
            // alongside the event call rather than before it. Closing the screen depends only on
            // the event call below.
            List<NameValue> nameValues = NameValue.list();
            nameValues.add(new NameValue("firstname", editName.getText().toString()));
            UserProxy.getInstance().updateProfile(nameValues, new BaseCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            });
            // Values are sent as typed; the trimming above applies only to the emptiness checks.
            List<NameValue> valueList = NameValue.list();
            valueList.add(new NameValue("phone", editPhone.getText().toString()));
            valueList.add(new NameValue("description", editCompany.getText().toString()));
            valueList.add(new NameValue("info", editPosition.getText().toString()));
            valueList.add(new NameValue("address", editAddress.getText().toString()));
            // keep the existing transfer-info tags, then append the card fields
            String transferInfo = "";
            // Reads user, which is assigned only when the profile load succeeded; the save
            // returns earlier while user is still null.
            if (user.hasTransferInfo("iMenu"))
                transferInfo += "#iMenu=" + user.getTransferInfo("iMenu");
            // Only tags present on the loaded profile are copied, in this fixed order, and each
            // after the first gets a leading space. Example: with iMenu=x and mpKey=y plus form
            // values e, w, i, the result is "#iMenu=x #mpKey=y #mail=e #website=w #industry=i".
            if (user.hasTransferInfo("icon"))
                transferInfo += " #icon=" + user.getTransferInfo("icon");
            if (user.hasTransferInfo("iCMD"))
                transferInfo += " #iCMD=" + user.getTransferInfo("iCMD");
            if (user.hasTransferInfo("czKey"))
                transferInfo += " #czKey=" + user.getTransferInfo("czKey");
            if (user.hasTransferInfo("czAddress"))
                transferInfo += " #czAddress=" + user.getTransferInfo("czAddress");
            if (user.hasTransferInfo("mpAddress"))
                transferInfo += " #mpAddress=" + user.getTransferInfo("mpAddress");
            if (user.hasTransferInfo("mpKey"))
                transferInfo += " #mpKey=" + user.getTransferInfo("mpKey");
            // Mail, website and industry are always appended from the form, and their old values
            // are never copied above, so the form's values take their place.
            transferInfo += " #mail=" + editEmail.getText().toString() + " #website=" + editWebAddress.getText().toString() + " #industry=" + editIndustry.getText().toString();
            valueList.add(new NameValue("transferinfo", transferInfo));
            // The screen finishes only when ret is 1 and an event is returned; on failure it stays
            // open and shows no message.
            EventProxy.getInstance().eventApi(eventId, valueList, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    super.callback(event);
                    if (ret == 1 && event != null) {
                        runOnUiThread(() -> finish());
                    }
                }
            });
        });
    }

    /**
     * Each id must exist in activity_edit_bussiness_card, the layout set in onCreate just before
     * this runs.
     */
    private void initView() {
        headView = findViewById(R.id.image_head_view);
        editName = findViewById(R.id.edit_name);
        editPhone = findViewById(R.id.edit_phone);
        editCompany = findViewById(R.id.edit_company);
        editPosition = findViewById(R.id.edit_job);
        editIndustry = findViewById(R.id.edit_industry);
        editEmail = findViewById(R.id.edit_email);
        editWebAddress = findViewById(R.id.edit_web_address);
        editAddress = findViewById(R.id.edit_address);
        saveBtn = findViewById(R.id.btn_save);
    }

    /**
     * Starts the editor; the eventId given here becomes the target of the save.
     */
    public static void goEdit(Context context, Long eventId) {
        Intent intent = new Intent(context, EditBusinessCardActivity.class);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }
}
