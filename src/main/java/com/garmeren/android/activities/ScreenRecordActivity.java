package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.garmeren.android.activities.helper.ScreenRecordHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.google.gson.Gson;

/**
 * Broadcasts the screen: opened with a live chat ("CHAT_DATA") it asks for screen capture, starts
 * ScreenRecordService on the chat's event stream settings and shows the floating controls;
 * opened without one (from those controls) it stops the broadcast.
 */
public class ScreenRecordActivity extends DefaultActivity {
    private static final int REQUEST_PROJECTION = 1;
    private Chat chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("CHAT_DATA")) {
            chat = new Gson().fromJson(getIntent().getStringExtra("CHAT_DATA"), Chat.class);
            if (savedInstanceState == null) {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
            }
        } else {
            startService(new Intent(this, ScreenRecordService.class).putExtra("COMMAND", 2));
            ScreenRecordHelper.getHelper(getApplicationContext(), null, true).dismissFloat();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PROJECTION)
            return;
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ScreenRecordService.mMediaProjection = manager.getMediaProjection(resultCode, data);
        EventProxy.getInstance().getEvent(chat.FollowingID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        Intent intent = new Intent(ScreenRecordActivity.this, ScreenRecordService.class);
                        intent.putExtra("COMMAND", 1);
                        intent.putExtra("CHAT_DATA", new Gson().toJson(chat));
                        intent.putExtra("screenWidth", metrics.widthPixels);
                        intent.putExtra("screenHeight", metrics.heightPixels);
                        if (ret == 1 && event != null) {
                            intent.putExtra("STREAM_TYPE", event.useRtmp() ? 2 : 0);
                            intent.putExtra("RTMP_DOMAIN", event.getRtmpDomain());
                            intent.putExtra("RTMP_VHOST", event.getRtmpVhost());
                            intent.putExtra("RTMP_REPLAYDOMAIN", event.getRtmpReplayDomain());
                        }
                        startService(intent);
                        ScreenRecordHelper.getHelper(getApplicationContext(), chat, true).showFloat();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Opens the recorder of the event in the given record mode; switching its source to the
     * screen hands the live chat over to this screen.
     */
    public static void goBroadcast(Context context, Long eventId, int recordMode) {
        HLSRecorderActivity.goActivity(context, eventId, null, recordMode);
    }

    public static void goBroadcast(Context context, Long eventId, boolean screenSharing) {
        HLSRecorderActivity.goActivity(context, eventId, null, 0, null, screenSharing ? 1 : 0);
    }
}
