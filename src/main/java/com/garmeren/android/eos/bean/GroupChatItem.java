/*
 * Holder of one group chat. The outer class only nests ResultBean, whose private fields have
 * getters only, apart from secret, which has a setter and no getter. The lists (ban_list,
 * streamer_list, members) are null when the JSON lacks them, and numbers and flags read 0 or
 * false. MembersBean pairs an account with that member's alias.
 */
package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * A group chat as the chain returns it.
 */
public class GroupChatItem {
    public static class ResultBean {
        private String id;
        private String name;
        private String alias;
        private String description;
        private String cover;
        private String owner;
        /**
         * type and style are ints with no range check.
         */
        private int type;
        private int style;
        /**
         * silent and secret default to false.
         */
        private boolean silent;
        private boolean secret;
        private String live_url;
        private String live_meeting;
        /**
         * ctime and mtime are raw longs; no unit is applied here.
         */
        private long ctime;
        private long mtime;
        /**
         * Account strings; null when absent, so check before iterating.
         */
        private List<String> ban_list;
        private List<String> streamer_list;
        private List<MembersBean> members;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public String getDescription() {
            return description;
        }

        public String getCover() {
            return cover;
        }

        public String getOwner() {
            return owner;
        }

        public int getType() {
            return type;
        }

        public int getStyle() {
            return style;
        }

        public boolean isSilent() {
            return silent;
        }

        /**
         * The only setter: it changes this bean alone, and nothing here reads secret back.
         */
        public void setSecret(boolean secret) {
            this.secret = secret;
        }

        public String getLive_url() {
            return live_url;
        }

        public String getLive_meeting() {
            return live_meeting;
        }

        public long getCtime() {
            return ctime;
        }

        public long getMtime() {
            return mtime;
        }

        public List<String> getBan_list() {
            return ban_list;
        }

        public List<String> getStreamer_list() {
            return streamer_list;
        }

        public List<MembersBean> getMembers() {
            return members;
        }

        /**
         * Both fields are null when absent.
         */
        public static class MembersBean {
            private String account;
            private String alias;

            public String getAccount() {
                return account;
            }

            public String getAlias() {
                return alias;
            }
        }
    }
}
