// Stand-in for the video SDK's RemoteParticipant: another member of a video room, known by identity and sid.
package com.twilio.video;

public class RemoteParticipant {
    private final String identity;
    private final String sid;

    public RemoteParticipant(String identity, String sid) {
        this.identity = identity;
        this.sid = sid;
    }

    public String getIdentity() {
        return identity;
    }

    public String getSid() {
        return sid;
    }
}
