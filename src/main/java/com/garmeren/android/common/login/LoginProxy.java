/*
 * Handles two separate jobs: running a login plugin, and the scan-to-log-in exchange with the
 * server. login and authorize load the plugin by code and keep it in loginCore, so
 * onActivityResult reaches a plugin only after one of them. qrLoginToken and checkToken serve the
 * side that shows the code, while scanLoginToWeb and allowLoginToWeb serve the scanning account.
 * All four post through request, whose callbacks arrive on an OkHttp worker thread.
 */
package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.CryptLib;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Runs a login plugin by its PluginManager.PLUGIN_* code, and the scan-to-log-in exchange of a web
 * or desktop client with the server.
 */
public class LoginProxy extends BaseProxy {

    /**
     * The plugin from the latest login or authorize call. It stays set until the next such call
     * replaces it, and logout neither reads nor changes it.
     */
    private LoginCore loginCore;

    /**
     * Calls onError when no plugin exists for the code.
     */
    public void login(int plugin, Activity activity, LoginCallback callback) {
        // Each call loads the plugin again, so a later login with another code sends further
        // onActivityResult calls to the new plugin.
        loginCore = (LoginCore) PluginManager.pluginLogin(plugin);
        if (loginCore == null) {
            callback.onError("login plugin " + plugin + " is missing");
            return;
        }
        loginCore.login(activity, callback);
    }

    public void authorize(int plugin, Activity activity, LoginCallback callback) {
        loginCore = (LoginCore) PluginManager.pluginLogin(plugin);
        if (loginCore == null) {
            callback.onError("login plugin " + plugin + " is missing");
            return;
        }
        loginCore.authorize(activity, callback);
    }

    public void logout(int plugin, Activity activity) {
        // Looks the plugin up by code instead of using loginCore, and does nothing when the lookup
        // gives null.
        Object obj = PluginManager.pluginLogin(plugin);
        if (obj != null)
            ((LoginCore) obj).logout(activity);
    }

    /**
     * Goes to the plugin most recently loaded by login or authorize.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCore != null)
            loginCore.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the login type a plugin reports (and the server keeps as FBID) to its plugin code:
     * wechat reports 5, weibo 4, the phone login 31257; the other types equal their codes.
     */
    public int constant2plugin(int loginType) {
        // For example, loginType 5 gives PLUGIN_WECHAT, while a type without a case, such as 3, is
        // returned unchanged and used as the plugin code.
        switch (loginType) {
            case 5:
                return PluginManager.PLUGIN_WECHAT;
            case 4:
                return PluginManager.PLUGIN_WEIBO;
            case 31257:
                return PluginManager.PLUGIN_SMS;
            default:
                return loginType;
        }
    }

    /**
     * Registers the random string shown in the QR code; the callback gets the token to poll with.
     */
    public void qrLoginToken(String qrcode, final ProfileChainCallback callback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "qrLoginToken"));
        nvs.add(new NameValue("qrcode", qrcode));
        // The callback gets the reply's token field, or null when the field is absent or the call
        // fails.
        request(nvs, "token", callback);
    }

    /**
     * Polls the token; once a phone allowed the login, the callback gets the encrypted account data.
     */
    public void checkToken(String token, final ProfileChainCallback callback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "checkQrLoginToken"));
        nvs.add(new NameValue("token", token));
        // The callback gets the reply's data field, or null when the reply lacks it.
        request(nvs, "data", callback);
    }

    /**
     * Tells the server this account scanned the code.
     */
    public void scanLoginToWeb(Activity activity, Long accountId, String qrcode, final StateCallback callback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "scanLoginToWeb"));
        nvs.add(new NameValue("accountid", accountId));
        nvs.add(new NameValue("qrcode", qrcode));
        // With a null field, request hands over the whole body, but only the success flag is
        // passed to the StateCallback.
        request(nvs, null, new ProfileChainCallback() {
            @Override
            public void callback(boolean success, String json) {
                callback.callback(success);
            }
        });
    }

    /**
     * Hands the account name and key to the waiting client, encrypted with the scanned string so
     * only that client can read them.
     */
    public void allowLoginToWeb(Activity activity, String password, Long accountId, boolean isEos, String qrcode, final StateCallback callback) {
        String data;
        try {
            JSONObject json = new JSONObject();
            json.put("chainScanLoginAccountName", String.valueOf(accountId));
            json.put("chainScanLoginPrivateKey", password);
            // The scanned qrcode is used as the key. Any JSON or encryption failure reports false
            // without sending anything.
            data = new CryptLib().encryptPlainTextWithRandomIV(json.toString(), qrcode);
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(false);
            return;
        }
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "allowLoginToWeb"));
        nvs.add(new NameValue("accountid", accountId));
        nvs.add(new NameValue("qrcode", qrcode));
        // isEos is sent as 1 or 0.
        nvs.add(new NameValue("eos", isEos ? 1 : 0));
        nvs.add(new NameValue("data", data));
        request(nvs, null, new ProfileChainCallback() {
            @Override
            public void callback(boolean success, String json) {
                callback.callback(success);
            }
        });
    }

    /**
     * Succeeds when the server answers ret 0; the callback then gets the named field of the reply.
     */
    private void request(List<NameValue> nvs, final String field, final ProfileChainCallback callback) {
        // Posts through the inherited client. The callbacks run on an OkHttp worker thread, not
        // the UI thread, so callers must switch threads before touching views.
        client.newCall(getNormalRequest(METHOD_POST, true, nvs)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.callback(false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing ret counts as -1, so only an explicit 0 is success. The field is
                    // still passed on when the call fails: ret 2 with a token gives false and that
                    // token.
                    boolean ok = json.optInt("ret", -1) == 0;
                    callback.callback(ok, field == null ? body : json.optString(field, null));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback(false, null);
                }
            }
        });
    }
}
