/*
 * Describes the iOS push payload as plain objects for gson to write: a caller fills an ApsBean
 * through its setters, hands it to setAps, and serializes the outer Apns so the bean lands under
 * the single key aps. Nothing here reads the values back. gson reaches the private fields directly
 * by reflection, so their names and annotations fix the json shape.
 */
package com.garmeren.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The push payload sent to iOS devices, serialized with gson: {"aps": {...}}.
 */
public class Apns {
    /**
     * If this is left null, gson by default omits the field, and the payload serializes as an
     * empty object.
     */
    private ApsBean aps;

    public void setAps(ApsBean aps) {
        this.aps = aps;
    }

    /**
     * Each field's Java name is its json key unless it is annotated, and each setter only stores
     * its value.
     */
    public static class ApsBean {
        private String alert;
        private String badge;
        private String sound;
        private String category;
        /**
         * The hyphenated json keys are not legal Java names, so SerializedName maps them. Being
         * int, both are always written, as 0 when never set.
         */
        @SerializedName("mutable-content")
        private int mutablecontent;
        @SerializedName("content-available")
        private int contentAvailable;
        /**
         * gson always writes primitive fields. An unset notificationType, EOSChatType, callType or
         * callStatus goes out as 0 and an unset call as false, while an unset String field is left
         * out.
         */
        private int notificationType;
        private int EOSChatType;
        private String from;
        private String name;
        private String id;
        private String gk;
        private String mate;
        private boolean call;
        private int callType;
        private int callStatus;
        private String hostId;
        private String roomName;
        private String groupMembers;
        /**
         * Underscored names such as create_time, account_id and image_url go out exactly as
         * spelled.
         */
        private String create_time;
        private String account_id;
        private String image_url;
        private String video_url;
        private String audio_url;

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setMutablecontent(int mutablecontent) {
            this.mutablecontent = mutablecontent;
        }

        public void setContentAvailable(int contentAvailable) {
            this.contentAvailable = contentAvailable;
        }

        public void setNotificationType(int notificationType) {
            this.notificationType = notificationType;
        }

        public void setEOSChatType(int EOSChatType) {
            this.EOSChatType = EOSChatType;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setGk(String gk) {
            this.gk = gk;
        }

        public void setMate(String mate) {
            this.mate = mate;
        }

        public void setCall(boolean call) {
            this.call = call;
        }

        public void setCallType(int callType) {
            this.callType = callType;
        }

        public void setCallStatus(int callStatus) {
            this.callStatus = callStatus;
        }

        public void setHostId(String hostId) {
            this.hostId = hostId;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public void setGroupMembers(String groupMembers) {
            this.groupMembers = groupMembers;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setAccount_id(String account_id) {
            this.account_id = account_id;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public void setVideo_url(String video_url) {
            this.video_url = video_url;
        }

        public void setAudio_url(String audio_url) {
            this.audio_url = audio_url;
        }
    }
}
