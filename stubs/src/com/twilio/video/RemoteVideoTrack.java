// Stand-in for the video SDK's RemoteVideoTrack: a remote participant's video track and the views it is shown in.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoTrack {
    private final String sid;
    private final String name;
    private boolean enabled = true;
    private final List<VideoView> renderers = new ArrayList<>();

    public RemoteVideoTrack(String sid, String name) {
        this.sid = sid;
        this.name = name;
    }

    public String getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addRenderer(VideoView view) {
        // Only records the view; no video frames ever reach it, unlike the SDK, which renders the
        // track into it.
        if (!renderers.contains(view)) {
            renderers.add(view);
        }
    }

    public void removeRenderer(VideoView view) {
        renderers.remove(view);
    }

    public List<VideoView> getRenderers() {
        return renderers;
    }
}
