// Stand-in for AndServer's Server: a local HTTP server that can be started and stopped, reporting to its Listener.
package com.yanzhenjie.andserver;

public interface Server {
    interface Listener {
        void onStarted();

        void onStopped();

        void onError(Exception e);
    }

    void start();

    void stop();

    boolean isRunning();
}
