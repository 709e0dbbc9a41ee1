// Stand-in for the RTC SDK's AliParticipantInfo: one participant's entry in a participant notification.
package org.webrtc.alirtcInterface;

public class AliParticipantInfo {
    public String user_id;
}
