// Stand-in for the cloud push SDK's PushServiceFactory: gives the push service; no push channel is reachable, so the device is never registered and account calls fail.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public final class PushServiceFactory {
    public static final String ERROR_NOT_REGISTERED = "-1";

    private static final CloudPushService SERVICE = new CloudPushService() {
        private String account;

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            // Fails at once with no network call; the real service binds the account to the
            // registered device.
            callback.onFailed(ERROR_NOT_REGISTERED, "Push channel is not registered");
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            callback.onFailed(ERROR_NOT_REGISTERED, "Push channel is not registered");
        }

        @Override
        public String getDeviceId() {
            return null;
        }
    };

    private PushServiceFactory() {
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
