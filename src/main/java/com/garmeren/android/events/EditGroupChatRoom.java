/*
 * Carries onChain, gk and name as public Strings, stored by the constructor in the given order.
 */
package com.garmeren.android.events;

public class EditGroupChatRoom {
    public String onChain;
    public String gk;
    public String name;

    public EditGroupChatRoom(String onChain, String gk, String name) {
        this.onChain = onChain;
        this.gk = gk;
        this.name = name;
    }
}
