package com.garmeren.android;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.httpproxy.BaseProxy;

/**
 * The app's Application: opens the local database and the http client once per process.
 */
public class ApplicationContext extends Application {
    private static ApplicationContext application;

    public static ApplicationContext getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        ActiveAndroid.initialize(this);
        BaseProxy.init(this);
    }
}
