/*
 * Two callbacks: onNotify takes each pushed text, and onFailure takes the cause together with an
 * ApiResponse.
 */
package com.garmeren.module.ali.model;

/**
 * Hears the messages the gateway pushes over the websocket, and its failures.
 */
public interface ApiWebSocketListner {
    void onNotify(String message);

    void onFailure(Throwable cause, ApiResponse response);
}
