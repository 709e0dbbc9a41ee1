/*
 * A singleton around BaseProxy's shared OkHttp client that groups requests by how their reply is
 * read. Free-form url calls and the searches go through enqueue, which reports only HTTP success
 * and the raw body. Action requests that answer with a ret code go through retCall, while pdids
 * and botApi parse their own JSON shape into the callback's fields before calling it. Each async
 * method returns the OkHttp Call so callers can cancel it, and every callback runs on OkHttp's
 * background thread.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.IdArrayCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests that belong to no model: plain url calls, server ping, push token, purchases and the
 * content checks.
 */
public class CommonProxy extends BaseProxy {
    private static final String TAG = "CommonProxy";
    private static CommonProxy instance;

    /**
     * ret is 1 with the response body, or 0 with the error text.
     */
    public interface OKCallback {
        /**
         * When the HTTP status is an error, ret is 0 and data is the server's body as sent; only a
         * network failure gives the fixed text "network error".
         */
        void callback(int ret, String data);
    }

    private CommonProxy() {
    }

    public static synchronized CommonProxy getInstance() {
        if (null == instance) {
            instance = new CommonProxy();
        }
        return instance;
    }

    /**
     * Blocking GET of a full url; null on any failure.
     */
    public String callSync(String url) {
        try {
            // execute blocks the calling thread, so this must not be called from the Android main
            // thread.
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                // A non-2xx status gives null, the same as a network error, so callers cannot tell
                // the two apart.
                if (!response.isSuccessful())
                    return null;
                return response.body().string();
            } finally {
                // Closing in finally frees the connection whether or not the body was read.
                response.close();
            }
        } catch (Exception e) {
            // Only the url is logged; the exception itself is dropped.
            CLog.i(TAG, "callSync failed: " + url);
            return null;
        }
    }

    public Call call(String url, final OKCallback callback) {
        // A bare GET of the given url; none of getNormalRequest's parameters are added.
        return enqueue(new Request.Builder().url(url).build(), callback);
    }

    public Call getforTwilio(String url, String headerName, String headerValue, final OKCallback callback) {
        // Same as call, plus one header whose name and value the caller supplies.
        return enqueue(new Request.Builder().url(url).addHeader(headerName, headerValue).build(), callback);
    }

    public Call postforTwilio(String url, String headerName, String headerValue, RequestBody body, final OKCallback callback) {
        // The caller builds the body, so its content type is the caller's to set.
        return enqueue(new Request.Builder().url(url).addHeader(headerName, headerValue).post(body).build(), callback);
    }

    /**
     * True when the api domain answers at all, whatever the status.
     */
    public boolean pingServer(String domain) {
        // Joined as protocol + domain + SERVICE_API with no separator added, so the parts must fit
        // together as given.
        Request request = new Request.Builder()
                .url(AppConfiguration.get().getProtocol() + domain + SERVICE_API)
                .build();
        try {
            // Blocks the calling thread; the response is closed at once because its body is never
            // read.
            client.newCall(request).execute().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Call setToken(String token, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "setToken"));
        params.add(new NameValue("token", token));
        // APP and "android" let the server tell which app and platform the token belongs to.
        params.add(new NameValue("app", AppConfiguration.get().APP));
        params.add(new NameValue("os", "android"));
        // Success here means the server answered {"ret":0}; see retCall.
        return retCall(getNormalRequest(METHOD_POST, params), baseCallback);
    }

    public Call submitPurchase(String productId, int quantity, String order, Integer payChannel, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "submitPurchase"));
        params.add(new NameValue("productid", productId));
        params.add(new NameValue("quantity", quantity));
        params.add(new NameValue("order", order));
        // payChannel is an Integer and is added as given, null included; how a null is sent is up
        // to getNormalRequest.
        params.add(new NameValue("paychannel", payChannel));
        return retCall(getNormalRequest(METHOD_POST, params), baseCallback);
    }

    /**
     * Asks the server to check an uploaded file of the given table row; nobody waits for it.
     */
    public Call analyzeLegal(String url, String table, Long followingId, Long id) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "analyzeLegal"));
        params.add(new NameValue("url", url));
        params.add(new NameValue("table", table));
        params.add(new NameValue("followingid", followingId));
        params.add(new NameValue("id", id));
        // A null callback makes retCall drop the reply after closing the body.
        return retCall(getNormalRequest(METHOD_POST, params), null);
    }

    public Call analyzeProfileLegal() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "analyzeProfileLegal"));
        // The account id comes from AppConfiguration rather than a parameter, so the check always
        // targets the configured account.
        params.add(new NameValue("accountid", AppConfiguration.get().ACCOUNT_ID));
        return retCall(getNormalRequest(METHOD_POST, params), null);
    }

    public Call searchSat(String title, final OKCallback callback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "searchSat"));
        params.add(new NameValue("title", title));
        // A GET whose raw body goes to the caller unparsed, through enqueue.
        return enqueue(getNormalRequest(METHOD_GET, params), callback);
    }

    public Call searchSatStats(String itemId, final OKCallback callback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "searchSatStats"));
        params.add(new NameValue("itemid", itemId));
        return enqueue(getNormalRequest(METHOD_GET, params), callback);
    }

    /**
     * Ids of the items the host account has paid for, from the "ids" array.
     */
    public Call pdids(final IdArrayCallback idArrayCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "pdids"));
        params.add(new NameValue("accountid", AppConfiguration.get().ACCOUNT_ID));
        // Uses the getNormalRequest overload with a boolean flag, unlike the other requests here.
        Call call = client.newCall(getNormalRequest(METHOD_GET, true, params));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                idArrayCallback.ret = 0;
                idArrayCallback.error = "network error";
                // The callback always receives an array, never null; it is empty on network
                // failure.
                idArrayCallback.callback(new long[0]);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                idArrayCallback.result = json;
                // Stays empty unless "ids" is present, so callers must check ret to tell an empty
                // list from an error.
                long[] ids = new long[0];
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("ids")) {
                        JSONArray array = jsonObject.getJSONArray("ids");
                        // Allocated at full size first, so if getLong throws partway, ret becomes
                        // 0 while this partly filled array is still passed on.
                        ids = new long[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            ids[i] = array.getLong(i);
                        }
                        idArrayCallback.ret = 1;
                    } else {
                        idArrayCallback.ret = 0;
                        // Falls back to "Data error" here, unlike retCall, which uses "Unknown
                        // error".
                        idArrayCallback.error = jsonObject.optString("error", "Data error");
                    }
                } catch (JSONException e) {
                    idArrayCallback.ret = 0;
                    idArrayCallback.error = "Data error";
                } finally {
                    body.close();
                }
                idArrayCallback.callback(ids);
            }
        });
        return call;
    }

    /**
     * Sends the text to the bot of the room; the bot's answers come back as chats in "follow".
     */
    public Call botApi(Like room, String tags, String content, final CommandCallback commandCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "botApi"));
        params.add(new NameValue("id", room.ID));
        params.add(new NameValue("type", room.Type));
        params.add(new NameValue("subtype", room.SubType));
        // tags is a ready-made query suffix sent as one parameter value, such as "&order=date"
        // from the YouTube bot bar or "&target=en" from speech translation.
        params.add(new NameValue("tags", tags));
        params.add(new NameValue("message", content));
        // Not routed through retCall: success is judged by the presence of "follow", not by a ret
        // value.
        Call call = client.newCall(getNormalRequest(METHOD_POST, params));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                commandCallback.ret = 0;
                commandCallback.error = "network error";
                commandCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                commandCallback.result = json;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("follow")) {
                        JSONArray array = jsonObject.getJSONArray("follow");
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is turned back into a string and parsed by Gson into a
                            // Chat, which is appended to the callback's chats list.
                            commandCallback.chats.add(gson.fromJson(array.get(i).toString(), Chat.class));
                        }
                        // An empty "follow" array still counts as success, with no chats.
                        commandCallback.ret = 1;
                    } else {
                        commandCallback.ret = 0;
                        commandCallback.error = jsonObject.optString("error", "Data error");
                    }
                } catch (JSONException e) {
                    commandCallback.ret = 0;
                    commandCallback.error = "Data error";
                } finally {
                    body.close();
                }
                commandCallback.callback();
            }
        });
        return call;
    }

    /**
     * The shared path for plain and search requests: no JSON parsing, only the HTTP status turned
     * into ret.
     */
    private Call enqueue(Request request, final OKCallback callback) {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.callback(0, "network error");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                try {
                    String data = body.string();
                    // For example, a 404 with body "not found" gives callback(0, "not found"), and
                    // a 200 gives callback(1, body).
                    if (response.isSuccessful())
                        callback.callback(1, data);
                    else
                        callback.callback(0, data);
                } finally {
                    // The body is closed even if the callback throws.
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * For answers of the form {"ret":0} on success, as updateaccount gives.
     */
    private Call retCall(Request request, final BaseCallback baseCallback) {
        // The body is closed right after it is read, before the null-callback check, because
        // nothing after that needs the stream.
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null callback means nobody is notified, which is how analyzeLegal and
                // analyzeProfileLegal use it.
                if (baseCallback != null) {
                    baseCallback.ret = 0;
                    baseCallback.error = "network error";
                    baseCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                body.close();
                if (baseCallback == null)
                    return;
                baseCallback.result = json;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // {"ret":0} gives ret 1; {"ret":3,"error":"x"} gives ret 0 with error "x"; {}
                    // gives ret 0 with "Unknown error"; a non-numeric ret throws and becomes "Data
                    // error".
                    if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                        baseCallback.ret = 1;
                    } else {
                        baseCallback.ret = 0;
                        baseCallback.error = jsonObject.optString("error", "Unknown error");
                    }
                } catch (JSONException e) {
                    baseCallback.ret = 0;
                    baseCallback.error = "Data error";
                }
                baseCallback.callback();
            }
        });
        return call;
    }
}
