/*
 * Process-wide holder for the cache proxy and the configurations loaded from it. Every field stays
 * null until a setter fills it. AppConfiguration.get() and its loadCacheProxy() do the
 * check-then-fill under their own locks, because the getters and setters here are not
 * synchronized.
 */
package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;

/**
 * Holds the configurations loaded in this process and the proxy that persists them.
 */
public class CacheStub {
    private static CacheStub instance;

    private ConfigCacheProxy configCacheProxy;
    private AppConfiguration appConfiguration;
    private TransferConfig transferConfig;

    /**
     * Lazily created under the class lock, so only one holder exists per process.
     */
    public static synchronized CacheStub getInstance() {
        if (instance == null) {
            instance = new CacheStub();
        }
        return instance;
    }

    public ConfigCacheProxy getConfigCacheProxy() {
        return configCacheProxy;
    }

    public void setConfigCacheProxy(ConfigCacheProxy configCacheProxy) {
        this.configCacheProxy = configCacheProxy;
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public void setAppConfiguration(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    public TransferConfig getTransferConfig() {
        return transferConfig;
    }

    public void setTransferConfig(TransferConfig transferConfig) {
        this.transferConfig = transferConfig;
    }
}
