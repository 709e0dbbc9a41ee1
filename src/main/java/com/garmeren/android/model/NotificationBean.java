/*
 * Gson-mapped bean holding one string per push channel key. Each private field is read and written
 * through its own getter and setter.
 */
package com.garmeren.android.model;

import com.google.gson.annotations.SerializedName;

public class NotificationBean {

    private String APNS_VOIP;
    private String APNS_VOIP_SANDBOX;
    private String APNS_SANDBOX;
    @SerializedName("default")
    private String defaultX;
    private String APNS;
    private String BAIDU;

    public String getAPNS_VOIP() {
        return APNS_VOIP;
    }

    public void setAPNS_VOIP(String APNS_VOIP) {
        this.APNS_VOIP = APNS_VOIP;
    }

    public String getAPNS_VOIP_SANDBOX() {
        return APNS_VOIP_SANDBOX;
    }

    public void setAPNS_VOIP_SANDBOX(String APNS_VOIP_SANDBOX) {
        this.APNS_VOIP_SANDBOX = APNS_VOIP_SANDBOX;
    }

    public String getAPNS_SANDBOX() {
        return APNS_SANDBOX;
    }

    public void setAPNS_SANDBOX(String APNS_SANDBOX) {
        this.APNS_SANDBOX = APNS_SANDBOX;
    }

    public String getDefaultX() {
        return defaultX;
    }

    public void setDefaultX(String defaultX) {
        this.defaultX = defaultX;
    }

    public String getAPNS() {
        return APNS;
    }

    public void setAPNS(String APNS) {
        this.APNS = APNS;
    }

    public String getBAIDU() {
        return BAIDU;
    }

    public void setBAIDU(String BAIDU) {
        this.BAIDU = BAIDU;
    }
}
