/*
 * Mutable holder that pairs one remote participant with one remote video track; each field is set
 * and read on its own through its accessor pair, with no validation.
 */
package com.garmeren.android.twilio;

import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;

/**
 * Holds RemoteParticipant and RemoteVideoTrack objects for rendering.
 */
public class RoomUserDataSource {

    /**
     * Both fields stay null until their setters are called.
     */
    private RemoteParticipant remoteParticipant;
    private RemoteVideoTrack remoteVideoTrack;

    public RemoteParticipant getRemoteParticipant() {
        return remoteParticipant;
    }

    public void setRemoteParticipant(RemoteParticipant remoteParticipant) {
        this.remoteParticipant = remoteParticipant;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    public void setRemoteVideoTrack(RemoteVideoTrack remoteVideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack;
    }
}
