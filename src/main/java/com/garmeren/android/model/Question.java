/*
 * Plain bean of twelve private strings and one int, each reached through a getter and setter that
 * neither copies, trims nor validates its argument. Nothing here ties Q0 to Q2 to A0 to A2; each
 * is set and read on its own.
 */
package com.garmeren.android.model;

public class Question {

    private String privateKey;
    private String UserName;
    private String Phone;
    private String FirstName;
    private String AppName;
    private String Q0;
    private String Q1;
    private String Q2;
    private String A0;
    private String A1;
    private String A2;
    private String text4;

    /**
     * As a primitive int, it reads 0 until setIndex runs, whereas the string fields read null.
     */
    private int index;

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getUserName() {
        return UserName;
    }

    /**
     * The parameter has the same name as the field, so the this. prefix is what reaches the field;
     * dropping it would make the assignment a no-op.
     */
    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String FirstName) {
        this.FirstName = FirstName;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String AppName) {
        this.AppName = AppName;
    }

    public String getQ0() {
        return Q0;
    }

    public void setQ0(String Q0) {
        this.Q0 = Q0;
    }

    public String getQ1() {
        return Q1;
    }

    public void setQ1(String Q1) {
        this.Q1 = Q1;
    }

    public String getQ2() {
        return Q2;
    }

    public void setQ2(String Q2) {
        this.Q2 = Q2;
    }

    public String getA0() {
        return A0;
    }

    public void setA0(String A0) {
        this.A0 = A0;
    }

    public String getA1() {
        return A1;
    }

    public void setA1(String A1) {
        this.A1 = A1;
    }

    public String getA2() {
        return A2;
    }

    public void setA2(String A2) {
        this.A2 = A2;
    }

    public String getText4() {
        return text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
