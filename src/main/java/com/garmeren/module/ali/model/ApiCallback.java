/*
 * Calls may come from the socket's thread, or straight from the sending thread when the socket is
 * already closed.
 */
package com.garmeren.module.ali.model;

/**
 * Answer to one request: either the response or the failure.
 */
public interface ApiCallback {
    void onFailure(ApiRequest request, Exception exception);

    void onResponse(ApiRequest request, ApiResponse response);
}
