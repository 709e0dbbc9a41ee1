/*
 * Asks the token service for a group room token. initToken builds a signed url carrying the room
 * name, identity and room type, sends it with a fresh OkHttp client, and reports the result
 * through TokenCallBack. On success the token is stored in accessToken before the callback runs;
 * every failure reports false with a null token. Both outcomes arrive on an OkHttp thread, so
 * callers must switch to the main thread before touching views.
 */
package com.garmeren.module.eos.utils;

import com.garmeren.android.utils.CodeUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gets the access token for a group video room from the token service. The answer comes on an
 * OkHttp thread.
 */
public class RtcUtil {
    private static final String TOKEN_URL = "https://token-service.example/prod/token";

    /**
     * The last token received.
     */
    public String accessToken;

    public static RtcUtil newInstance() {
        return new RtcUtil();
    }

    public void initToken(String roomId, Long accountId, final TokenCallBack callBack) {
        // The query is handed to CodeUtil.getSigatureUrl together with the base url, and roomType
        // is always group.
        String url = CodeUtil.getSigatureUrl(TOKEN_URL, "roomName=" + roomId + "&identity=" + accountId + "&roomType=group");
        // Each call builds its own client with 15 s connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.callBack(false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies and replies without a body count as failures.
                if (!response.isSuccessful() || response.body() == null) {
                    callBack.callBack(false, null);
                    return;
                }
                try {
                    // The reply must be a JSON object with a string token field; otherwise a
                    // JSONException leads to a failure report.
                    accessToken = new JSONObject(response.body().string()).getString("token");
                    callBack.callBack(true, accessToken);
                } catch (JSONException e) {
                    callBack.callBack(false, null);
                }
            }
        });
    }
}
