// Stand-in for the phone-number sign-in SDK's PreLoginResultListener: the result of pre-fetching the number, by carrier.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
