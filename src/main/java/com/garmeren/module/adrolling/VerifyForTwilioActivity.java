/*
 * Verifies a phone number in two steps and then hands the number on. Tapping the phone button
 * posts the number to a remote verification service that texts a 6-digit code; on success the
 * phone layout is swapped for the code layout. Tapping the code button checks the code with a GET
 * to the same service, and on success updateProfile picks one of three outcomes from the launch
 * extras: post a login event, return the number to the caller, or save it to the user's profile. A
 * shared ProgressDialog covers the time from the check until the chosen outcome ends.
 */
package com.garmeren.module.adrolling;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;

import java.util.List;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyForTwilioActivity extends DefaultActivity {
    private EditText editPhone,editCode;
    private Button btPhone,btCode;
    private TextView textPhone;
    private RelativeLayout linearPhone,linearCode;
    /**
     * Read from the "fromLogin" extra; when true, a verified number becomes a login event instead
     * of a profile update.
     */
    private boolean isLogin = false;
    /**
     * Read from the "requestCode" extra, default 0; only the value 12 changes behaviour, by
     * returning the phone number as the activity result.
     */
    private int requestCode = 0;
    /**
     * Shared by the check and the update paths; each of their outcomes dismisses it only if it is
     * still showing.
     */
    private ProgressDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veriftyfortwilio);
        // Launching through the plain goActivity sets no extras, so both fields keep their
        // defaults and a verified number goes to the profile update.
        if(getIntent()!=null) {
            isLogin = getIntent().getBooleanExtra("fromLogin", false);
            requestCode = getIntent().getIntExtra("requestCode",0);
        }
        initView();
    }
    private void initView(){
        editPhone = findViewById(R.id.edit_phone);
        editCode =  findViewById(R.id.edit_code);
        btPhone = findViewById(R.id.bt_phone);
        btPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field does nothing, so no request is sent without a number.
                if(!TextUtils.isEmpty(editPhone.getText().toString())) {
                    forTwilioSend(editPhone.getText().toString());
                }

            }
        });
        textPhone = findViewById(R.id.text_phone1);
        btCode = findViewById(R.id.bt_code);
        btCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(editCode.getText().toString())) {
                    // The phone is read again from editPhone; that field is hidden but not cleared
                    // after the send step, so it still holds the number the code was sent to.
                    forTwilioChockOut(editPhone.getText().toString(), editCode.getText().toString());
                }
            }
        });
        linearPhone = findViewById(R.id.linear_phone);
        linearCode = findViewById(R.id.linear_code);
    }
    public static void goActivity(Activity activity) {
        Intent intent = new Intent(activity, VerifyForTwilioActivity.class);
        activity.startActivity(intent);
    }
    public static void goActivity(Activity activity, boolean isLogin) {
        Intent intent = new Intent(activity, VerifyForTwilioActivity.class);
        intent.putExtra("fromLogin", isLogin);
        activity.startActivity(intent);
    }
    /**
     * Only requestCode 12 makes the activity call setResult; with any other code it finishes
     * without a result, and the caller receives RESULT_CANCELED.
     */
    public static void goActivityforResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VerifyForTwilioActivity.class);
        intent.putExtra("requestCode", requestCode);
        activity.startActivityForResult(intent,requestCode);
    }
    /**
     * Posts a form asking for a 6-digit code by SMS, with country code 86 and a zh-CN locale. Only
     * a response with ret == 1 is handled; the UI work runs on the main thread because the
     * callback may not.
     */
    private void forTwilioSend(final String phone){
        FormBody body = new FormBody.Builder()
                .add("via","sms")
                .add("phone_number",phone)
                .add("code_length","6")
                .add("country_code","86")
                .add("locale","zh-CN")
                .build();
        CommonProxy.getInstance().postforTwilio("https://api.authy.com/protected/json/phones/verification/start", "X-Authy-API-Key", "YOUR_AUTHY_API_KEY", body, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, final String response) {
                if(ret == 1){
                    Log.i("responseforTwilio",response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A malformed body leaves jsonObject null, which leads to the generic
                            // failure toast below; a missing "success" key makes optBoolean return
                            // false, which shows the server's message instead.
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(jsonObject != null && jsonObject.optBoolean("success")){
                                Toast.makeText(VerifyForTwilioActivity.this,jsonObject.optString("message"),Toast.LENGTH_SHORT).show();
                                // The code layout is shown, textPhone echoes the number, and the
                                // phone layout is hidden, so the user can no longer edit the
                                // number.
                                linearCode.setVisibility(View.VISIBLE);
                                textPhone.setText(phone);
                                linearPhone.setVisibility(View.GONE);
                            }else if((jsonObject != null && !jsonObject.optBoolean("success"))){
                                Toast.makeText(VerifyForTwilioActivity.this,jsonObject.optString("message"),Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(VerifyForTwilioActivity.this,"验证码获取失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
    private void forTwilioChockOut(final String phone, String code){
        // Showing the dialog only when none is visible keeps a double tap from stacking two
        // dialogs over one shared field.
        if (progress == null || !progress.isShowing())
            progress = ProgressDialog.show(VerifyForTwilioActivity.this, null, "Uploading", false, false);
        FormBody body = new FormBody.Builder()
                .add("phone_number",phone)
                .add("verification_code",code)
                .add("country_code","86")
                .build();
        // The check is sent as query parameters; Uri.encode escapes the user input, so a phone of
        // "138 0000" is sent as "138%200000".
        String url="https://api.authy.com/protected/json/phones/verification/check?"+"&phone_number="+Uri.encode(phone)+"&verification_code="+Uri.encode(code)+"&country_code=86";
        CommonProxy.getInstance().getforTwilio(url,"X-Authy-API-Key", "YOUR_AUTHY_API_KEY", new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, final String response) {
                if(ret == 1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("responseforTwilio",response);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On success the dialog stays up, and updateProfile is responsible for
                            // dismissing it.
                            if(jsonObject != null && jsonObject.optBoolean("success")){
                                updateProfile(phone);
                            }else if((jsonObject != null && !jsonObject.optBoolean("success"))){
                                Toast.makeText(VerifyForTwilioActivity.this,jsonObject.optString("message"),Toast.LENGTH_SHORT).show();
                                if (progress != null && progress.isShowing())
                                    progress.dismiss();
                            }else {
                                Toast.makeText(VerifyForTwilioActivity.this,"验证码验证失败",Toast.LENGTH_SHORT).show();
                                if (progress != null && progress.isShowing())
                                    progress.dismiss();
                            }
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VerifyForTwilioActivity.this,"验证码验证失败",Toast.LENGTH_SHORT).show();
                            if (progress != null && progress.isShowing())
                                progress.dismiss();
                        }
                    });
                }
            }
        });
    }
    /**
     * Runs on the main thread after a successful check. The branches are tried in order: isLogin
     * wins over requestCode, so a login launch never returns a result.
     */
    private void updateProfile(final String phone) {
        if(isLogin){
            final LoginEvent event = new LoginEvent(phone + "@twilio.com", null, null, null, "6", null);
            EventBus.getBus().post(event);
            VerifyForTwilioActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VerifyForTwilioActivity.this.finish();
                }
            });
            if (progress != null && progress.isShowing())
                progress.dismiss();
        }else{
            // Hands the verified number back under "phoneNum" and finishes without any server
            // call.
            if(requestCode == 12){
                Intent intent = new Intent();
                intent.putExtra("phoneNum",phone);
                setResult(RESULT_OK,intent);
                finish();
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            }else {
                // Saves the number through the profile endpoint as "phonestr" with "phonecode" 86.
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("phonestr", phone));
                params.add(new NameValue("phonecode", "86"));

                UserProxy.getInstance().updateProfile(params, new BaseCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        // The activity finishes only when the update returns ret == 1; on failure
                        // it stays open with the code layout showing, and the dialog is dismissed
                        // either way.
                        if (ret == 1) {
                            VerifyForTwilioActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    VerifyForTwilioActivity.this.finish();
                                }
                            });
                        }
                        if (progress != null && progress.isShowing())
                            progress.dismiss();
                    }
                });
            }
        }
    }
}
