/*
 * Wraps Amazon SNS for push-notification subscriptions on one topic, mixing direct SDK calls with
 * requests sent through EventProxy. Subscribing and pushing go through EventProxy as tag and topic
 * strings built from the prefixes publisher, receiver and group plus an id. Finding, trimming or
 * removing a subscription and registering a platform endpoint call the SDK client directly. That
 * client is built lazily by create(), which must run before any method that touches snsClient.
 * Account pairs an endpoint and tag with its own SNS instance so one account can subscribe to, or
 * push toward, another.
 */
package com.garmeren.module.sns;

import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.Subscription;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.NotificationBean;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.module.baidu.BaiduPushMessageReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SNS: Simple Notification Service
 */
public class SNS {
    /**
     * Null until create() runs; getSubscribeArn, unsubscribe, unsubscribeTopic and
     * createPlatformEndpoint dereference it directly.
     */
    private AmazonSNS snsClient;
    private Gson gson = new Gson();
    /**
     * Prefix for publisher entries in the subscribe tag and the push topic, and the JSON key read
     * from a subscription's FilterPolicy in unsubscribe.
     */
    private String keyword = "publisher";
    /**
     * Prefix for the account's own entry in the subscribe tag and for one-to-one chat room topics.
     */
    private String receiver = "receiver";
    /**
     * Prefix for group entries in the subscribe tag and for group chat room topics.
     */
    private String groupReceiver = "group";
    /**
     * Topic ARN passed to ListSubscriptionsByTopic; push and pushToChatRoom build their own local
     * topic strings instead of reading this field.
     */
    private String topic;

    public SNS(String topic) {
        this.topic = topic;
    }

    /**
     * Pages through the topic's subscriptions and returns the ARN of the first one whose endpoint
     * equals endPoint, or null after the last page. Each page's NextToken is fed into the next
     * request until the service returns none.
     */
    private String getSubscribeArn(String endPoint) {
        String nextToken = null;
        do {
            ListSubscriptionsByTopicRequest req = new ListSubscriptionsByTopicRequest(topic);
            if (nextToken != null) {
                req.setNextToken(nextToken);
            }
            ListSubscriptionsByTopicResult result = snsClient.listSubscriptionsByTopic(req);
            nextToken = result.getNextToken();
            for (Subscription subscription : result.getSubscriptions()) {
                // The comparison is exact and case-sensitive; because endPoint is the argument to
                // equals, a null endPoint simply matches nothing.
                if (subscription.getEndpoint().equals(endPoint)) {
                    return subscription.getSubscriptionArn();
                }
            }
        }
        while (nextToken != null) ;
        return null;
    }

    public void subscribe(String endPoint, String nick, String myAccountName, List<String> groups, String owner) {
        sendSubscribe(endPoint, nick, myAccountName, groups, owner);
    }

    /**
     * Builds one comma-separated tag and hands it, with the owner and endpoint, to
     * EventProxy.snsApi; no SDK call is made here. For myAccountName alice, nick "a,b" and groups
     * [g1], the tag is receiver-alice,publisher-a,publisher-b,group-g1.
     */
    private void sendSubscribe(String endPoint, String nick, String myAccountName, List<String> groups, String owner) {
        JsonArray array = new JsonArray();
        // The tag starts with the account's own receiver entry, so it is never empty and every
        // later entry is appended after a comma.
        String tag = receiver + "-" + myAccountName;
        if (!TextUtils.isEmpty(nick)) {
            // nick may hold several names separated by commas; the pieces are used as split,
            // without trimming, so "a, b" yields publisher- b with a space.
            if (nick.contains(",")) {
                String[] strings = nick.split(",");
                for (String str : strings) {
                    if (TextUtils.isEmpty(tag)) {
                        tag = keyword + "-" + str;
                    }
                    else {
                        tag += "," + keyword + "-" + str;
                    }
                }
            }
            else {
                if (TextUtils.isEmpty(tag)) {
                    tag = keyword + "-" + nick;
                }
                else {
                    tag += "," + keyword + "-" + nick;
                }
            }
        }

        // A null or empty group list adds nothing.
        if (groups != null && groups.size() > 0) {
            for (String group : groups) {
                if (TextUtils.isEmpty(tag)) {
                    tag = groupReceiver + "-" + group;
                }
                else {
                    tag += "," + groupReceiver + "-" + group;
                }
            }
        }

        EventProxy.getInstance().snsApi(owner, endPoint, tag, new CommandCallback() {
            @Override
            public void callback() {
                int ret = this.ret;
            }
        });
    }

