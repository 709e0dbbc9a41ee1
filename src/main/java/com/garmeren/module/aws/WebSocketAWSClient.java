/*
 * Wraps an OkHttp websocket that starts connecting when constructed and passes each text frame to
 * the given ApiWebSocketListner. After network-level failures it opens a new socket with the same
 * request and listener. connectionLock and the closed flag coordinate close with onOpen and
 * reconnect, so a closed client starts no new socket. Other failures go to the listener's
 * onFailure.
 */
package com.garmeren.module.aws;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketAWSClient {

    private ApiWebSocketListner apiWebSocketListner;
    private final Object connectionLock = new Object();
    private Request connectRequest;
    private WebSocket webSocketRef;
    private OkHttpClient client;
    private WebSocketListener webSocketListener;
    private volatile boolean closed;

    WebSocketAWSClient(String url, ApiWebSocketListner reportApiWebSocketListener){
        this.apiWebSocketListner = reportApiWebSocketListener;
        // pingInterval sends a ping every 25 seconds, and a missing pong fails the socket, which
        // then reaches onFailure below.
        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .pingInterval(25,TimeUnit.SECONDS)
                .build();

        connectRequest = new Request.Builder()
                .url(url)
                .build();
        connect();
    }
    private void connect() {

        // Built on the first connect only; each reconnect hands the same listener to a new socket.
        if (webSocketListener == null) {
            webSocketListener = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // The socket is stored only once it opens, so close() before then only
                    // marks the client closed, and the socket is closed here once it opens.
                    synchronized (connectionLock) {
                        webSocketRef = webSocket;
                        if (closed) {
                            webSocket.close(1000, "Closing");
                        }
                    }
                    System.out.println("connected");
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    apiWebSocketListner.onNotify(text);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    System.out.println("closed: " + reason);
                    webSocketRef = null;
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    try {
                        if (t != null) {
                            System.out.println("failed: " + t.getMessage());
                            // Network-level failures trigger a reconnect after a short pause
                            if (t instanceof SocketTimeoutException || t instanceof UnknownHostException || t instanceof SocketException || t instanceof EOFException) {
                                try {
                                    // This blocks OkHttp's thread for one second before the new
                                    // socket is requested. A client closed in the meantime skips
                                    // the reconnect.
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                WebSocketAWSClient.this.reconnect();
                                return;
                            }
                        }
                        apiWebSocketListner.onFailure(t, response);
                    }catch (Exception e){
                        // If anything above throws, the failure is still reported to the listener.
                        apiWebSocketListner.onFailure(t, response);
                    }
                }
            };
        }

        // newWebSocket returns at once and connects in the background. Its return value is not
        // kept; webSocketRef is set only in onOpen.
        client.newWebSocket(connectRequest, webSocketListener);

    }

    private void reconnect() {
        synchronized (connectionLock) {
            if (closed) {
                return;
            }
            System.out.println("reconnecting...");
            connect();
        }
    }

    public void close(){
        // The lock is taken here, in onOpen and in reconnect; onClosed clears the socket field without it.
        synchronized (connectionLock) {
            closed = true;
            try {
                if (webSocketRef != null) {
                    webSocketRef.close(1000, "Closing");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
