// Stand-in for the AWS SDK's SNS GetSubscriptionAttributesResult: a subscription's attributes.
package com.amazonaws.services.sns.model;

import java.util.HashMap;
import java.util.Map;

public class GetSubscriptionAttributesResult {
    private Map<String, String> attributes = new HashMap<>();

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
