/*
 * Shows the sign-in page in a web view and finishes the OAuth 1.0 exchange that LoginSDKCore
 * started. login launches it with the request token and secret as extras, and onCreate clears the
 * web cookies and loads the authorize URL for that token. AuthWebClient watches redirects, sends
 * an account-page redirect back to the authorize page and hands the verifier from the callback URL
 * to fetchUserInfo. fetchUserInfo trades the request token for an access token, then signs a GET
 * for the current user's profile. Each outcome ends in returnResult, which puts the body or the
 * error text in the "result" extra and finishes.
 */
package com.garmeren.android.utils.Oauth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvancedWebView;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Also acts as the listener for page start, finish and error events from its own AdvancedWebView.
 */
public class ToolotsLoginActivity extends AppCompatActivity implements AdvancedWebView.Listener {
    private static final String TAG = "ToolotsLoginActivity";
    /**
     * Paths added to the configured base URL: the access-token exchange, the authorize page with
     * the request token after it, and the current user's profile.
     */
    private static final String TOKEN_URL = "/oauth/token";
    private static final String TOKEN_AUTHORIZE_URL = "/oauth/authorize?oauth_token=";
    private static final String CUSTOMER_URL = "/api/rest/me";
    private AdvancedWebView mWebView;
    private ProgressBar spinner;
    /**
     * The request token and secret from the launching intent: the token goes into the authorize
     * URL, and both sign the access-token request.
     */
    private String oauthToken;
    private String oauthTokenSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout is built in code: the web view fills the screen and a centred spinner sits on
        // top of it while a page loads.
        RelativeLayout relativelayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams lpWebView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mWebView = new AdvancedWebView(this);
        relativelayout.addView(mWebView, lpWebView);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        spinner = new ProgressBar(this);
        relativelayout.addView(spinner, lp2);
        setContentView(relativelayout);

        oauthToken = getIntent().getStringExtra("OAUTH_TOKEN");
        oauthTokenSecret = getIntent().getStringExtra("OAUTH_TOKEN_SECRET");

        // Set webview
        mWebView.setListener(this, this);
        mWebView.setGeolocationEnabled(false);
        mWebView.setMixedContentAllowed(false);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
        mWebView.addHttpHeader("X-Requested-With", "");

        mWebView.setWebViewClient(new AuthWebClient());

        // Clears all web cookies before loading, so no earlier session carries into the sign-in
        // page.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();