    /**
     * Removes nick from the publisher array in the subscription's FilterPolicy, and deletes the
     * whole subscription once that array is empty. For the policy {"publisher":["a","b"]} and nick
     * a, the policy is rewritten as {"publisher":["b"]}; removing b afterwards calls unsubscribe
     * on the ARN.
     */
    public void unsubscribe(String endPoint, String nick, String owner) {
        String arn = getSubscribeArn(endPoint);
        // An endpoint with no subscription on the topic is left alone.
        if (arn == null) {
            return;
        }

        Map<String, String> attrs = snsClient.getSubscriptionAttributes(arn).getAttributes();
        String policy = attrs.get("FilterPolicy");
        // A subscription without a FilterPolicy is neither changed nor removed.
        if (!TextUtils.isEmpty(policy)) {
            JsonObject jsonObject = gson.fromJson(policy, JsonObject.class);
            JsonArray subs = jsonObject.get(keyword).getAsJsonArray();
            for (int i = 0; i < subs.size(); i++) {
                if (subs.get(i).getAsString().equals(nick)) {
                    subs.remove(i);
                }
            }
            if (subs.size() == 0) {
                snsClient.unsubscribe(arn);
            }
            else {
                SetSubscriptionAttributesRequest subscriptionAttributesRequest = new SetSubscriptionAttributesRequest(arn, "FilterPolicy", jsonObject.toString());
                snsClient.setSubscriptionAttributes(subscriptionAttributesRequest);
            }
        }
    }

    /**
     * Drops the endpoint's whole subscription whatever its filter policy holds; nick is not
     * consulted.
     */
    private void unsubscribeTopic(String endPoint, String nick) {
        String arn = getSubscribeArn(endPoint);
        if (arn == null) {
            return;
        }
        snsClient.unsubscribe(arn);
    }

    /**
     * Builds the client once, from the access and secret keys in TransferConfig and the US West 2
     * region, then returns the same instance on later calls.
     */
    public AmazonSNS create() throws IOException {
        if (snsClient == null) {
            final BasicAWSCredentials credentials = new BasicAWSCredentials(TransferConfig.get().getAccessKey(false), TransferConfig.get().getSecretKey(false));
            snsClient = new AmazonSNSClient(credentials);
            snsClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        }
        return snsClient;
    }

    /**
     * Registers a device token under the platform application arnKey and returns the SDK result.
     * Baidu tokens arrive as channel|user: for "c1|u2" the token and ChannelId are c1 and UserId
     * is u2. Any other platform sends fcmTokenKey unchanged, with no attributes.
     */
    public CreatePlatformEndpointResult createPlatformEndpoint(BaiduPushMessageReceiver.Platform platform, String customData, String fcmTokenKey, String arnKey) {
        CreatePlatformEndpointRequest req = new CreatePlatformEndpointRequest();
        req.setCustomUserData(customData);
        String registrationToken = fcmTokenKey;
        if (platform == BaiduPushMessageReceiver.Platform.BAIDU) {
            // The pipe is escaped because split takes a regex; a value without a pipe leaves s
            // with one element, and reading s[1] then throws.
            String[] s = fcmTokenKey.split("\\|");
            registrationToken = s[0];
            String userId = s[1];
            Map<String, String> attr = new HashMap<>();
            attr.put("UserId", userId);
            attr.put("ChannelId", registrationToken);
            req.setAttributes(attr);
        }
        req.setToken(registrationToken);
        req.setPlatformApplicationArn(arnKey);
        return snsClient.createPlatformEndpoint(req);
    }

