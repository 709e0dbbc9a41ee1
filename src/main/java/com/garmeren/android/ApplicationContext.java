/*
 * Application subclass that, once per process, records itself as a static instance and starts the
 * config cache, the ActiveAndroid database, the http layer and the keep-alive daemon.
 */
package com.garmeren.android;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.service.AliveService;
import com.stormagain.easycache.EasyCacheManager;
import com.xdandroid.hellodaemon.DaemonEnv;

/**
 * The app's Application: opens the config cache, the local database and the http client once
 * per process.
 */
public class ApplicationContext extends Application {
    private static ApplicationContext application;

    public static ApplicationContext getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance is set before the libraries initialize, so getApplication() already
        // returns non-null while they start.
        application = this;
        EasyCacheManager.getInstance().init(this);
        ActiveAndroid.initialize(this);
        BaseProxy.init(this);
        // Registers AliveService with the daemon library at its default wake-up interval.
        DaemonEnv.initialize(this, AliveService.class, DaemonEnv.DEFAULT_WAKE_UP_INTERVAL);
    }
}
