/*
 * Receives the outcome of NagDao.loadData, from whichever path that load ends on.
 */
package com.garmeren.android.view.nag;

/**
 * Result of loading a nag channel: ret is 1 on success, and nag is then the channel.
 */
public interface NagCallback {
    void callback(int ret, NagChannel nag);
}
