/*
 * Runs the first leg of an OAuth 1.0 login and reports how it ends. login stores the activity and
 * callback, then checkToolotsUser posts a signed request-token call. A 200 reply is split into a
 * token and a secret, which are handed on the UI thread to ToolotsLoginActivity. That activity's
 * result comes back to onActivityResult, which reads the user's email and name from its JSON and
 * calls onSuccess or onError on the stored callback, so login must run before any result arrives.
 * authorize and logout do nothing.
 */
package com.garmeren.android.utils.Oauth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.PopupWindow;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.Util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {

    private static final String TAG = "ToollotsLoginSDKCore";
    /**
     * Kept from login so that the asynchronous network callbacks and onActivityResult can reach
     * the host activity and the caller's callback.
     */
    private Activity mActivity;
    private LoginCallback mCallback;
    private PopupWindow mPopupWindow;

    @Override
    public void login(Activity activity, LoginCallback loginCallback) {
        mActivity = activity;
        mCallback = loginCallback;

        checkToolotsUser();
    }

    private void checkToolotsUser() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder requestBuilder = new Request.Builder();

        // The nonce is a random UUID in upper case with its four dashes removed, which leaves 32
        // hex characters, new for each request.
        String nonce = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
        // OAuth timestamps are whole seconds, so the milliseconds are divided by 1000.
        long timestamp = System.currentTimeMillis() / 1000;
        String version = "1.0";
        String TOKEN_URL = AppConfiguration.get().toolotsOauthURL;
        String consumerKey = AppConfiguration.get().toolotsOauthKey;
        String consumerSecret = AppConfiguration.get().toolotsOauthSecret;
        String callbackUrl = TOKEN_URL.replace("://", "%3A%2F%2F");
        String callbackUrlDouble = TOKEN_URL.replace("://", "%253A%252F%252F");
        String url = TOKEN_URL + "/oauth/initiate";
        // The base string is the method, the encoded URL and the parameters in alphabetical order,
        // joined by encoded "&" and "=", and each value must equal the one sent in the header or
        // the signature stops matching. The key is the consumer secret plus "&" and an empty token
        // secret, since no token exists yet.
        String signature = Util.generateSignature("POST&" + callbackUrl
                        + "%2Foauth%2Finitiate&oauth_callback%3D"
                        + callbackUrlDouble + "%26oauth_consumer_key%3D" + consumerKey + "%26oauth_nonce%3D"
                        + nonce + "%26oauth_signature_method%3DHMAC-SHA1" + "%26oauth_timestamp%3D" + timestamp
                        + "%26oauth_version%3D" + version
                , consumerSecret + "&" + "");
        String s = "OAuth oauth_callback=" + callbackUrl + ", oauth_consumer_key=" + consumerKey + ", oauth_nonce=" + nonce
                + ", oauth_signature=" + signature + ", oauth_signature_method=HMAC-SHA1, oauth_timestamp=" + timestamp
                + ", oauth_version=" + version;
        requestBuilder.addHeader("Authorization", s);
        requestBuilder.addHeader("Content-Type", "application/octet-stream");

        requestBuilder.url(url);

        RequestBody formBody = new FormBody.Builder()
                .build();
        requestBuilder.post(formBody);

        // Installs a cookie manager that accepts every cookie as the process-wide default
        // CookieHandler, replacing any earlier default.
        CookieManager cookies = new CookieManager();
        cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);

        Call call = client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, final IOException ioe) {
                System.out.print("call");
                // OkHttp runs its callbacks off the main thread, so the error is posted to the UI
                // thread before the caller is told.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onError(ioe.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // Any non-200 response ends the flow silently, and the callback is never called.
                if (response.code() == 200) {
                    String body = response.body().string();
                    // The body is form-encoded. For example,
                    // "oauth_token=abc&oauth_token_secret=xyz&oauth_callback_confirmed=true" gives
                    // the token "abc" and the secret "xyz", and any other pair is ignored.
                    String[] res = body.split("&");
                    String oauthToken = "";
                    String oauthTokenSecret = "";
                    for (String str : res) {
                        // "oauth_token_secret" also contains "oauth_token", so it is excluded here
                        // to keep the secret from overwriting the token.
                        if (str.contains("oauth_token") && !str.contains("oauth_token_secret")) {
                            oauthToken = str.substring(str.indexOf("=") + 1, str.length());
                        } else if (str.contains("oauth_token_secret")) {
                            oauthTokenSecret = str.substring(str.indexOf("=") + 1, str.length());
                        }
                    }

                    // If no token was found, nothing more happens and the callback is not called.
                    if (!TextUtils.isEmpty(oauthToken)) {
                        final String token = oauthToken;
                        final String tokenSecret = oauthTokenSecret;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Starts the web login under request code 4001, and its outcome
                                // comes back through onActivityResult below.
                                ToolotsLoginActivity.login(mActivity, token, tokenSecret);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override public void authorize(Activity activity, LoginCallback loginCallback) { }

    @Override
    public void logout(Activity activity) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with data is handled, and the request code is not checked. Any other
        // result calls neither onSuccess nor onError.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The "result" extra holds the profile JSON from ToolotsLoginActivity, and a
                // missing key or bad JSON throws JSONException, which goes to onError. The name is
                // the last name, a space, then the first name, so lastname "B" and firstname "A"
                // give "B A".
                JSONObject result = new JSONObject(data.getStringExtra("result"));
                String email = result.get("email").toString();
                String name = result.get("lastname").toString() + " " + result.get("firstname").toString();
                mCallback.onSuccess(11, email, name, "", null);
            } catch (JSONException e) {
                e.printStackTrace();
                mCallback.onError(e.getMessage());
            }
        }
    }
}
