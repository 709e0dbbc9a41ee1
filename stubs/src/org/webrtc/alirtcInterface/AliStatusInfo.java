// Stand-in for the RTC SDK's AliStatusInfo: one participant's entry in a participant notification.
package org.webrtc.alirtcInterface;

public class AliStatusInfo {
    public String user_id;
}
