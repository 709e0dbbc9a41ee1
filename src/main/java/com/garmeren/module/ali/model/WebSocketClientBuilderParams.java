/*
 * Mutable settings holder with a getter and setter for each field and no checks, so null or empty
 * values are stored as given. Every field except the scheme starts null. The listener is held by
 * reference, so the getter hands back the same instance that was set.
 */
package com.garmeren.module.ali.model;

import com.garmeren.module.ali.enums.Scheme;

/**
 * Settings of the websocket client: where it connects, the keys it signs with and who hears pushes.
 */
public class WebSocketClientBuilderParams {
    /**
     * Defaults to Scheme.WEBSOCKET, so setScheme is needed only to pick another scheme.
     */
    private Scheme scheme = Scheme.WEBSOCKET;
    private String host;
    private String appKey;
    private String appSecret;
    private ApiWebSocketListner apiWebSocketListner;

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public ApiWebSocketListner getApiWebSocketListner() {
        return apiWebSocketListner;
    }

    public void setApiWebSocketListner(ApiWebSocketListner apiWebSocketListner) {
        this.apiWebSocketListner = apiWebSocketListner;
    }
}
