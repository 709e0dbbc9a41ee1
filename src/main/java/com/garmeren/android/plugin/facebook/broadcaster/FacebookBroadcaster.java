/*
 * Creates and ends Facebook live videos through the Graph API, reporting progress to a
 * BroadcasterProcessCallback. init starts a Facebook authorization and, on success, asks the
 * callback to create a stream. work then POSTs a live video, splits its stream URL into an RTMP
 * address and a key, and GETs the video's preview and permalink before passing them to
 * createSuccess. complete ends the video named by the stored id, and getReplayUrl builds a link
 * from the fetched permalink. The video id, the URLs and the hasWork guard are fields written from
 * Graph callbacks and shared by these methods.
 */
package com.garmeren.android.plugin.facebook.broadcaster;

import android.app.Activity;
import android.os.Bundle;

import com.activeandroid.util.Log;
import com.garmeren.android.common.broadcast.BroadcasterProcessCallback;
import com.garmeren.android.common.broadcast.ThirdPartBroadcaster;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBroadcaster implements ThirdPartBroadcaster {

    /**
     * Base RTMP URL: the stream_url up to, but not including, its last slash.
     */
    private String rtmpAddress;
    /**
     * Tail of stream_url from its last slash on, so it starts with "/".
     */
    private String streamKey;
    private String replayUrl;
    /**
     * Id of the live video created by work; complete and the follow-up GET both target it.
     */
    private String video_id;
    /**
     * permalink_url from the follow-up GET; getReplayUrl appends it to a fixed host.
     */
    private String permalink_url;

    /**
     * Set by init and dereferenced by work and every Graph callback, so init has to run before
     * work.
     */
    private BroadcasterProcessCallback mCallback;

    /**
     * Guards work so one stream is made per session. complete resets it, and so does a failed
     * request.
     */
    private boolean hasWork = false;


    public enum Privacy {
        EVERYONE,
        ALL_FRIENDS,
        FRIENDS_OF_FRIENDS,
        CUSTOM,
        SELF
    }

    @Override
    public LoginProxy init(Activity activity, BroadcasterProcessCallback callback) {
        mCallback = callback;
        final LoginProxy mFacebookProxy = new LoginProxy();
        // login type 2 is Facebook
        mFacebookProxy.authorize(2, activity, new LoginCallback() {
            @Override
            public void onSuccess(int loginType, String openId, String name, String email, String token) {
                // shouldCreate runs on a fresh thread rather than on the thread that delivers the
                // login result.
                new Thread() {
                    public void run() {
                        mCallback.shouldCreate();
                    }
                }.start();
            }

            @Override
            public void onError(String error) {
                // Login failures are only logged; the callback hears nothing, so no stream
                // creation starts.
                Log.e("Login Facebook Error", error);
            }
        });

        return mFacebookProxy;
    }

    @Override
    public void work(String descrip) {
        if (!hasWork) {
            hasWork = true;
            mCallback.statusMessage("Creating a stream on FB");

            Bundle params = new Bundle();
            params.putString("description", descrip);
            params.putString("status", "LIVE_NOW");
            params.putBoolean("save_vod", true);
            params.putString("stream_type", "REGULAR");
            params.putString("title", descrip);
            params.putSerializable("privacy", Privacy.EVERYONE);

            // Graph path is /{userId}/live_videos, using the user id of the current access token.
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + AccessToken.getCurrentAccessToken().getUserId() + "/live_videos",
                    params, HttpMethod.POST,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            JSONObject accountObj = response.getJSONObject();
                            if (accountObj != null) {
                                try {
                                    String urls = accountObj.getString("stream_url");
                                    video_id = accountObj.getString("id");
                                    rtmpAddress = urls.substring(0, urls.lastIndexOf("/"));
                                    streamKey = urls.substring(urls.lastIndexOf("/"), urls.length());
                                    Bundle callbackParams = new Bundle();
                                    callbackParams.putString("fields", "status,dash_preview_url,permalink_url");
                                    // Second request reads status, dash_preview_url and
                                    // permalink_url for the new video; it can only start once the
                                    // id is known.
                                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + video_id,
                                            callbackParams, HttpMethod.GET, new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            JSONObject accountObj = response.getJSONObject();
                                            if (accountObj != null) {
                                                try {
                                                    replayUrl = accountObj.getString("dash_preview_url");
                                                    permalink_url = accountObj.getString("permalink_url");
                                                    mCallback.createSuccess(rtmpAddress + "/", streamKey, replayUrl);
                                                    // Clears the status line; hasWork stays true until
                                                    // complete is called.
                                                    mCallback.statusMessage("");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    // The video already exists on this path, so complete
                                                    // ends it on Facebook and resets hasWork before
                                                    // failWork reports the failure.
                                                    complete();
                                                    failWork();
                                                }
                                            } else {
                                                complete();
                                                failWork();
                                            }
                                        }
                                    });
                                    request.executeAsync();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // No new video id has been stored on this path, so only the
                                    // guard is reset.
                                    failWork();
                                }
                            } else {
                                failWork();
                            }
                        }
                    }
            );
            request.executeAsync();
        }
    }

    @Override
    public void complete() {
        hasWork = false;
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + video_id,
                params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
            }
        });
        request.executeAsync();
    }

    /**
     * Frees the guard so work can run again, and shows a failure status.
     */
    private void failWork() {
        hasWork = false;
        mCallback.statusMessage("Failed to create a stream on FB");
    }

    @Override
    public String getReplayUrl() {
        return "https://mbasic.facebook.com" + permalink_url;
    }
}
