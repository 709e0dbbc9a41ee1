// Stand-in for the RTC SDK's AliSubscriberInfo: one participant's entry in a participant notification.
package org.webrtc.alirtcInterface;

public class AliSubscriberInfo {
    public String user_id;
}
