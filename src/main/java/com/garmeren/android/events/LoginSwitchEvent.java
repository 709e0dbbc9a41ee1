/*
 * Carries an int selector plus optional strings, with no behaviour of its own.
 */
package com.garmeren.android.events;

public class LoginSwitchEvent {
    public int which;
    public String text;
    /**
     * No constructor sets firstName, lastName or iconUrl, so they stay null until they are
     * assigned directly.
     */
    public String firstName;
    public String lastName;
    public String iconUrl;


    public LoginSwitchEvent(int which){
        this.which = which;
    }

    public LoginSwitchEvent(int which, String text){
        this.which = which;
        this.text = text;
    }

}
