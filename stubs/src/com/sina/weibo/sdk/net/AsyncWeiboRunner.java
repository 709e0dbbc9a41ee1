// Stand-in for the Weibo SDK's AsyncWeiboRunner: the Weibo API is not reached, so each request fails.
package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {
    private final Context mContext;

    public AsyncWeiboRunner(Context context) {
        mContext = context;
    }

    public void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        // Always fails, at once on the calling thread, unlike the SDK, which sends the request.
        listener.onWeiboException(new WeiboException("Weibo API is not available"));
    }
}
