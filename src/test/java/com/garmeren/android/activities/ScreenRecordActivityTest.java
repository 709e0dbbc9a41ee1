package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.ScreenRecordService;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A live post handed to the screen recorder: once capture is allowed, the broadcast starts with the floating controls. */
public class ScreenRecordActivityTest extends PostsTestBase {

    @Test
    public void allowedCaptureStartsTheScreenBroadcast() throws Exception {
        Chat live = post(AppConfiguration.get().PROFILE_ID, "title", "My screen");
        // as ScreenRecordHelper hands the live post over
        Intent handOver = new Intent(RuntimeEnvironment.getApplication(), ScreenRecordActivity.class).putExtra("CHAT_DATA", new Gson().toJson(live));
        ScreenRecordActivity recorder = open(handOver);
        Intent capture = shadowOf(recorder).getNextStartedActivityForResult().intent;
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitUntil(recorder::isFinishing);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("COMMAND", 0));
        assertEquals(live.ID, new Gson().fromJson(started.getStringExtra("CHAT_DATA"), Chat.class).ID);
    }
}
