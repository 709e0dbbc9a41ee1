package com.garmeren.android.service;

import android.content.Intent;
import android.os.IBinder;

import com.xdandroid.hellodaemon.AbsWorkService;

/**
 * Keep-alive service started after login: the daemon keeps the process, and with it the
 * message pulling, running until sShouldStopService is set.
 */
public class AliveService extends AbsWorkService {
    public static boolean sShouldStopService;
    private static boolean sWorking;

    @Override
    public Boolean shouldStopService(Intent intent, int flags, int startId) {
        return sShouldStopService;
    }

    @Override
    public void startWork(Intent intent, int flags, int startId) {
        if (!sWorking) {
            sWorking = true;
            MessagePullService.init(this);
        }
    }

    @Override
    public void stopWork(Intent intent, int flags, int startId) {
        sWorking = false;
        stopService(new Intent(this, MessagePullService.class));
    }

    @Override
    public Boolean isWorkRunning(Intent intent, int flags, int startId) {
        return sWorking;
    }

    @Override
    public IBinder onBind(Intent intent, Void alwaysNull) {
        return null;
    }

    @Override
    public void onServiceKilled(Intent rootIntent) {
    }
}
