/*
 * Carries an id, a fromFlag code and an optional psw, which is set only by the three-argument
 * constructor and stays null otherwise.
 */
package com.garmeren.module.zodiac;

public class NFCTextEvent {
    public String id;
    public String psw;
    public int fromFlag;
    public NFCTextEvent(int fromFlag,String id) {
        this.id = id;
        this.fromFlag = fromFlag;
    }
    public NFCTextEvent(int fromFlag,String id, String psw) {
        this.id = id;
        this.psw = psw;
        this.fromFlag = fromFlag;
    }
}
