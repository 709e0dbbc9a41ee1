/*
 * Holds registration details as public, mutable strings filled by a single constructor.
 */
package com.garmeren.android.events;

public class RegisterEvent {
    public String email;
    public String password;
    public String firstname;
    public String lastname;
    public String channel;
    public String app;
    public String fbid;
    public String hosturl;
    public String pin;
    public String cc;
    public String nickname;
    public String sex;
    /**
     * email2 is kept separately from email. It is the one field here that LoginEvent does not
     * have.
     */
    public String email2;

    /**
     * All thirteen parameters are Strings, so swapped arguments compile silently. Callers must
     * follow the parameter order exactly.
     */
    public RegisterEvent(String email, String password, String firstname, String lastname, String channel, String app, String fbid, String hosturl, String pin, String cc, String nickname, String sex, String email2){
        this.email = email;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.channel = channel;
        this.app = app;
        this.fbid = fbid;
        this.hosturl = hosturl;
        this.pin = pin;
        this.cc = cc;
        this.nickname = nickname;
        this.sex = sex;
        this.email2 = email2;
    }
}
