// Stand-in for the phone-number sign-in SDK's TokenResultListener: receives the sign-in token, or the failure, as JSON text.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
