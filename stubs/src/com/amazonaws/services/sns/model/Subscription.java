// Stand-in for the AWS SDK's SNS Subscription: a topic subscription's ARN and endpoint.
package com.amazonaws.services.sns.model;

public class Subscription {
    private String subscriptionArn;
    private String endpoint;

    public String getSubscriptionArn() {
        return subscriptionArn;
    }

    public void setSubscriptionArn(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
