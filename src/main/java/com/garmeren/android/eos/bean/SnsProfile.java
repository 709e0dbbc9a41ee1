/*
 * Three-level holder: result, then a subscriptions list, then one keyword per entry. With getters
 * only, each level is null unless parsing fills it, so check each level before reading the next.
 */
package com.garmeren.android.eos.bean;

import java.util.List;

public class SnsProfile {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<SubscriptionsBean> subscriptions;

        public List<SubscriptionsBean> getSubscriptions() {
            return subscriptions;
        }

        public static class SubscriptionsBean {
            private String keyword;

            public String getKeyword() {
                return keyword;
            }
        }
    }
}
