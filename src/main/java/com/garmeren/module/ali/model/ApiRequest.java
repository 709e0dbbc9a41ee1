/*
 * A mutable request built by the caller and read by WebSocketApiClient when it builds a frame.
 * Parameters go into insertion-ordered maps, so they keep the order of the addParam calls, and a
 * repeated name replaces the earlier value. The body is sent Base64-encoded by default, and the
 * type defaults to COMMON.
 */
package com.garmeren.module.ali.model;

import com.garmeren.module.ali.enums.HttpMethod;
import com.garmeren.module.ali.enums.ParamPosition;
import com.garmeren.module.ali.enums.WebSocketApiType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the gateway: method, path, body and the parameters placed in headers or query.
 */
public class ApiRequest {
    private HttpMethod method;
    private String path;
    private byte[] body;
    private boolean base64BodyViaWebsocket = true;
    private WebSocketApiType webSocketApiType = WebSocketApiType.COMMON;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> querys = new LinkedHashMap<>();

    public ApiRequest(HttpMethod method, String path) {
        this(method, path, null);
    }

    public ApiRequest(HttpMethod method, String path, byte[] body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }

    /**
     * A required parameter with a null value is refused.
     */
    public void addParam(String name, String value, ParamPosition position, boolean isRequired) {
        // An optional parameter with a null value is left out without any sign.
        if (value == null) {
            if (isRequired) {
                throw new IllegalArgumentException("missing required parameter " + name);
            }
            return;
        }
        // Only HEAD goes to the headers; BODY and PATH fall through to the query map just as QUERY
        // does.
        if (position == ParamPosition.HEAD) {
            headers.put(name, value);
        } else {
            querys.put(name, value);
        }
    }

    public void setBase64BodyViaWebsocket(boolean base64BodyViaWebsocket) {
        this.base64BodyViaWebsocket = base64BodyViaWebsocket;
    }

    public boolean isBase64BodyViaWebsocket() {
        return base64BodyViaWebsocket;
    }

    public void setWebSocketApiType(WebSocketApiType webSocketApiType) {
        this.webSocketApiType = webSocketApiType;
    }

    public WebSocketApiType getWebSocketApiType() {
        return webSocketApiType;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Returns the live map, so any changes the caller makes go straight into the request.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getQuerys() {
        return querys;
    }
}
