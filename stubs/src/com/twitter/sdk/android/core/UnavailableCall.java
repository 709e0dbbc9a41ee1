// Stand-in for a Twitter API call: the API is not reached, so every call fails.
package com.twitter.sdk.android.core;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UnavailableCall<T> implements Call<T> {
    private final Request mRequest;
    private boolean mExecuted;
    private boolean mCanceled;

    UnavailableCall(Request request) {
        mRequest = request;
    }

    @Override
    public Response<T> execute() throws IOException {
        mExecuted = true;
        throw new IOException("Twitter API is not available");
    }

    @Override
    public void enqueue(Callback<T> callback) {
        mExecuted = true;
        // The failure arrives at once on the calling thread; Retrofit's enqueue calls back later,
        // on its callback executor.
        callback.onFailure(this, new IOException("Twitter API is not available"));
    }

    @Override
    public boolean isExecuted() {
        return mExecuted;
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public Call<T> clone() {
        return new UnavailableCall<>(mRequest);
    }

    @Override
    public Request request() {
        return mRequest;
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }
}
