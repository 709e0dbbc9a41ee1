// Stand-in for the AWS SDK's SNS ListSubscriptionsByTopicRequest: a topic ARN and page token.
package com.amazonaws.services.sns.model;

public class ListSubscriptionsByTopicRequest {
    private String topicArn;
    private String nextToken;

    public ListSubscriptionsByTopicRequest(String topicArn) {
        this.topicArn = topicArn;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
