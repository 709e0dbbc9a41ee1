/*
 * Receives broadcasts but does nothing with them, since onReceive has an empty body.
 */
package com.garmeren.module.zodiac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlermReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
