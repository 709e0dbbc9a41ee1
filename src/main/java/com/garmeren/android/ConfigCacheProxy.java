/*
 * Persistence behind AppConfiguration and TransferConfig. AppConfiguration.get() treats a null
 * load as a first run and builds a fresh configuration.
 */
package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;

/**
 * Persisted configurations; EasyCacheManager creates the implementation.
 */
public interface ConfigCacheProxy {
    AppConfiguration loadAppConfiguration();

    void cacheAppConfiguration(AppConfiguration configuration);

    TransferConfig loadTransferConfig();

    void cacheTransferConfig(TransferConfig config);
}
