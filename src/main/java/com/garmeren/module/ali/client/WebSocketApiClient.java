/*
 * init opens one OkHttp websocket that pings every 25 seconds and installs a listener on it.
 * sendAsyncRequest builds a JSON frame with a fresh sequence number, signs it, registers the
 * callback in pending, and then sends or queues the frame. Incoming text frames are parsed in
 * handleFrame: a seq found in pending completes that request, and anything else goes to the params
 * listener's onNotify. The open, closed and queue state is changed under the queue lock in init,
 * onOpen, onClosed and send, so queued frames flush in order once the socket opens. init must run
 * before any send.
 */
package com.garmeren.module.ali.client;

import android.util.Base64;

import com.garmeren.module.ali.constant.SdkConstant;
import com.garmeren.module.ali.exception.SdkException;
import com.garmeren.module.ali.model.ApiCallback;
import com.garmeren.module.ali.model.ApiRequest;
import com.garmeren.module.ali.model.ApiResponse;
import com.garmeren.module.ali.model.WebSocketClientBuilderParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Sends signed API requests to the gateway over one websocket and matches the answers to them by
 * sequence number. Frames that answer no request are pushes and go to the listener.
 * Requests sent before the socket is open are queued and sent once it opens.
 */
public class WebSocketApiClient {
    private WebSocketClientBuilderParams params;
    private OkHttpClient client;
    private WebSocket webSocket;
    /**
     * True from onOpen until the socket closes or fails; frames are sent directly only while it is
     * true.
     */
    private boolean open;
    /**
     * Set by onClosed of the current socket and reset by init; sends made while it is set fail at
     * once instead of queuing.
     */
    private boolean closed;
    /**
     * Sequence numbers start at 1 and key the pending map; the seq in a reply selects the
     * callback.
     */
    private final AtomicInteger seq = new AtomicInteger();
    /**
     * A concurrent map, because sending threads and OkHttp's socket thread both change it.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Frames written before onOpen; its monitor also guards open and closed.
     */
    private final List<String> queue = new ArrayList<>();

    private static class Pending {
        final ApiRequest request;
        final ApiCallback callback;

        Pending(ApiRequest request, ApiCallback callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    public void init(WebSocketClientBuilderParams params) {
        this.params = params;
        // Re-init closes the previous socket; that socket's later onClosed is ignored because it
        // is no longer webSocket.
        if (webSocket != null) {
            webSocket.close(1000, "Reinit");
        }
        synchronized (queue) {
            closed = false;
        }
        client = new OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).build();
        String host = params.getHost();
        // A host that already contains a scheme is used as given; otherwise the prefix from
        // Scheme.getValue is put in front of it.
        String url = host.contains("://") ? host : params.getScheme().getValue() + host;
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (queue) {
                    open = true;
                    // Queued frames go out in the order they were sent, under the same lock, so no
                    // new send can slip in between them.
                    for (String frame : queue) {
                        socket.send(frame);
                    }
                    queue.clear();
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                handleFrame(text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the peer's close with a normal close (1000), so the closing handshake
                // completes and onClosed follows.
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                // Callbacks from a socket that init has replaced are ignored, so they do not fail
                // the new socket's requests.
                if (socket != webSocket) {
                    return;
                }
                synchronized (queue) {
                    open = false;
                    closed = true;
                    queue.clear();
                }
                // remove returns null when a reply has already taken the entry, so a request
                // answered meanwhile is not also failed.
                for (Integer key : pending.keySet()) {
                    Pending p = pending.remove(key);
                    if (p != null) {
                        p.callback.onFailure(p.request, new Exception("websocket closed: " + code + " " + reason));
                    }
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                // OkHttp calls nothing further after onFailure, so pending requests are failed
                // here rather than in onClosed.
                open = false;
                for (Pending p : pending.values()) {
                    p.callback.onFailure(p.request, t instanceof Exception ? (Exception) t : new Exception(t));
                }
                pending.clear();
                if (WebSocketApiClient.this.params.getApiWebSocketListner() != null) {
                    WebSocketApiClient.this.params.getApiWebSocketListner().onFailure(t,
                            response == null ? null : new ApiResponse(response.code(), response.message(), null));
                }
            }
        });
    }

