/*
 * Sends the claimPoint action as a POST built by the shared getNormalRequest and parses the reply
 * on OkHttp's background thread. The callback object also holds the result: ret, error and result
 * are filled in before callback(Account) runs, so callers read those fields inside callback. The
 * server's code is inverted: "ret":0 in the JSON means success and becomes callback ret 1.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.httpproxy.callback.AccountCallback;
import com.garmeren.android.model.Account;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Point balance requests of an account.
 */
public class AccountProxy extends BaseProxy {
    private static AccountProxy instance;

    private AccountProxy() {
    }

    /**
     * Creates the single shared instance on first use; synchronized so that two threads cannot
     * both build it.
     */
    public static synchronized AccountProxy getInstance() {
        if (null == instance) {
            instance = new AccountProxy();
        }
        return instance;
    }

    /**
     * Adds points (or takes them, when negative) to the account through the claim event; the
     * callback gets the account with its new balance, or null.
     */
    public Call claimPoint(Long accountId, Long eventId, int points, final AccountCallback accountCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "claimPoint"));
        params.add(new NameValue("accountid", accountId));
        params.add(new NameValue("id", eventId));
        params.add(new NameValue("points", points));
        Request request = getNormalRequest(METHOD_POST, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the result field keeps its earlier value and the account
                // passed on is null.
                accountCallback.ret = 0;
                accountCallback.error = "network error";
                accountCallback.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                accountCallback.result = json;
                Account account = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "ret" counts as failure. For example, {"ret":0} without "profile"
                    // gives ret 1 with a null account, so success does not guarantee a non-null
                    // account.
                    if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                        if (jsonObject.has("profile"))
                            account = gson.fromJson(jsonObject.getJSONObject("profile").toString(), Account.class);
                        accountCallback.ret = 1;
                    } else {
                        accountCallback.ret = 0;
                        // optString falls back to "Unknown error" when the reply has no error
                        // field.
                        accountCallback.error = jsonObject.optString("error", "Unknown error");
                    }
                } catch (JSONException e) {
                    accountCallback.ret = 0;
                    accountCallback.error = "Data error";
                } finally {
                    // The body is closed even when parsing throws, and the callback runs after
                    // this on every parse path.
                    body.close();
                }
                accountCallback.callback(account);
            }
        });
        return call;
    }
}
