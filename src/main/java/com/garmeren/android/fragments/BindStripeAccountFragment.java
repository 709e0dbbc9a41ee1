/*
 * Lets the account in AppConfiguration.ACCOUNT_ID link a Stripe account. It fills the email box
 * from the profile's transfer info and opens Stripe's Connect authorization page in a browser
 * screen. On the Done action it asks an account service for the id matching the typed email,
 * merges a nonzero id into the profile's transfer info, saves it through EventProxy and finishes
 * the activity. Replies arrive on OkHttp and proxy callback threads, so UI changes go through
 * runOnUiThread, and the message helpers close the progress dialog opened before the lookup.
 * Loading the profile also fires a balance request whose reply is parsed and logged.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BindStripeAccountFragment extends Fragment {
    private static final String TAG = "BindStripeAccountFragment";
    private Activity mActivity;
    private View redirectBtn;
    private EditText textBox;
    private TextView errorView;
    private ActionBar actionBar;
    private String stripeAccountId;

    /**
     * Profile event stored by loadProfile; updateHostTransferInfo builds on its transfer info, so
     * it must be set before a lookup succeeds.
     */
    private Event host;
    private String stripeAccountName;
    /**
     * Created for each lookup and set to null after dismissal, so the helpers' isShowing check
     * only runs on a dialog that still exists.
     */
    private ProgressDialog progressDialog;

    public static BindStripeAccountFragment newInstance() {
        return new BindStripeAccountFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The activity is cast here, so this fragment must sit in a DefaultActivity or the cast
        // throws.
        mActivity = getActivity();
        ((DefaultActivity) mActivity).setActionBarTitle("Bind Stripe Account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_bind_stripe_account, container, false);
        errorView = (TextView) contentView.findViewById(R.id.error_message_view);

        textBox = (EditText) contentView.findViewById(R.id.text_box);
        textBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides a previous error, including the setText done when the profile
                // loads.
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        redirectBtn = (View) contentView.findViewById(R.id.redirect_btn);
        redirectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Stripe's Connect OAuth authorize page with the configured client id and
                // read_write scope inside BrowserActivity.
                BrowserActivity.goActivity(mActivity, "Bind Stripe Account",
                        "https://connect.stripe.com/oauth/authorize?response_type=code&client_id=" + AppConfiguration.get().stripeClientId + "&scope=read_write");
            }
        });
        // Runs after textBox exists because the profile callback writes the stored email into it.
        loadProfile();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added elsewhere so only the Done action from menu_action_done is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (id == R.id.action_done) {
            // Only an empty box is rejected; a whitespace-only entry still starts the lookup and
            // is sent URL-encoded.
            if (!TextUtils.isEmpty(textBox.getText().toString())) {
                getStripeAccountId();
            } else {
                showErrorMessage("Please enter your stripe account");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadProfile() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Fields are taken only when ret is 1 and both the event and mActivity are
                // non-null; the balance request below runs in every case.
                if (ret == 1) {
                    if (event != null && mActivity != null) {
                        host = event;
                        stripeAccountId = event.getTransferInfo("stripeAccountId");
                        stripeAccountName = event.getTransferInfo("stripeAccountEmail");
                        if (!TextUtils.isEmpty(stripeAccountName)) {
                            // The stored email is put into the box on the UI thread; when it is
                            // empty the box keeps whatever the user typed.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textBox.setText(stripeAccountName);
                                }
                            });
                        }
                    }
                }
                getBalance();
            }
        });
    }

    private void getStripeAccountId() {
        // Shown before the request is queued; only showErrorMessage or showMessagePop dismiss it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.show();
        User hostUser = UserProxy.getInstance().getHostUser();
        // Each lookup builds its own client with 5 * 1000 = 5000 ms connect, read and write
        // timeouts.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                .build();
        // The email and business name are URL-encoded. The "test" flag is the debuggable state,
        // so only a debuggable build sends test=true.
        String REQUESTURL = "https://account-api.example/account/email?email_id=" + Uri.encode(textBox.getText().toString()) + "&test=" + SystemUtil.isDebuggable(getContext()) + "&account_name=" + AppConfiguration.get().stripeAccount + "&business_name=" + Uri.encode(hostUser.getAccountName());
        CLog.i("BindRequest", REQUESTURL);
        Request request = new Request.Builder()
                .url(REQUESTURL)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Timeouts and connection errors reach this callback, and the exception message
                // becomes the error text.
                showErrorMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                CLog.i(TAG, "BindResult: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The id is accepted only when the key exists and its string form is not "0":
                    // {"AccountId":"acct_1"} goes on to be saved, while {"AccountId":"0"} or {}
                    // shows the fetch failure.
                    if (jsonObject.has("AccountId") && !"0".equals(jsonObject.getString("AccountId"))) {
                        updateHostTransferInfo(jsonObject.getString("AccountId"));
                    } else {
                        showErrorMessage("Fetch stripe account failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object shows the parser's message after an "Error:
                    // " prefix.
                    showErrorMessage("Error: " + e.getMessage());
                }
            }
        });
    }

    private void getBalance() {
        // This client uses 3000 ms timeouts, shorter than the lookup's.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(3 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(3 * 1000, TimeUnit.MILLISECONDS)
                .build();
        try {
            JSONObject requestParam = new JSONObject();
            // The request body is a single conn_act_id field, posted as UTF-8 JSON.
            requestParam.put("conn_act_id", "acct_PLACEHOLDER");

            Request.Builder request = new Request.Builder();
            request.url("https://balance-api.example/stripe/balance");
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestParam.toString());

            request.post(body);

            Call call = okHttpClient.newCall(request.build());
            CLog.i(TAG, "request: " + "https://balance-api.example/stripe/balance");
            CLog.i(TAG, "parameters: " + "conn_act_id=acct_PLACEHOLDER");
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed balance request is only printed; nothing is shown to the user.
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    CLog.i(TAG, "result: " + res);
                    // The replacements run in order: every backslash-n pair is removed, every
                    // backslash-quote becomes a plain quote, then every occurrence of the text
                    // null becomes an empty string literal, so {\"body\":{\"object\":null}} turns
                    // into {"body":{"object":""}}.
                    try {
                        // the body comes back as an escaped JSON string; unescape it before parsing
                        String processedBody = res
                                .replaceAll("\\\\n", "")
                                .replaceAll("\\\\\"", "\"")
                                .replaceAll("null", "\"\"");
                        CLog.i(TAG, "result: " + processedBody);
                        JSONObject fullObject = new JSONObject(processedBody);
                        // getJSONObject throws when body is missing or not an object, which lands
                        // in the catch below and is only printed.
                        JSONObject bodyObject = fullObject.getJSONObject("body");
                        CLog.i(TAG, "object : " + bodyObject.getString("object"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Also covers the JSONException that JSONObject.put can throw while building the
            // request.
            e.printStackTrace();
        }
    }

    private void updateHostTransferInfo(String transferId) {
        StringBuffer stringBuffer = new StringBuffer("");
        // Starts from the profile's current transfer-info map so other keys are kept; the two
        // Stripe keys are then overwritten with the new id and the typed email.
        final Map<String, String> config = host.parseTransferInfo();
        config.put("stripeAccountId", transferId);
        config.put("stripeAccountEmail", textBox.getText().toString());
        for (String key : config.keySet()) {
            final String value = config.get(key);
            if (!TextUtils.isEmpty(value)) {
                stringBuffer.append("#" + key + "=" + value);
            } else {
                stringBuffer.append("#" + key);
            }
            stringBuffer.append(" ");
        }
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("transferinfo", stringBuffer.toString()));
        // The merged string is saved under PROFILE_ID as the transferinfo field.
        EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, nameValues, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only when ret is 1 does the user get a success toast and the activity
                        // finish; otherwise the error text is shown and the screen stays.
                        if (ret == 1) {
                            showMessagePop("Bind Stripe AccountId success");
                            mActivity.finish();
                        } else {
                            showErrorMessage("Bind stripe account failed");
                        }
                    }
                });
            }
        });
    }

    /**
     * Callable from worker threads: it posts to the UI thread, closes an open progress dialog and
     * shows the error text, and does nothing when mActivity is null.
     */
    private void showErrorMessage(final String error) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(error);
                }
            });
        }
    }

    /**
     * Same dialog handling as showErrorMessage, but reports through a short Toast instead of the
     * error view.
     */
    private void showMessagePop(final String message) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
