// Stand-in for the AWS SDK's AmazonSNSClient: holds credentials and region; the SNS service client is not built in, so every call fails with AmazonClientException, as an unreachable service would.
package com.amazonaws.services.sns;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;

public class AmazonSNSClient implements AmazonSNS {
    /**
     * Stored but never read: this stub signs no request with these credentials and sends none to
     * the region, unlike the AWS SDK client, which does both.
     */
    private final AWSCredentials credentials;
    private Region region;

    public AmazonSNSClient(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    private AmazonClientException unavailable(String action) {
        return new AmazonClientException("Unable to execute SNS " + action + ": no SNS client in this build");
    }

    @Override
    public ListSubscriptionsByTopicResult listSubscriptionsByTopic(ListSubscriptionsByTopicRequest request) {
        throw unavailable("ListSubscriptionsByTopic");
    }

    @Override
    public GetSubscriptionAttributesResult getSubscriptionAttributes(String subscriptionArn) {
        throw unavailable("GetSubscriptionAttributes");
    }

    @Override
    public void setSubscriptionAttributes(SetSubscriptionAttributesRequest request) {
        throw unavailable("SetSubscriptionAttributes");
    }

    @Override
    public void unsubscribe(String subscriptionArn) {
        throw unavailable("Unsubscribe");
    }

    @Override
    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        throw unavailable("CreatePlatformEndpoint");
    }
}
