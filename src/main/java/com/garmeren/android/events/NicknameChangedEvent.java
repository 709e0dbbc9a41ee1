/*
 * Carries a first and last name pair, stored exactly as passed.
 */
package com.garmeren.android.events;

public class NicknameChangedEvent {
    public String firstName;
    public String lastName;

    public NicknameChangedEvent(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
