/*
 * Carries one user name, set by the constructor and read as a public field.
 */
package com.garmeren.android.events;

public class AiteUserInChatRoomEvent {
    public String userName;

    public AiteUserInChatRoomEvent(String userName) {
        this.userName = userName;
    }
}
