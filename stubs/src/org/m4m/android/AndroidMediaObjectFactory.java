// Stand-in for the media library's AndroidMediaObjectFactory: gives the context and GL helper a composer works with.
package org.m4m.android;

import android.content.Context;

import org.m4m.domain.IEglUtil;

public class AndroidMediaObjectFactory {
    private final Context context;
    private final IEglUtil eglUtil = new IEglUtil() {
    };

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public IEglUtil getEglUtil() {
        return eglUtil;
    }
}
