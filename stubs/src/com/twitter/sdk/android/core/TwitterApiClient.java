// Stand-in for the Twitter kit's TwitterApiClient: the API services for one session; the API is not reached.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import okhttp3.Request;
import retrofit2.Call;

public class TwitterApiClient {
    private final TwitterSession mSession;

    public TwitterApiClient(TwitterSession session) {
        mSession = session;
    }

    public AccountService getAccountService() {
        return new AccountService() {
            @Override
            public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
                // Every call fails with an IOException; the kit sends a signed request to this
                // endpoint.
                return new UnavailableCall<>(new Request.Builder()
                        .url("https://api.twitter.com/1.1/account/verify_credentials.json").build());
            }
        };
    }
}
