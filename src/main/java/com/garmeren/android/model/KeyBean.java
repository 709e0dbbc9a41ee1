/*
 * Plain bean of six private strings, exposed only through paired getters and setters with no
 * validation, conversion or derived values. Every field stays null until its setter runs.
 */
package com.garmeren.android.model;

public class KeyBean {

    private String keyString2;
    private String Info;
    private String PinDigit;
    private String AccountName;
    private String AccountFirstName;
    private String AppName;

    public String getKeyString2() {
        return keyString2;
    }

    public void setKeyString2(String keyString2) {
        this.keyString2 = keyString2;
    }

    public String getInfo() {
        return Info;
    }

    /**
     * Each parameter has the same name as its capitalized field, so the this. prefix is what makes
     * the assignment reach the field.
     */
    public void setInfo(String Info) {
        this.Info = Info;
    }

    public String getPinDigit() {
        return PinDigit;
    }

    public void setPinDigit(String PinDigit) {
        this.PinDigit = PinDigit;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountName(String AccountName) {
        this.AccountName = AccountName;
    }

    public String getAccountFirstName() {
        return AccountFirstName;
    }

    public void setAccountFirstName(String AccountFirstName) {
        this.AccountFirstName = AccountFirstName;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String AppName) {
        this.AppName = AppName;
    }
}
