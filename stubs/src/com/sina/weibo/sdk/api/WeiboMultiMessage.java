// Stand-in for the Weibo SDK's WeiboMultiMessage: the content of a share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
