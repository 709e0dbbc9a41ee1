package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;

/**
 * Records an audio program and posts it to the event, through the voice step of StoryActivity.
 */
public class RecordingActivity extends StoryActivity {

    public static void goRecording(Context context, Long eventId) {
        Intent intent = new Intent(context, RecordingActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("audio", true);
        context.startActivity(intent);
    }
}
