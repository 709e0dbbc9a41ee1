/*
 * Asks the server for a quiz list by id and writes the raw response body to the log; the returned
 * Call allows cancelling. Nothing reaches the caller, and failures are only printed.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class QuizProxy extends BaseProxy {
    private static final String TAG = "QuizProxy";
    private static QuizProxy instance = null;

    /**
     * Synchronized lazy creation, so every caller shares one instance.
     */
    public static synchronized QuizProxy getInstance() {
        if (instance == null) {
            instance = new QuizProxy();
        }
        return instance;
    }

    private QuizProxy() {

    }

    public Call getQuizList(Long likeId) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "getQuizList"));
        nvs.add(new NameValue("id", likeId));
        Request request = getNormalRequest(0, nvs);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body before it is closed on the next line.
                CLog.i(TAG, response.body().string());
                response.body().close();
            }
        });
        return call;
    }
}
