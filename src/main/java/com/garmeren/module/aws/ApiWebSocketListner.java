/*
 * Callbacks for incoming notification text and for failures with the OkHttp Response.
 */
package com.garmeren.module.aws;

import okhttp3.Response;

public interface ApiWebSocketListner {
    void onNotify(String text);
    void onFailure(Throwable t, Response response);
}
