/*
 * Sets up a YouTube live broadcast for an RTMP publisher and drives it from creation to live. init
 * checks for Google Play services, signs the user in through LoginProxy and, on success, builds
 * the YouTube client on a background thread before calling shouldCreate on the callback; work and
 * complete need that client, so they can only run afterwards. work creates a broadcast and a
 * stream, binds them, reports the ingest address and key, then polls until the stream is active
 * and moves the broadcast through testing to live. The ids and ingest data written by create are
 * shared with the getters, the status checks and complete.
 */
package com.garmeren.android.broadcast;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.garmeren.android.common.broadcast.BroadcasterProcessCallback;
import com.garmeren.android.common.broadcast.ThirdPartBroadcaster;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.utils.CLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YoutubeBroadcaster implements ThirdPartBroadcaster {

    /**
     * Assigned only inside the sign-in success thread; every API method here dereferences it, so
     * it stays null until that thread has run.
     */
    private YouTube youtube;
    private String broadcastId;
    private Activity mActivity;
    private String streamId;
    private String streamKey;
    private String rtmpAddress;
    private String mOpenid;
    private BroadcasterProcessCallback mCallback;

    @Override
    public LoginProxy init(Activity activity, BroadcasterProcessCallback callback) {
        // Without Play services a toast is shown and null is returned, and no callback is ever
        // invoked, so callers must handle a null proxy.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)!= ConnectionResult.SUCCESS){
            Toast.makeText(activity, "There is no google play service installed in your device.", Toast.LENGTH_SHORT).show();
            return null;
        }

        mActivity = activity;
        mCallback = callback;

        LoginProxy proxy = new LoginProxy();

        // 9 selects the Google login provider
        proxy.authorize(9, mActivity, new LoginCallback() {
            @Override
            public void onSuccess(int provider, final String openid, final String email, final String firstName, final String lastName) {
                // The client is built on its own thread and shouldCreate is called from that
                // thread, not the UI thread, so the callback must not touch views directly.
                new Thread() {
                    @Override
                    public void run() {
                        List<String> scopes = new ArrayList<>();
                        scopes.add(YouTubeScopes.YOUTUBE);

                        GoogleAccountCredential credential =
                                GoogleAccountCredential.usingOAuth2(mActivity, scopes);
                        // The openid reported by the login provider becomes the account name of
                        // the OAuth2 credential, which asks for the single YOUTUBE scope.
                        credential.setSelectedAccountName(openid);
                        youtube =
                                new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), credential)
                                        .setApplicationName("youtube-cmdline-createbroadcast-sample").build();
                        mOpenid = openid;
                        mCallback.shouldCreate();
                    }
                }.start();
            }

            @Override
            public void onError(String reason) {
                Log.e("Youtobe", "onError:================= " + reason);
                Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
            }
        });
        return proxy;

    }

    @Override
    public void work(final String title) {
        new Thread() {
            @Override
            public void run() {
                mCallback.statusMessage("Creating a stream on YouTube");
                // On success the ingest address is passed with a trailing slash, together with the
                // stream key and the watch-page address built from the new broadcastId.
                if (create(title))
                    mCallback.createSuccess(rtmpAddress + "/", streamKey, getReplayUrl());
                else {
                    mCallback.statusMessage("Failed to create a stream on YouTube");
                    return;
                }

                mCallback.statusMessage("checking the stream status is active or not");
                // Polls the stream once a second until it reports active; destroying the activity
                // ends the loop and the thread without changing the broadcast.
                while (!mActivity.isDestroyed()) {
                    if (checkActive()) {
                        // Testing is requested only after the stream is seen active; a failed
                        // transition reports the failure and ends the thread.
                        if (setTesting()) {

                            mCallback.statusMessage("checking the broadcast status is testing or not");

                            // Repeats checkTesting until the broadcast reports testing, giving up
                            // only when the activity is destroyed.
                            do {
                                if (mActivity.isDestroyed()) {
                                    return;
                                }
                            } while (!checkTesting());
                            // A one-second wait separates reaching testing from asking for live.
                            sleepInterval(1000);

                            mCallback.statusMessage("switch the broadcast status to live");
                            // An empty status message clears the status once the live transition
                            // succeeds.
                            if (setLive())
                                mCallback.statusMessage("");
                            else {
                                mCallback.statusMessage("Transition status to live failed");
                                return;
                            }
                        } else {
                            mCallback.statusMessage("Transition status to testing failed");
                            return;
                        }
                        // break leaves the outer poll after the single testing and live attempt;
                        // every failure path has already returned.
                        break;
                    }
                    sleepInterval(1000);
                }
            }

            // Interruption is printed and swallowed, so the wait can end early and polling simply
            // continues.
            public void sleepInterval(long interval) {
                try {
                    this.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    private boolean create(String title) {
        try {
            // This object is used to store the snippet of the broadcast we are
            // going to create. We will set the broadcast's title, scheduled start
            // time, and scheduled end time.
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle(title);

            // Start is scheduled 10,000 ms after now and end 60*60*4*1000 = 14,400,000 ms, i.e.
            // four hours, after now.
            broadcastSnippet.setScheduledStartTime(new DateTime(System.currentTimeMillis() + 10000));
            broadcastSnippet.setScheduledEndTime(new DateTime(System.currentTimeMillis() + 60 * 60 * 4 * 1000));

            // Set the broadcast's privacy status to "public".
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus("public");

            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);

            // we will insert it into the YouTube account of the currently
            // authorized user.
            try {
                    // The broadcast is inserted first with its snippet and status parts; its id is
                    // needed by the bind call below.
                    LiveBroadcast broadcast2 = youtube.liveBroadcasts().insert("snippet,status", broadcast).execute();
                    LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
                    streamSnippet.setTitle(title + " stream");

                    IngestionInfo ingestInfo = new IngestionInfo();
                    ingestInfo.setStreamName(title);
                    ingestInfo.setIngestionAddress("rtmp://a.rtmp.youtube.com/live2");

                    CdnSettings cdnSettings = new CdnSettings();
                    // The stream is requested as 360p with RTMP ingestion; the ingest address and
                    // stream name are read back from the server's reply.
                    cdnSettings.setFormat("360p");
                    cdnSettings.setIngestionType("rtmp");

                    LiveStream stream = new LiveStream();
                    stream.setKind("youtube#liveStream");
                    stream.setSnippet(streamSnippet);
                    stream.setCdn(cdnSettings);

                    LiveStream returnedStream = youtube.liveStreams().insert("snippet,cdn", stream).execute();

                    // These two values are what an encoder needs, and work hands them to
                    // createSuccess.
                    rtmpAddress = returnedStream.getCdn().getIngestionInfo().getIngestionAddress();
                    streamKey = returnedStream.getCdn().getIngestionInfo().getStreamName();

                    // Construct and execute the API request to bind the broadcast and stream
                    YouTube.LiveBroadcasts.Bind bindBroadStream = youtube.liveBroadcasts().bind(broadcast2.getId(), "id,contentDetails");
                    // bind takes the broadcast id and the stream id is set on the request, so
                    // video pushed with streamKey feeds that broadcast.
                    bindBroadStream.setStreamId(returnedStream.getId());
                    LiveBroadcast returnedBroadcast;
                    returnedBroadcast = bindBroadStream.execute();

                // Both ids are stored only after insert and bind returned; they feed checkActive,
                // checkTesting, transition and getReplayUrl.
                streamId = returnedStream.getId();
                broadcastId = returnedBroadcast.getId();
            } catch (EnumConstantNotPresentException e) {
                Toast.makeText(mActivity, "Sorry Google Services is not supported on your device", Toast.LENGTH_LONG).show();
            }

        } catch (IOException e) {
            // Any IOException from insert or bind makes create return false, and work then reports
            // the failure and stops.
            e.printStackTrace();
            return false;
        }
        return true;

    }

    @Override
    public String getReplayUrl() {
        // Before create succeeds broadcastId is null, so the result ends in the text null.
        return "https://www.youtube.com/watch?v=" + broadcastId;
    }

    public String getStreamAddress() {
        return rtmpAddress;
    }

    public String getStreamKey() {
        return streamKey;
    }

    private void showInfo() {
        try {
            LiveBroadcastListResponse returnedListResponse =
                    youtube.liveBroadcasts().list("id,status").setId(broadcastId).execute();
            List<LiveBroadcast> broadcastList = returnedListResponse.getItems();
            if (broadcastList!=null && broadcastList.size() > 0) {
                LiveBroadcast returnedBroadcast = broadcastList.get(0);

                // Print information from the API response.
                CLog.i("BroadcastInfo", returnedBroadcast.toString());
                CLog.c("Youtube - BroadcastInfo  " + returnedBroadcast.toString());
            }

            LiveStreamListResponse returnedListStreamResponse =
                    youtube.liveStreams().list("id,cdn,status").setId(streamId).execute();
            List<LiveStream> streamList = returnedListStreamResponse.getItems();
            if (streamList!=null && streamList.size() > 0) {
                LiveStream returnedStream = streamList.get(0);

                // Print information from the API response.
                CLog.i("StreamInfo", returnedStream.toString());
                CLog.c("Youtube - StreamInfo  " + returnedStream.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the stream by streamId and returns true only when the first item's streamStatus is
     * active; an empty list or an IOException gives false, so the caller keeps polling.
     */
    private boolean checkActive() {
        boolean active = false;
        try {
            LiveStreamListResponse returnedStreamStatus = youtube.liveStreams().list("id,status").setId(streamId).execute();
            List<LiveStream> streamStatusList = returnedStreamStatus.getItems();
            if (streamStatusList != null && streamStatusList.size() > 0) {
                LiveStream stream = streamStatusList.get(0);
                if ("active".equals(stream.getStatus().getStreamStatus())) {
                    active = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return active;
    }

    /**
     * Same pattern for the broadcast: true only when its lifeCycleStatus is testing.
     */
    private boolean checkTesting() {
        boolean testing = false;
        try {
            LiveBroadcastListResponse returnedStreamStatus = youtube.liveBroadcasts().list("id,status").setId(broadcastId).execute();
            List<LiveBroadcast> streamStatusList = returnedStreamStatus.getItems();
            if (streamStatusList != null && streamStatusList.size() > 0) {
                LiveBroadcast stream = streamStatusList.get(0);
                if ("testing".equals(stream.getStatus().getLifeCycleStatus())) {
                    testing = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return testing;
    }

    private boolean setTesting() {
        return transition("testing");
    }

    private boolean setLive() {
        return transition("live");
    }

    @Override
    public void complete() {
        // Ends the broadcast on a background thread; the result is not checked, so a failed
        // transition is only printed.
        new Thread() {
            @Override
            public void run() {
                transition("complete");
            }
        }.start();
    }

    /**
     * Asks YouTube to move broadcastId to the given lifecycle status; true means only that the
     * request completed without an IOException.
     */
    private boolean transition(String status) {
        boolean result = false;
        try {
            LiveBroadcast returnedBroadcast = youtube.liveBroadcasts().transition(status, broadcastId, "id,status").execute();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
