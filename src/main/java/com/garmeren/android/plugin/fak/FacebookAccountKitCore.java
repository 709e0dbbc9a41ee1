/*
 * Base for Account Kit logins whose subclasses supply the login type, the permission request and
 * the handling of a finished account. login initializes Account Kit if needed, then realLogin
 * checks permissions and starts AccountKitActivity asking for a token result. The hosting
 * activity's result has to be forwarded to onActivityResult, which turns it into either an onError
 * call or an account lookup. A successful lookup goes to executeCallback and a failed one goes to
 * onError. mLoginCallback, set by login, is shared by all of these steps.
 */
package com.garmeren.android.plugin.fak;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public abstract class FacebookAccountKitCore implements LoginCore{
    private final static String TAG = "FAK-ACCOUNT-KIT-CORE";
    /**
     * Request code that ties the AccountKitActivity result back to this class in onActivityResult.
     */
    private static final int APP_REQUEST_CODE = 24287;
    /**
     * Replaced on each login; onActivityResult does nothing while it is null.
     */
    protected LoginCallback mLoginCallback;

    /**
     * Login type passed to the Account Kit configuration builder.
     */
    abstract protected LoginType getLoginType();

    /**
     * Request code and permission list handed to SystemUtil.requestAccountPermission before the
     * login screen opens.
     */
    abstract protected int getRequestPermission();

    abstract protected String[] getNeedPermission();

    @Override
    public void login(final Activity activity, LoginCallback loginCallback) {
        // Stored before any asynchronous work so that the result handler can reach it.
        mLoginCallback = loginCallback;
        if (!AccountKit.isInitialized()) {
            // On this path, login continues only once initialization finishes and the callback
            // runs.
            AccountKit.initialize(activity, new AccountKit.InitializeCallback() {
                @Override
                public void onInitialized() {
                    realLogin(activity);
                }
            });
        } else {
            realLogin(activity);
        }
    }

    protected void realLogin(Activity activity) {
        // The login screen opens only when this check returns true; otherwise this call does
        // nothing more.
        if(SystemUtil.requestAccountPermission(activity, getRequestPermission(), getNeedPermission())) {
            final Intent intent = new Intent(activity, AccountKitActivity.class);
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                    new AccountKitConfiguration.AccountKitConfigurationBuilder(
                            getLoginType(),
                            AccountKitActivity.ResponseType.TOKEN);
            // Token responses, with SMS receiving turned off and the theme taken from
            // AppConfiguration.
            configurationBuilder.setReceiveSMS(false);
            configurationBuilder.setTheme(AppConfiguration.get().accountThemeResId);
            final AccountKitConfiguration configuration = configurationBuilder.build();
            intent.putExtra(
                    AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                    configuration);
            // The result is handled only if the host activity forwards it to onActivityResult.
            activity.startActivityForResult(intent, APP_REQUEST_CODE);
        }
    }

    @Override
    public void logout(Activity activity) {
        // Logs out of Account Kit only; mLoginCallback is left as it is.
        AccountKit.logOut();
    }

    @Override
    public void authorize(Activity activity, LoginCallback loginCallback) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mLoginCallback != null && requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
            String toastMessage;
            boolean accountPending = false;
            // Outcomes are checked in order: null or cancelled, then error, then token.
            if (loginResult == null || loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
            } else if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
            } else {
                final AccessToken accessToken = loginResult.getAccessToken();
                final long tokenRefreshIntervalInSeconds = loginResult.getTokenRefreshIntervalInSeconds();

                if (accessToken != null) {
                    // Joins the account id and the refresh interval with no separator; id 42 and
                    // 3600 give "Success:423600". The text is only logged.
                    toastMessage = "Success:" + accessToken.getAccountId()
                            + tokenRefreshIntervalInSeconds;
                    accountPending = true;

                    // Account details are fetched asynchronously; once the lookup finishes, the
                    // outcome goes to executeCallback or onError.
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            CLog.i(TAG, "AccountKit login success : " + account.getId()
                                    + " / " + account.getEmail() + " / " + account.getPhoneNumber());

                            executeCallback(account);
                        }

                        @Override
                        public void onError(AccountKitError accountKitError) {
                            CLog.i(TAG, "Get Account" + accountKitError.toString());
                            mLoginCallback.onError(accountKitError.toString());
                        }
                    });
                } else {
                    // A result with neither a token nor an error also ends in onError.
                    toastMessage = "Unknown response type";
                }
            }
            CLog.i(TAG, toastMessage);
            // On the success path the account lookup reports the outcome, so onError is only
            // called here for the other paths.
            if (!accountPending) {
                mLoginCallback.onError(toastMessage);
            }
        }
    }

    /**
     * Called with the account after a successful lookup; it is the only success exit of
     * onActivityResult, since this class never calls onSuccess itself.
     */
    abstract protected void executeCallback(Account account);
}
