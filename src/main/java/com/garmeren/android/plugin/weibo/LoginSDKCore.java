/*
 * Signs a user in through Weibo single sign-on and turns the granted token into a login result.
 * login reads the app key and redirect URL from the application's manifest metadata, builds an
 * AuthInfo and SsoHandler, and starts authorization. The host must forward activity results to
 * onActivityResult so the handler can finish the flow. On completion a worker thread fetches the
 * user's profile with the token and reports success or an error to the caller's LoginCallback.
 * Cancellation and SDK errors go straight to onError.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {

    /**
     * The permission scope passed to AuthInfo; ShareSDKCore reuses it when it builds its own
     * AuthInfo, so both request the same permissions.
     */
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog" + "," + "invitation_write";

    private AuthInfo mAuthInfo;

    /**
     * Kept from login until onActivityResult; it stays null until login runs, so activity results
     * that arrive before then are ignored.
     */
    private SsoHandler mSsoHandler;

    private static final String TAG = "WeiboLoginCore";

    @Override
    public void login(Activity context, final LoginCallback callback) {
        final String APP_KEY = SystemUtil.getApplicationMetaData(context, "WEIBO_APP_KEY");
        final String APP_SECRET = SystemUtil.getApplicationMetaData(context, "WEIBO_APP_SECRET");
        final String REDIRECT_URL = SystemUtil.getApplicationMetaData(context, "WEIBO_REDIRECT_URL");
        mAuthInfo = new AuthInfo(context, APP_KEY, REDIRECT_URL, SCOPE);
        mSsoHandler = new SsoHandler(context, mAuthInfo);
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException e) {
                e.printStackTrace();
                callback.onError(e.getMessage());
            }

            @Override
            public void onComplete(final Bundle values) {
                // The token is parsed from the Bundle the SDK returns, and both its access token
                // and its uid go into the profile request URL below.
                final Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);

                // The profile request runs on a new thread because OkHttp's execute() blocks, so
                // the callback is invoked from this worker thread rather than the UI thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Connect, read and write each time out after 3000 ms; a timeout surfaces
                        // as an IOException and is reported as "Network error".
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000, TimeUnit.MILLISECONDS)
                                .readTimeout(3000, TimeUnit.MILLISECONDS)
                                .writeTimeout(3000, TimeUnit.MILLISECONDS).build();

                        ResponseBody body = null;
                        try {
                            Request req = new Request.Builder().url("https://api.weibo.com/2/users/show.json?access_token=" + token.getToken() + "&uid=" + token.getUid()).build();
                            Response response = client.newCall(req).execute();
                            body = response.body();
                            String result = body.string();
                            JSONObject profile = new JSONObject(result);
                            // The API reports failure as a JSON body carrying error_code; its code
                            // and message are joined with " / " for onError.
                            if (!profile.has("error_code")) {
                                String nickName = profile.getString("screen_name");
                                String headUrl = profile.getString("profile_image_url");

                                // The account id is the uid with "@weibo" appended, so uid 123 is
                                // reported as "123@weibo".
                                callback.onSuccess(4, token.getUid() + "@weibo", nickName, headUrl, null);
                            } else {
                                callback.onError(profile.getString("error_code") + " / " + profile.getString("error"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onError("Network error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError("Data format error");
                        } finally {
                            // Closing in finally releases the body whether parsing succeeds or
                            // throws; body is still null if execute() threw, hence the check.
                            if (body != null) {
                                body.close();
                            }
                        }
                    }
                };
                t.start();
            }

            @Override
            public void onCancel() {
                callback.onError("Cancel");
            }
        });
    }


    @Override
    public void authorize(Activity context, LoginCallback callback) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 32973 is the request code of the Weibo SSO authorization
        if (mSsoHandler != null && requestCode == 32973) {
            // Other request codes belong to other handlers and are passed over.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void logout(Activity context) {

    }

}
