/*
 * Registers the device for GCM push and keeps the server's copy of the token in step, using
 * GCMRegistrar's stored registration id and its registered-on-server flag.
 */
package com.garmeren.android.plugin.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.common.push.PushCore;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.SystemUtil;

public class PushSDKCore implements PushCore {
    @Override
    public void register(final Context context) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // No stored id: start GCM registration with the sender id read from the app's
        // GCM_SENDER_ID meta-data.
        if (TextUtils.isEmpty(regId)) {
            GCMRegistrar.register(context, SystemUtil.getApplicationMetaData(context, "GCM_SENDER_ID"));
        } else {
            // An id exists but the server has not confirmed it, so upload it; any result other
            // than ret 1 unregisters the device from GCM.
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                CommonProxy proxy = CommonProxy.getInstance();
                proxy.setToken(regId, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            GCMRegistrar.setRegisteredOnServer(context, true);
                        } else {
                            GCMRegistrar.unregister(context);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void unregister(Context context) {
        GCMRegistrar.unregister(context);
    }

    @Override
    public String getPushId(Context context) {
        // Stored registration id; register treats a null or empty value as not registered.
        return GCMRegistrar.getRegistrationId(context);
    }

}
