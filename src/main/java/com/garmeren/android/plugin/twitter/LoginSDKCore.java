/*
 * Signs in with Twitter. login reads the key and secret from application metadata, initialises the
 * Twitter SDK and starts authorization. On success it makes a second, asynchronous
 * verifyCredentials call to load the user, then reports id, name and an HTTPS avatar URL to the
 * callback. An auth failure or a profile-load failure each reach callback.onError with the
 * exception message. The host must forward activity results to onActivityResult, which hands them
 * to the stored auth client, or authorization never completes. authorize and logout do nothing.
 */
package com.garmeren.android.plugin.twitter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.UserUtils;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import retrofit2.Call;

public class LoginSDKCore implements LoginCore {
    private static final String TAG = "TwitterLoginCore";

    /**
     * This is null until the first login, and each login replaces it, so only the latest client
     * receives results.
     */
    public TwitterAuthClient mAuthClient;
    @Override
    public void login(final Activity activity, final LoginCallback callback) {
        String key = SystemUtil.getApplicationMetaData(activity, "TWITTER_KEY");
        String secret = SystemUtil.getApplicationMetaData(activity, "TWITTER_SECRET");
        TwitterConfig config = new TwitterConfig.Builder(activity.getApplicationContext())
                .logger(new DefaultLogger(Log.INFO))
                .twitterAuthConfig(new TwitterAuthConfig(key, secret))
                .debug(false)
                .build();
        // The SDK is initialised again on every login call, using that call's metadata values.
        Twitter.initialize(config);

        mAuthClient = new TwitterAuthClient();
        mAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result) {

                final TwitterSession session = result.data;
                // This only logs the user id, the name and whether the token has expired.
                CLog.i("Twitter", String.valueOf(session.getUserId())+"@"+session.getUserName()+" expired state :" +session.getAuthToken().isExpired());

                TwitterApiClient client = TwitterCore.getInstance().getApiClient(result.data);
                AccountService ac =client.getAccountService();
                Call<com.twitter.sdk.android.core.models.User> SettingsCall =
                        ac.verifyCredentials(true, false, true);
                // The login callback fires only after this second request returns, so a successful
                // auth can still end in onError.
                SettingsCall.enqueue(new Callback<com.twitter.sdk.android.core.models.User>() {
                    @Override
                    public void success(Result<com.twitter.sdk.android.core.models.User> result) {
                        User user = result.data;
                        CLog.i("Twitter", user.profileImageUrl);
                        CLog.i("Twitter", UserUtils.formatScreenName(session.getUserName()).toString());
                        CLog.i("Twitter", UserUtils.getProfileImageUrlHttps(user, UserUtils.AvatarSize.BIGGER));

                        // Provider id 3 is sent with userId plus "@twitter" as the identifier, so
                        // user id 42 gives "42@twitter". The bigger-size HTTPS avatar URL follows,
                        // and the last value is null.
                        callback.onSuccess(3, session.getUserId()+"@twitter", session.getUserName(),
                                UserUtils.getProfileImageUrlHttps(user, UserUtils.AvatarSize.BIGGER),null);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        CLog.e("Twitter", "load userinfo error");
                        exception.printStackTrace();
                        callback.onError(exception.getMessage());
                    }
                });
            }

            // An auth failure is logged and reported to the callback as an error.
            @Override
            public void failure(TwitterException exception) {
                CLog.i("Twitter", exception.toString());
                exception.printStackTrace();
                callback.onError(exception.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before any login, or with another request code, are ignored.
        if (mAuthClient != null && requestCode == mAuthClient.getRequestCode()) {
            mAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void authorize(Activity activity, LoginCallback callback) {

    }

    @Override
    public void logout(Activity activity) {

    }

}
