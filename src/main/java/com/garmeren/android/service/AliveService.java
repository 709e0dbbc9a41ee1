/*
 * Each start either brings up MessagePullService or, once sShouldStopService is set, stops both
 * services.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keep-alive service started after login through the daemon: while it runs, so does the message
 * pulling. It stops itself when sShouldStopService is set.
 */
public class AliveService extends Service {
    public static boolean sShouldStopService;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is read only when the service is started, so setting it stops nothing until the
        // next start.
        if (sShouldStopService) {
            stopService(new Intent(this, MessagePullService.class));
            stopSelf();
            return START_NOT_STICKY;
        }
        MessagePullService.init(this);
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
