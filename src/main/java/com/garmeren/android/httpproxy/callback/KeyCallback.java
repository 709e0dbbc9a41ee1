/*
 * Carries a map from long keys to events that starts empty for callers to fill and read.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.HashMap;
import java.util.Map;

public class KeyCallback extends BaseCallback {
    public KeyCallback() {}
    public Map<Long, Event> eventMap = new HashMap<Long, Event>();
}
