// Stand-in for the Weibo SDK's IWeiboHandler: receives the result of a share.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
