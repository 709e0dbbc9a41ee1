/*
 * Carries six events, one per home section, as public fields; callback() is a no-op override, yet
 * the class stays abstract.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

public abstract class HomeCallback extends BaseCallback {
    public Event discoverEvent;
    public Event homeEvent;
    public Event postEvent;
    public Event activityEvent;
    public Event actionEvent;
    public Event moreEvent;

    public HomeCallback() {
    }

    @Override
    public void callback() {
    }
}
