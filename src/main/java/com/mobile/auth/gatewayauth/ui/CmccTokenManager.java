/*
 * Token helper built on BaseTokenHelper that works through the AuthnHelper instance and the fields
 * inherited from the base class: context, listeners, token, request type and a monitoring record.
 * The private constructor stores the app credentials and timeout, fixes the vendor name and then
 * calls a(). Most behaviour is native. The static accessors let other classes in the package read
 * these fields; two also write them, setting the token and clearing the agreement layout.
 * access$11800 is the shared failure path: it closes and reports the monitoring record, then
 * notifies the pre-login listener or the token listener depending on the request type.
 */
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.BaseTokenHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.model.UStruct;
import com.mobile.auth.gatewayauth.report.ReportManager;
import com.mobile.auth.gatewayauth.utils.UiUtils;

public class CmccTokenManager extends BaseTokenHelper {
    private static CmccTokenManager instance = null;
    private AuthnHelper authnHelper;
    private TokenListener tokenListener;
    private AuthUIConfig uiConfig;
    private AgreementLayout agreementLayout;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    static TokenResultListener access$9700(CmccTokenManager manager) {
        return manager.tokenResultListener;
    }

    /**
     * Stores the token and returns the same value, so a caller can assign and use it in one
     * expression.
     */
    static String access$9800(CmccTokenManager manager, String token) {
        manager.token = token;
        return token;
    }

    static AgreementLayout access$9900(CmccTokenManager manager) {
        return manager.agreementLayout;
    }

    /**
     * Drops the reference to the agreement layout; the return value is always null.
     */
    static AgreementLayout access$10000(CmccTokenManager manager) {
        manager.agreementLayout = null;
        return null;
    }

    static UStruct access$10100(CmccTokenManager manager) {
        return manager.monitorStruct;
    }

    static UStruct access$10200(CmccTokenManager manager) {
        return manager.monitorStruct;
    }

    static UStruct access$10300(CmccTokenManager manager) {
        return manager.monitorStruct;
    }

    static UStruct access$10400(CmccTokenManager manager) {
        return manager.monitorStruct;
    }

    static UStruct access$10500(CmccTokenManager manager) {
        return manager.monitorStruct;
    }

    static String access$10600(CmccTokenManager manager) {
        return manager.token;
    }

    static String access$10700(CmccTokenManager manager) {
        return manager.vendorName;
    }

    static Context access$10800(CmccTokenManager manager) {
        return manager.context;
    }

    static int access$10900(CmccTokenManager manager) {
        return manager.requestType;
    }

    static PreLoginResultListener access$11000(CmccTokenManager manager) {
        return manager.preLoginResultListener;
    }

    static String access$11100(CmccTokenManager manager) {
        return manager.token;
    }

    static String access$11200(CmccTokenManager manager) {
        return manager.token;
    }

    static String access$11300(CmccTokenManager manager) {
        return manager.vendorName;
    }

    static Context access$11400(CmccTokenManager manager) {
        return manager.context;
    }

    static TokenResultListener access$11500(CmccTokenManager manager) {
        return manager.tokenResultListener;
    }

    static Context access$11600(CmccTokenManager manager) {
        return manager.context;
    }

    static AuthUIConfig access$11700(CmccTokenManager manager) {
        return manager.uiConfig;
    }

    /**
     * Every field is set before this.a() runs, so that call can already rely on them.
     */
    private CmccTokenManager(Context context, TokenResultListener resultListener,
                             String ai, String ak, int to) {
        this.context = context;
        this.tokenResultListener = resultListener;
        this.appId = ai;
        this.appKey = ak;
        // AuthnHelper is obtained with the application context, not the context passed in.
        this.authnHelper = AuthnHelper.getInstance(this.context.getApplicationContext());
        this.timeout = to;
        // Fixed vendor name, copied into every failure TokenRet built below.
        this.vendorName = "cm_zyhl";
        this.a();
    }

    // Records the failure and reports it to the pre-login or the token listener
    static void access$11800(CmccTokenManager manager, String failRet, String code, String msg) {
        // Elapsed time is the current millis minus the parsed start time. Example: a start parsing
        // to 1000 with a current time of 4500 stores "3500".
        manager.monitorStruct.setEndTime(UiUtils.getCurrentTime());
        manager.monitorStruct.setWholeMS(String.valueOf(System.currentTimeMillis()
                - UiUtils.parseTime(manager.monitorStruct.getStartTime())));
        manager.monitorStruct.setSuccess(false);
        manager.monitorStruct.setFailRet(failRet);
        // The report is sent before any listener is called.
        ReportManager.getInstance(manager.context).report(manager.monitorStruct);
        // Request type 4 goes only to the pre-login listener with the fixed label "CMCC" and
        // failRet; code and msg are not passed, and the return skips the token listener.
        if (manager.requestType == 4) {
            manager.preLoginResultListener.onTokenFailed("CMCC", failRet);
            return;
        }
        // Any other request type gets a TokenRet carrying the vendor name, code and msg,
        // serialized to a JSON string with fastjson.
        TokenRet ret = new TokenRet();
        ret.setVendorName(manager.vendorName);
        ret.setCode(code);
        ret.setMsg(msg);
        manager.tokenResultListener.onTokenFailed(JSON.toJSONString(ret));
    }

    public static native CmccTokenManager a(Context context,
                                            TokenResultListener resultListener,
                                            String ai, String ak, int to);

    @Override
    public final native void a();

    @Override
    public final native void a(String appName);

    @Override
    public final native void a(String appName, int timeout,
                               final PreLoginResultListener listener);

    @Override
    public final native void b();

    @Override
    public final native void b(String tk);

    @Override
    public final native void c();

    public final native void f();
}
