/*
 * Provides one shared WebSocketApiClient whose helpers send connect, message and close requests as
 * asynchronous POST_BODY requests, each tagged with a websocket API type. init must run first,
 * since it fixes the scheme and host before the base client is set up.
 */
package com.garmeren.module.ali;

import com.garmeren.module.ali.client.WebSocketApiClient;
import com.garmeren.module.ali.enums.HttpMethod;
import com.garmeren.module.ali.enums.ParamPosition;
import com.garmeren.module.ali.enums.Scheme;
import com.garmeren.module.ali.enums.WebSocketApiType;
import com.garmeren.module.ali.exception.SdkException;
import com.garmeren.module.ali.model.ApiCallback;
import com.garmeren.module.ali.model.ApiRequest;
import com.garmeren.module.ali.model.WebSocketClientBuilderParams;

public class WebSocketApiClientWebsocket extends WebSocketApiClient {
    /**
     * Created eagerly when the class loads and shared by every caller, so all AliyunWebsocket
     * instances use one connection.
     */
    private static WebSocketApiClientWebsocket instance = new WebSocketApiClientWebsocket();

    public static WebSocketApiClientWebsocket getInstance() {
        return instance;
    }

    /**
     * Forces the websocket scheme and overwrites any host already set on builderParams before the
     * base init runs.
     */
    public void init(WebSocketClientBuilderParams builderParams, String host){
        builderParams.setScheme(Scheme.WEBSOCKET);
        builderParams.setHost(host);
        super.init(builderParams);
    }

    public void close(ApiCallback callback) {
        ApiRequest request = new ApiRequest(HttpMethod.POST_BODY, "/close");
        request.setWebSocketApiType(WebSocketApiType.UNREGISTER);
        try {
            // An SdkException thrown while sending is passed to callback.onFailure instead of
            // reaching the caller.
            sendAsyncRequest(request, callback);
        } catch (SdkException e) {
            callback.onFailure(request, e);
        }
    }

    public void register(byte[] body, ApiCallback callback) {
        ApiRequest request = new ApiRequest(HttpMethod.POST_BODY, "/connect", body);
        // The body bytes are sent as they are, without base64 encoding.
        request.setBase64BodyViaWebsocket(false);
        request.setWebSocketApiType(WebSocketApiType.REGISTER);
        try {
            sendAsyncRequest(request, callback);
        } catch (SdkException e) {
            callback.onFailure(request, e);
        }
    }

    public void sendMsg(String deviceId, byte[] body, ApiCallback callback) {
        ApiRequest request = new ApiRequest(HttpMethod.POST_BODY, "/message", body);
        request.addParam("x-ca-deviceid", deviceId, ParamPosition.HEAD, true);
        request.setWebSocketApiType(WebSocketApiType.NOTIFY);
        // Unlike close and register, this call does not catch SdkException, so it propagates to
        // the caller.
        sendAsyncRequest(request, callback);
    }

}
