/*
 * Read-only holder of a bot room. ResultBean carries name, cover, owner, live_url, a followed flag
 * and a member list in which each entry has one account. Nothing here sets the fields, so absent
 * values stay null, or false for followed.
 */
package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * A bot room as the chain returns it.
 */
public class Bot {
    public static class ResultBean {
        private String name;
        private String cover;
        private String owner;
        private String live_url;
        private boolean followed;
        private List<MembersBean> members;

        public String getName() {
            return name;
        }

        public String getCover() {
            return cover;
        }

        public String getOwner() {
            return owner;
        }

        public String getLive_url() {
            return live_url;
        }

        public boolean isFollowed() {
            return followed;
        }

        public List<MembersBean> getMembers() {
            return members;
        }

        public static class MembersBean {
            private String account;

            public String getAccount() {
                return account;
            }
        }
    }
}