    public void sendAsyncRequest(ApiRequest request, ApiCallback callback) {
        // Sending before init throws instead of calling back.
        if (params == null || webSocket == null) {
            throw new SdkException("client is not initialised");
        }
        int id = seq.incrementAndGet();
        String frame;
        try {
            frame = buildFrame(id, request);
        } catch (Exception e) {
            throw new SdkException("cannot build request: " + e.getMessage());
        }
        // The callback is registered before the frame can go out, so a fast reply always finds it.
        pending.put(id, new Pending(request, callback));
        boolean isClosed;
        // open and closed are read together with the send or enqueue under one lock, so onOpen
        // cannot flush between the check and the add.
        synchronized (queue) {
            isClosed = closed;
            if (open) {
                webSocket.send(frame);
            } else if (!isClosed) {
                queue.add(frame);
            }
        }
        // The failure callback runs outside the lock; the remove check keeps the request from
        // being reported twice.
        if (isClosed && pending.remove(id) != null) {
            callback.onFailure(request, new Exception("websocket is closed"));
        }
    }

    /**
     * Produces JSON with seq, method, host, path, headers (the request's own headers plus the x-ca
     * signing headers), querys, isBase64 and, when there is one, body.
     */
    private String buildFrame(int id, ApiRequest request) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString();
        String method = request.getMethod().getValue();
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }
        // The signing headers are put after the request's own, so they overwrite a request header
        // with the same name.
        headers.put("x-ca-key", params.getAppKey());
        headers.put("x-ca-timestamp", timestamp);
        headers.put("x-ca-nonce", nonce);
        headers.put("x-ca-websocket_api_type", request.getWebSocketApiType().name());
        // The signed text is the method, path, timestamp and nonce joined by newlines, for example
        // "GET\n/p\n<ms>\n<uuid>"; headers, query and body are not part of it.
        headers.put("x-ca-signature", sign(method + "\n" + request.getPath() + "\n" + timestamp + "\n" + nonce));
        JSONObject querys = new JSONObject();
        for (Map.Entry<String, String> entry : request.getQuerys().entrySet()) {
            querys.put(entry.getKey(), entry.getValue());
        }
        JSONObject frame = new JSONObject();
        frame.put("seq", id);
        frame.put("method", method);
        frame.put("host", params.getHost());
        frame.put("path", request.getPath());
        frame.put("headers", headers);
        frame.put("querys", querys);
        // isBase64 tells the gateway how to read body; it is sent even when there is no body.
        frame.put("isBase64", request.isBase64BodyViaWebsocket() ? 1 : 0);
        byte[] body = request.getBody();
        if (body != null) {
            // Base64 is written with NO_WRAP, so the result has no line breaks; without Base64,
            // the bytes are decoded as UTF-8 text.
            frame.put("body", request.isBase64BodyViaWebsocket() ? Base64.encodeToString(body, Base64.NO_WRAP)
                    : new String(body, SdkConstant.CLOUDAPI_ENCODING));
        }
        return frame.toString();
    }

    private String sign(String text) throws Exception {
        String secret = params.getAppSecret() == null ? "" : params.getAppSecret();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(SdkConstant.CLOUDAPI_ENCODING), "HmacSHA256"));
        // The result is the Base64 of the raw HMAC-SHA256 bytes, with no line breaks.
        return Base64.encodeToString(mac.doFinal(text.getBytes(SdkConstant.CLOUDAPI_ENCODING)), Base64.NO_WRAP);
    }

    private void handleFrame(String text) {
        Pending p = null;
        JSONObject json = null;
        try {
            json = new JSONObject(text);
            // Invalid JSON, a frame without seq, or a seq that is no longer pending all count as a
            // push.
            if (json.has("seq")) {
                p = pending.remove(json.getInt("seq"));
            }
        } catch (JSONException e) {
            json = null;
        }
        if (p == null) {
            if (params.getApiWebSocketListner() != null) {
                params.getApiWebSocketListner().onNotify(text);
            }
            return;
        }
        // A missing body becomes an empty byte array; status defaults to 200 and message to an
        // empty string when absent.
        String body = json.optString("body", "");
        // The reply's own isBase64 flag, not the request's setting, decides how body is decoded.
        byte[] bytes = json.optInt("isBase64", 0) == 1 ? Base64.decode(body, Base64.NO_WRAP)
                : body.getBytes(SdkConstant.CLOUDAPI_ENCODING);
        p.callback.onResponse(p.request, new ApiResponse(json.optInt("status", 200), json.optString("message", ""), bytes));
    }
}
