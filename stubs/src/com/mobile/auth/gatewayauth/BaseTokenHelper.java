// Stand-in for the phone-number sign-in SDK's BaseTokenHelper: the state every carrier's token helper shares, and the steps each one implements.
package com.mobile.auth.gatewayauth;

import android.content.Context;

import com.mobile.auth.gatewayauth.model.UStruct;

public abstract class BaseTokenHelper {
    protected Context context;
    protected TokenResultListener tokenResultListener;
    protected PreLoginResultListener preLoginResultListener;
    protected String appId;
    protected String appKey;
    protected int timeout;
    protected String vendorName;
    protected String token;
    protected int requestType;
    protected UStruct monitorStruct = new UStruct();

    /** Sets the helper up. */
    public abstract void a();

    /** Asks for a sign-in token for the app name. */
    public abstract void a(String appName);

    /** Pre-fetches the number within timeout seconds. */
    public abstract void a(String appName, int timeout, PreLoginResultListener listener);

    /** Closes the sign-in screen. */
    public abstract void b();

    /** Checks a token. */
    public abstract void b(String token);

    /** Releases the helper. */
    public abstract void c();
}
