/*
 * No field has a setter or is assigned in this class, so only a JSON mapper that writes fields
 * directly can fill them, and each field name must stay equal to the server's key. Data is a
 * static nested class, so it can be built without an outer instance.
 */
package com.garmeren.module.ali.webrtc.bean;

import java.util.List;

/**
 * Join token for an RTC channel as the server returns it in JSON.
 */
public class AliWebRtcToken {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String appid;
        private String userid;
        private String nonce;
        private long timestamp;
        private String token;
        private List<String> gslb;

        public String getAppid() {
            return appid;
        }

        public String getUserid() {
            return userid;
        }

        public String getNonce() {
            return nonce;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getToken() {
            return token;
        }

        public List<String> getGslb() {
            return gslb;
        }
    }
}
