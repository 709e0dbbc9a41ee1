// Stand-in for the Weibo SDK's SsoHandler: no Weibo client is here, so authorization reports an error.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        listener.onWeiboException(new WeiboException("Weibo sign-in is not available"));
    }

    /**
     * Hands an authorization result back to the listener: its extras on RESULT_OK, else a cancel.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (mListener == null) {
            return;
        }
        // requestCode is ignored here, so any activity result reaches the listener; the SDK acts
        // only on its own request code.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            mListener.onComplete(data.getExtras());
        } else {
            mListener.onCancel();
        }
    }
}
