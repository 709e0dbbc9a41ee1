/*
 * Carries login or sign-up details as public, mutable string fields that callers read directly.
 * Each of the three constructors fills a different subset of these fields, and any field a
 * constructor skips stays null. Code that reads this object must know which constructor built it
 * before trusting a field.
 */
package com.garmeren.android.events;

public class LoginEvent {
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
    public String extra;

    /**
     * Sets only email, firstname, fbid, hosturl and extra. password, lastname and the remaining
     * fields stay null.
     */
    public LoginEvent(String email, String firstname, String fbid, String hosturl, String extra) {
        this.email = email;
        this.firstname = firstname;
        this.fbid = fbid;
        this.hosturl = hosturl;
        this.extra = extra;
    }

    /**
     * Sets every field except extra, which stays null. All twelve parameters are Strings, so
     * arguments passed in the wrong order still compile.
     */
    public LoginEvent(String email, String password, String firstname, String lastname, String channel, String app, String fbid, String hosturl, String pin, String cc, String nickname, String sex){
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
    }

    /**
     * Sets email, password, firstname, lastname, fbid and extra. channel, app, hosturl, pin, cc,
     * nickname and sex stay null.
     */
    public LoginEvent(String email, String password, String firstname, String lastname, String fbid, String extra){
        this.email = email;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.fbid = fbid;
        this.extra = extra;
    }

}
