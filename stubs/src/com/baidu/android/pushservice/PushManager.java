// Stand-in for the Baidu push SDK's PushManager: tags the device; no push channel is reachable, so tags are kept on the device only.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PushManager {
    private static final Set<String> TAGS = new LinkedHashSet<>();

    private PushManager() {
    }

    /**
     * Never reports back through onSetTags, which the Baidu SDK calls with each tag request's
     * result.
     */
    public static synchronized void setTags(Context context, List<String> tags) {
        TAGS.addAll(tags);
    }

    public static synchronized void delTags(Context context, List<String> tags) {
        TAGS.removeAll(tags);
    }

    public static synchronized List<String> getTags() {
        return new ArrayList<>(TAGS);
    }
}
