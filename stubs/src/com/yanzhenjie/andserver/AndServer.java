// Stand-in for AndServer: builds a local HTTP server (on httpcore) from a port, a timeout, path handlers and a website.
package com.yanzhenjie.andserver;

import com.yanzhenjie.andserver.website.WebSite;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AndServer {
    private final Build mBuild;

    private AndServer(Build build) {
        mBuild = build;
    }

    public Server createServer() {
        return new CoreServer(mBuild);
    }

    public static class Build {
        private int port = 8080;
        private int timeout = 10 * 1000;
        private final Map<String, RequestHandler> handlers = new LinkedHashMap<>();
        private WebSite website;
        private Server.Listener listener;

        public Build port(int port) {
            this.port = port;
            return this;
        }

        public Build timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Build registerHandler(String path, RequestHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public Build website(WebSite website) {
            this.website = website;
            return this;
        }

        public Build listener(Server.Listener listener) {
            this.listener = listener;
            return this;
        }

        public AndServer build() {
            return new AndServer(this);
        }
    }

    private static class CoreServer implements Server {
        private final Build mBuild;
        private HttpServer mServer;

        CoreServer(Build build) {
            mBuild = build;
        }

        @Override
        public synchronized void start() {
            if (mServer != null) {
                return;
            }
            ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
                    .setListenerPort(mBuild.port)
                    .setSocketConfig(SocketConfig.custom().setSoTimeout(mBuild.timeout).setSoReuseAddress(true).build());
            for (Map.Entry<String, RequestHandler> entry : mBuild.handlers.entrySet()) {
                bootstrap.registerHandler(entry.getKey(), entry.getValue());
            }
            if (mBuild.website != null) {
                bootstrap.registerHandler("*", mBuild.website);
            }
            HttpServer server = bootstrap.create();
            try {
                server.start();
                mServer = server;
                if (mBuild.listener != null) {
                    mBuild.listener.onStarted();
                }
            } catch (Exception e) {
                if (mBuild.listener != null) {
                    mBuild.listener.onError(e);
                }
            }
        }

        @Override
        public synchronized void stop() {
            if (mServer == null) {
                return;
            }
            mServer.shutdown(3, TimeUnit.SECONDS);
            mServer = null;
            if (mBuild.listener != null) {
                mBuild.listener.onStopped();
            }
        }

        @Override
        public synchronized boolean isRunning() {
            return mServer != null;
        }
    }
}