    /**
     * Pairs an account's tag, endpoint, account name and groups with a fresh SNS for the given
     * topic; that SNS has no client until getSNS().create() is called.
     */
    public static class Account {
        private String tag;
        private String endPoint;
        private String myAccountName;
        private SNS sns;
        private List<String> groups;

        public Account(String tag, String endPoint, String topic, String myAccountName, List<String> groups) {
            this.tag = tag;
            this.endPoint = endPoint;
            this.myAccountName = myAccountName;
            sns = new SNS(topic);
            this.groups = groups;
        }

        /**
         * Subscribes this account's endpoint, using the other account's tag as the publisher name
         * and its account name and groups for the receiver and group entries.
         */
        public void subscribe(Account to, String owner) {
            sns.subscribe(endPoint, to.tag, to.myAccountName, to.groups, owner);
        }


        public void unsubscribe(Account from, String owner) {
            sns.unsubscribe(endPoint, from.tag, owner);
        }

        public void push(String json, String apns, String main) {
            sns.push(json, apns, tag, main);
        }
        
        /**
         * Arguments are passed in order, so main fills pushToChatRoom's refId and names the room
         * in the topic, while this account's tag fills that method's main parameter.
         */
        public void pushToChatRoom(String json, String apns, String main, boolean isGroup) {
            sns.pushToChatRoom(json, apns, main, tag, isGroup);
        }


        public SNS getSNS() {
            return sns;
        }

        public void unsubscribeTopic(Account to) {
            sns.unsubscribeTopic(endPoint, to.tag);
        }
    }

    /**
     * Packs one payload for several platforms: title goes into both APNS keys, the EosHotNewsBean
     * description becomes the default text and the raw json is the Baidu body. The payload is sent
     * through EventProxy.snsPushApi to topic publisher-<to>.
     */
    public void push(String json, String title, String to, String main) {
        Gson gson = new Gson();
        EosHotNewsBean bean = gson.fromJson(json, EosHotNewsBean.class);
        NotificationBean notificationBean = new NotificationBean();
        notificationBean.setAPNS(title);
        notificationBean.setAPNS_SANDBOX(title);
        notificationBean.setDefaultX(bean.getDescription());
        notificationBean.setBAIDU(json);
        String message = gson.toJson(notificationBean);
        String topic = keyword + "-" + to;
        EventProxy.getInstance().snsPushApi("push", AppConfiguration.get().endpoint, topic, message, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }

    /**
     * Builds the same payload as push, except the default text falls back from description to
     * video URL to image URL to the literal default. The topic is group-<refId> when isGroup is
     * true and receiver-<refId> otherwise; for refId 12 and isGroup false it is receiver-12.
     */
    private void pushToChatRoom(String json, String title, String refId, String main, boolean isGroup) {
        Gson gson = new Gson();
        EosHotNewsBean bean = gson.fromJson(json, EosHotNewsBean.class);
        NotificationBean notificationBean = new NotificationBean();
        notificationBean.setAPNS(title);
        notificationBean.setAPNS_SANDBOX(title);
        if (!TextUtils.isEmpty(bean.getDescription())) {
            notificationBean.setDefaultX(bean.getDescription());
        }
        else if (!TextUtils.isEmpty(bean.getVideo_url())) {
            notificationBean.setDefaultX(bean.getVideo_url());
        }
        else if (!TextUtils.isEmpty(bean.getImage_url())) {
            notificationBean.setDefaultX(bean.getImage_url());
        }
        else {
            notificationBean.setDefaultX("default");
        }
        notificationBean.setBAIDU(json);
        String message = gson.toJson(notificationBean);
        String topic = isGroup ? groupReceiver + "-" + refId : receiver + "-" + refId;
        EventProxy.getInstance().snsPushApi("push", AppConfiguration.get().endpoint, topic, message, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }

}
