// Stand-in for the cloud push SDK's CommonCallback: the success or failure (code, message) of a push service call.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