        String auth_url = AppConfiguration.get().toolotsOauthURL + TOKEN_AUTHORIZE_URL + oauthToken;
        mWebView.loadUrl(auth_url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by the up arrow sets no result, so the caller gets RESULT_CANCELED with no
            // data.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Trades the request token and the verifier for an access token, then asks for the user
     * profile with it. Both calls are asynchronous and report through returnSuccess or
     * returnFailed on the UI thread.
     */
    private void fetchUserInfo(String verifier) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build();


        Request.Builder requestBuilder = new Request.Builder();

        // generate signature
        String nonce = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
        long timestamp = System.currentTimeMillis() / 1000;
        String version = "1.0";
        // This local TOKEN_URL is the base URL and hides the path constant of the same name, which
        // is why the constant is reached through the class name when the URL is built.
        String TOKEN_URL = AppConfiguration.get().toolotsOauthURL;
        String callbackUrl = TOKEN_URL.replace("://", "%3A%2F%2F");
        String callbackUrlDouble = TOKEN_URL.replace("://", "%253A%252F%252F");
        String consumerKey = AppConfiguration.get().toolotsOauthKey;
        String consumerSecret = AppConfiguration.get().toolotsOauthSecret;
        // The parameters stay in alphabetical order, now with oauth_token and oauth_verifier
        // added. The key joins the consumer secret and the request token secret with "&", and the
        // header below must carry the same values.
        String signature = Util.generateSignature("POST&" + callbackUrl
                        + "%2Foauth%2Ftoken&oauth_callback%3D" + callbackUrlDouble + "%26oauth_consumer_key%3D" + consumerKey + "%26oauth_nonce%3D"
                        + nonce + "%26oauth_signature_method%3DHMAC-SHA1" + "%26oauth_timestamp%3D" + timestamp + "%26oauth_token%3D"
                        + oauthToken + "%26oauth_verifier%3D" + verifier + "%26oauth_version%3D" + version
                , consumerSecret + "&" + oauthTokenSecret);
        String s = "OAuth oauth_callback=" + callbackUrl + ", oauth_consumer_key=" + consumerKey + ", oauth_nonce=" + nonce
                + ", oauth_signature=" + signature + ", oauth_signature_method=HMAC-SHA1, oauth_timestamp=" + timestamp
                + ", oauth_token=" + oauthToken + ", oauth_verifier=" + verifier
                + ", oauth_version=" + version;
        requestBuilder.addHeader("Authorization", s);
        requestBuilder.addHeader("Content-Type", "application/octet-stream");

        RequestBody formBody = new FormBody.Builder()
                .build();

        requestBuilder.post(formBody);
        String url = TOKEN_URL + ToolotsLoginActivity.TOKEN_URL;
        requestBuilder.url(url);

        // The try covers only building and enqueuing the call, and errors inside the callbacks are
        // handled there.
        try {
            Call call = client.newCall(requestBuilder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Callbacks run off the main thread, and returnFailed finishes the activity,
                    // so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            e.printStackTrace();
                            returnFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // An OkHttp body can be read only once, so it is kept in result before
                    // parsing.
                    String result = response.body().string();
                    // The response carries the access token and its secret, so only its arrival is logged
                    CLog.i(TAG, "result received");

                    // request user info
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(15000, TimeUnit.MILLISECONDS)
                            .readTimeout(15000, TimeUnit.MILLISECONDS)
                            .writeTimeout(15000, TimeUnit.MILLISECONDS)
                            .build();
                    Request.Builder requestBuilder = new Request.Builder();
                    // Expects a body such as "oauth_token=abc&oauth_token_secret=xyz". Split on
                    // "=" this gives ["oauth_token", "abc&oauth_token_secret", "xyz"]. Cutting
                    // part 1 at "&" leaves "abc", and part 2 is "xyz". Any other layout, or a body
                    // with no "&" or too few "=", ends the login as failed.
                    String[] splits = result.split("=");
                    if (!response.isSuccessful() || splits.length < 3 || !splits[1].contains("&")) {
                        final int code = response.code();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                returnFailed("Token exchange failed: " + code);
                            }
                        });
                        return;
                    }
                    String token = splits[1];
                    token = token.substring(0, token.indexOf("&"));
                    String tokenSecret = splits[2];
                    // This third call signs a GET of the profile path. Unlike the first two calls
                    // it has no oauth_callback or verifier, and its key joins the consumer secret
                    // with the access token secret.
                    final String nonce = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
                    long timestamp = System.currentTimeMillis() / 1000;
                    String version = "1.0";
                    String currentURL = AppConfiguration.get().toolotsOauthURL;
                    // Encoded only once, because this base string has no URL-valued parameter that
                    // would need double encoding.
                    String callbackUrl = currentURL.replace("://", "%3A%2F%2F");
                    String consumerKey = AppConfiguration.get().toolotsOauthKey;
                    String consumerSecret = AppConfiguration.get().toolotsOauthSecret;
                    String signature = Util.generateSignature("GET&" + callbackUrl
                                    + "%2Fapi%2Frest%2Fme&oauth_consumer_key%3D" + consumerKey + "%26oauth_nonce%3D"
                                    + nonce + "%26oauth_signature_method%3DHMAC-SHA1" + "%26oauth_timestamp%3D" + timestamp + "%26oauth_token%3D"
                                    + token + "%26oauth_version%3D" + version
                            , consumerSecret + "&" + tokenSecret);
                    String s = "OAuth oauth_consumer_key=" + consumerKey + ", oauth_nonce=" + nonce
                            + ", oauth_signature=" + signature + ", oauth_signature_method=HMAC-SHA1, oauth_timestamp=" + timestamp
                            + ", oauth_token=" + token + ", oauth_version=" + version;
                    requestBuilder.addHeader("Authorization", s);
                    requestBuilder.addHeader("Content-Type", "application/octet-stream");
                    // Asks for a JSON reply, which LoginSDKCore.onActivityResult parses for the
                    // email and the name.
                    requestBuilder.addHeader("accept", "application/json");
                    String requestURL = currentURL + CUSTOMER_URL;
                    requestBuilder.url(requestURL);
                    Call callTmp = client.newCall(requestBuilder.build());
                    callTmp.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    e.printStackTrace();
                                    returnFailed(e.getMessage());
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call c, Response r) throws IOException {
                            // Whatever body arrives is returned as a success, and LoginSDKCore
                            // reports it through onError if it is not the expected JSON.
                            final String result = r.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    returnSuccess(result);
                                }
                            });
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            returnFailed(e.getMessage());
        }
    }

    /**
     * Opens this activity with the request token and secret as extras under request code 4001, and
     * the caller's onActivityResult receives the outcome.
     */
    public static void login(Activity activity, String oauthToken, String oauthTokenSecret) {
        Intent intent = new Intent(activity, ToolotsLoginActivity.class);
        intent.putExtra("OAUTH_TOKEN", oauthToken);
        intent.putExtra("OAUTH_TOKEN_SECRET", oauthTokenSecret);
        activity.startActivityForResult(intent, 4001);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    private class AuthWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CLog.i(TAG, "Redirecting URL " + url);

            // Each redirect hides the spinner, and onPageStarted shows it again when a page starts
            // loading in the view.
            spinner.setVisibility(View.GONE);

            // A redirect to exactly the base URL plus "/customer/account/" is replaced by the
            // authorize page for the same token, which brings the user back to the approval step.
            if (url.equals(AppConfiguration.get().toolotsOauthURL + "/customer/account/")) {
                String auth_url = AppConfiguration.get().toolotsOauthURL + TOKEN_AUTHORIZE_URL + oauthToken;
                mWebView.loadUrl(auth_url);
                return true;
            } else if (url.contains("oauth_verifier")) {
                String[] splits = url.split("=");
                String verifier = splits[2];
                fetchUserInfo(verifier);
                return true;
            }

            return false;
        }
    }

    /** Advanced Web View callback overrides **/

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Any page error ends the login as failed, so code 404 with the description "Not Found"
        // gives "404 : Not Found".
        returnFailed(errorCode + " : " + description);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /** Private Methods **/

    private void returnFailed(String result) {
        returnResult(Activity.RESULT_CANCELED, result);
    }

    private void returnSuccess(String result) {
        returnResult(Activity.RESULT_OK, result);
    }

    /**
     * Each outcome ends here: the text goes into the "result" extra that
     * LoginSDKCore.onActivityResult reads, and the activity finishes. On success the text is the
     * profile JSON, and on failure it is an error message.
     */
    private void returnResult(int resultCode, String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(resultCode, intent);
        finish();
    }
}
