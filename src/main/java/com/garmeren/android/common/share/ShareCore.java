package com.garmeren.android.common.share;

import android.app.Activity;

public interface ShareCore {

    /**
     * This method use to share by {@param entry}
     */
    void sendShare(Activity context, ShareEntry entry);

    /**
     * Posts the share without user interaction, unlike sendShare; same entry shape applies.
     */
    void sendSilent(Activity context, ShareEntry entry);
}
