/*
 * Handles GCM callbacks by logging each one and rebroadcasting messages and status text inside the
 * app. A new registration id is uploaded to the server through CommonProxy. The
 * registered-on-server flag in GCMRegistrar is set or cleared only when the server returns ret 1.
 * Incoming message extras are converted to JSON and sent out in a broadcast whose action is built
 * from the package name.
 */
package com.garmeren.android.plugin.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * Read when the service is constructed, so it has to be assigned before the service is
     * created.
     */
    public static String GCM_SEND_ID;

    public GCMIntentService() {
        super(GCM_SEND_ID);
    }

    /**
     * 注册成功
     */
    @Override
    protected void onRegistered(Context context, final String regId) {
        CLog.i(TAG, "Device registered: regId = " + regId);
        displayMessage("GCM register success");
        register(regId);
    }

    /**
     * 注销成功
     */
    @Override
    protected void onUnregistered(final Context context, final String regId) {
        CLog.i(TAG, "Device unregistered");
        displayMessage("GCM register failed");
        // Clears the server token only if the server had accepted one; otherwise the callback is
        // just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            unregister(regId);
        } else {
            CLog.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * 收到推送消息
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        CLog.i(TAG, "Received message");
        Bundle bundle = intent.getExtras();
        Gson gson = new Gson();
        // All intent extras become one JSON string, which is logged and broadcast unchanged.
        String json = gson.toJson(bundle);
        CLog.i(TAG, json);
        displayMessage(json);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        CLog.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        CLog.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CLog.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * 把消息通过广播的形式发送出去
     */
    private void displayMessage(String message) {
        // Action is the package name plus ".push.action_push_message_receive"; receivers read the
        // text from the push_message extra.
        Intent intent = new Intent(getPackageName() + ".push.action_push_message_receive");
        intent.putExtra("push_message", message);
        sendBroadcast(intent);
    }

    /**
     * 向服务器发送注册 Token 请求
     */
    private void register(final String regId) {
        CommonProxy.getInstance().setToken(regId, new BaseCallback() {
            @Override
            public void callback() {
                // Only ret 1 marks the device as registered; other results leave the flag
                // unchanged, and PushSDKCore.register uploads again on a later call while it is
                // false.
                if (ret == 1) {
                    GCMRegistrar.setRegisteredOnServer(GCMIntentService.this, true);
                }
            }
        });
    }

    /**
     * 向服务器发送 取消注册 Token 请求
     */
    private void unregister(final String regId) {
        // Sends an empty string in place of regId; the flag is cleared only when the server
        // answers ret 1.
        CommonProxy.getInstance().setToken("", new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    GCMRegistrar.setRegisteredOnServer(GCMIntentService.this, false);
                }
            }
        });
    }
}
