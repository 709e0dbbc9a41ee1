// Stand-in for EasyCache's EasyCacheManager: holds the context and the CacheProxy that makes cache interfaces.
package com.stormagain.easycache;

import android.content.Context;

public final class EasyCacheManager {
    private static final EasyCacheManager INSTANCE = new EasyCacheManager();
    private Context mContext;
    private final CacheProxy mCacheProxy = new CacheProxy(this);

    private EasyCacheManager() {
    }

    public static EasyCacheManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return mContext;
    }

    public CacheProxy getCacheProxy() {
        return mCacheProxy;
    }
}
