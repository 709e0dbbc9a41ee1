// Stand-in for the AWS SDK's SNS SetSubscriptionAttributesRequest: one attribute to set on a subscription.
package com.amazonaws.services.sns.model;

public class SetSubscriptionAttributesRequest {
    private final String subscriptionArn;
    private final String attributeName;
    private final String attributeValue;

    public SetSubscriptionAttributesRequest(String subscriptionArn, String attributeName, String attributeValue) {
        this.subscriptionArn = subscriptionArn;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }
}
