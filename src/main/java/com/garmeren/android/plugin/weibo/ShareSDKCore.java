/*
 * Shares an entry to Weibo in two ways. sendShare hands a webpage message, with an optional
 * thumbnail, to the Weibo client through the share API, while sendSilent posts the title and URL,
 * with an optional picture, straight to the statuses upload endpoint using a saved access token.
 * Both paths first create and register the share API with the app key from manifest metadata, and
 * keep the calling activity in mActivity for later toasts and requests. Thumbnails are loaded with
 * Picasso, cropped to 100x100 and compressed. The bitmap field carries the thumbnail from send's
 * loader thread to submit.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

public class ShareSDKCore implements ShareCore {
    private static final String TAG = "WeiboShareCore";
    /**
     * Set by each entry point and used by the later callbacks, so a share runs against the
     * activity of the most recent call.
     */
    private Activity mActivity;
    private IWeiboShareAPI mWeiboShareAPI = null;
    /**
     * The thumbnail of the current client share. It is loaded again on each share from the image
     * the entry names.
     */
    private Bitmap bitmap;
    /**
     * Picasso holds its targets weakly, so the anonymous Target is kept in this field to stay
     * reachable until onBitmapLoaded runs.
     */
    private Target mTarget;

    @Override
    public void sendShare(Activity from, ShareEntry option) {
        mActivity = from;
        final String APP_KEY = SystemUtil.getApplicationMetaData(from, "WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(from, APP_KEY);
        mWeiboShareAPI.registerApp();
        send(option);
    }

    @Override
    public void sendSilent(Activity from, final ShareEntry shareEntry) {
        mActivity = from;
        final String APP_KEY = SystemUtil.getApplicationMetaData(mActivity, "WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(from, APP_KEY);
        mWeiboShareAPI.registerApp();

        // Silent sharing depends on a token saved earlier, for example by submit's onComplete;
        // without one the user is told to bind Weibo first and nothing is posted.
        final Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
        if (accessToken != null) {
            CLog.i(TAG, "access token loaded");
            // A remote image wins over localImage when both are set; with neither, the post is
            // created at once with no picture.
            if (!TextUtils.isEmpty(shareEntry.image)) {
                Picasso.with(mActivity).load(shareEntry.image).centerCrop().resize(100, 100).into(mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The 100x100 crop is compressed with 1024 * 32, that is 32768, as
                        // ImageUtil's limit before it is attached as the post's picture.
                        Bitmap weiboBitmap = ImageUtil.compressBitmap(bitmap, 1024 * 32);
                        create(APP_KEY, accessToken, shareEntry.title, shareEntry.url, weiboBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else if (!TextUtils.isEmpty(shareEntry.localImage)) {
                File image = new File(shareEntry.localImage);
                Picasso.with(mActivity).load(image).centerCrop().resize(100, 100).into(mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap weiboBitmap = ImageUtil.compressBitmap(bitmap, 1024 * 32);
                        create(APP_KEY, accessToken, shareEntry.title, shareEntry.url, weiboBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else {
                create(APP_KEY, accessToken, shareEntry.title, shareEntry.url, null);
            }

        } else {
            // Posted to the UI thread because a Toast must be shown from a thread with a Looper,
            // and sendSilent may be called from a worker thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Bind weibo first", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    private void create(String appKey, Oauth2AccessToken accessToken, String title, String url, Bitmap bitmap) {
        // The upload parameters carry "pic" only when a bitmap was loaded. The status joins title
        // and url with a newline, so title "Hi" and url "u" become "Hi", a line break, then "u".
        WeiboParameters params = new WeiboParameters(appKey);
        if (bitmap != null) {
            params.put("pic", bitmap);
        }
        params.put("access_token", accessToken.getToken());
        String context = title + "\n" + url;
        params.put("status", context);
        AsyncWeiboRunner weiboRequest = new AsyncWeiboRunner(mActivity);
        // AsyncWeiboRunner performs the POST without blocking the caller, and the listener toasts
        // the outcome to the user.
        weiboRequest.requestAsync("https://api.weibo.com/2/statuses/upload.json", params, "POST", new RequestListener() {
            @Override
            public void onComplete(String s) {
                Toast.makeText(mActivity, "Shared to Weibo", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Share Exception", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void send(final ShareEntry option) {
        // Each share loads the thumbnail on a background thread because Picasso's get()
        // blocks. A load failure still submits, just without a thumbnail.
        bitmap = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Here option.image is treated as a local file path, whereas sendSilent hands
                    // shareEntry.image to Picasso as a string.
                    if (!TextUtils.isEmpty(option.image)) {
                        File image = new File(option.image);
                        bitmap = Picasso.with(mActivity).load(image).centerCrop().resize(100, 100).get();
                        bitmap = ImageUtil.compressBitmap(bitmap, 1024 * 32);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached whether or not the image loaded, because the catch only logs and falls
                // through.
                submit(option);
            }
        };
        t.start();
    }

    private void submit(final ShareEntry option) {
        // Posted to the UI thread because send calls submit from its worker thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WeiboMultiMessage message = new WeiboMultiMessage();
                // An empty content falls back to the entry's name; this writes into the caller's
                // ShareEntry. Description and defaultText are set only when the result is
                // non-empty.
                if (TextUtils.isEmpty(option.content)) {
                    option.content = option.name;
                }
                WebpageObject wpObj = new WebpageObject();
                // Each share gets a fresh GUID as its identity, and the request's transaction is
                // the current time in milliseconds.
                wpObj.identify = Utility.generateGUID();
                wpObj.title = option.title;
                if (!TextUtils.isEmpty(option.content)) {
                    wpObj.description = option.content;
                }
                if (bitmap != null) {
                    wpObj.setThumbImage(bitmap);
                }
                wpObj.actionUrl = option.url;
                if (!TextUtils.isEmpty(option.content)) {
                    wpObj.defaultText = option.content;
                }
                message.mediaObject = wpObj;
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = message;
                final String APP_KEY = SystemUtil.getApplicationMetaData(mActivity, "WEIBO_APP_KEY");
                final String REDIRECT_URL = SystemUtil.getApplicationMetaData(mActivity, "WEIBO_REDIRECT_URL");
                AuthInfo mAuthInfo = new AuthInfo(mActivity, APP_KEY, REDIRECT_URL, LoginSDKCore.SCOPE);
                // A missing saved token is passed as an empty string.
                Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
                String token = "";
                if (accessToken != null) {
                    token = accessToken.getToken();
                }
                mWeiboShareAPI.sendRequest(mActivity, request, mAuthInfo, token, new WeiboAuthListener() {
                    @Override
                    public void onWeiboException(WeiboException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete(Bundle bundle) {
                        // The token the SDK returns on completion is saved, which is what later
                        // lets sendSilent find one.
                        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                        AccessTokenKeeper.writeAccessToken(mActivity.getApplicationContext(), newToken);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }


}
