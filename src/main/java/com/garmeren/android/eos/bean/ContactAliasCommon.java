/*
 * Wraps a result list of id and alias pairs. With getters only, the list and its strings stay null
 * unless parsing fills them.
 */
package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The aliases a user gave his contacts: account id and alias.
 */
public class ContactAliasCommon {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String alias;

        public String getId() {
            return id;
        }

        public String getAlias() {
            return alias;
        }
    }
}
