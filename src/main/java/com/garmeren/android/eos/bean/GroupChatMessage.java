/*
 * Holder of a group invitation's name, description, cover, owner and member accounts, nested in
 * ResultBean with getters only. ChainUtil.getGroupInvites fills it with Gson from the answer's
 * result object, so keys the server omits leave null fields.
 */
package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * A group invitation as the chain returns it.
 */
public class GroupChatMessage {
    public static class ResultBean {
        private String name;
        private String description;
        private String cover;
        private String owner;
        private List<MembersBean> members;

        public String getName() {
            return name;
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
