// Stand-in for the AWS SDK's SNS ListSubscriptionsByTopicResult: one page of subscriptions and the next page's token.
package com.amazonaws.services.sns.model;

import java.util.ArrayList;
import java.util.List;

public class ListSubscriptionsByTopicResult {
    private List<Subscription> subscriptions = new ArrayList<>();
    private String nextToken;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
