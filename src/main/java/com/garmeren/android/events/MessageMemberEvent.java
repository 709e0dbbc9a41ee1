/*
 * Pairs an ids string with a names string. Both are stored as given, with no splitting or matching
 * between them.
 */
package com.garmeren.android.events;

public class MessageMemberEvent {
    public String ids;
    public String names;

    public MessageMemberEvent(String ids, String names) {
        this.ids = ids;
        this.names = names;
    }
}
