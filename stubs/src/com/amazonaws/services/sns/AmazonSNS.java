// Stand-in for the AWS SDK's AmazonSNS: the notification service calls the app makes.
package com.amazonaws.services.sns;

import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;

public interface AmazonSNS {
    void setRegion(Region region);

    ListSubscriptionsByTopicResult listSubscriptionsByTopic(ListSubscriptionsByTopicRequest request);

    GetSubscriptionAttributesResult getSubscriptionAttributes(String subscriptionArn);

    void setSubscriptionAttributes(SetSubscriptionAttributesRequest request);

    void unsubscribe(String subscriptionArn);

    CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request);
}
