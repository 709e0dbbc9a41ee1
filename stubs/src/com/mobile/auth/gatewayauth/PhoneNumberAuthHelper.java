// Stand-in for the phone-number sign-in SDK's PhoneNumberAuthHelper: checks the mobile network; no carrier gateway is reachable, so token and pre-login requests report failure.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {
    public static final String CODE_NO_GATEWAY = "600008";
    private static AuthUIConfig sAuthUIConfig = new AuthUIConfig.Builder().create();
    private static PhoneNumberAuthHelper sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TokenResultListener mListener;
    private boolean mDebugMode;

    private PhoneNumberAuthHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper(context);
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    public static AuthUIConfig getAuthUIConfig() {
        return sAuthUIConfig;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        sAuthUIConfig = config;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /** Sign-in over the mobile network needs a ready SIM and cellular data. */
    public InitResult checkAuthEnvEnable() {
        boolean simReady = false;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            simReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        }
        boolean cellular = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetwork() != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            cellular = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        return new InitResult(simReady && cellular, null);
    }

    /**
     * timeout is ignored and no carrier is asked: the listener always gets onTokenFailed, posted
     * to the main thread, where the SDK would request a token from the carrier gateway.
     */
    public void getLoginToken(int timeout) {
        final TokenResultListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    TokenRet ret = new TokenRet();
                    ret.setCode(CODE_NO_GATEWAY);
                    ret.setMsg("No carrier gateway available");
                    listener.onTokenFailed(JSON.toJSONString(ret));
                }
            }
        });
    }

    public void preLogin(int timeout, final PreLoginResultListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTokenFailed("", "No carrier gateway available");
            }
        });
    }

    public void quitAuthActivity() {
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
