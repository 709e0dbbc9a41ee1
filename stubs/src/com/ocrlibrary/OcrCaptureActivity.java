// Stand-in for the OCR library's OcrCaptureActivity: the camera text-capture screen for a room; no text recogniser is built in, so it closes unfinished.
package com.ocrlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class OcrCaptureActivity extends Activity {
    public static final String EXTRA_ROOM_ID = "roomId";
    public static final String EXTRA_EVENT_ID = "eventId";

    public static void goActivity(Context context, Long roomId, Long eventId) {
        Intent intent = new Intent(context, OcrCaptureActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Text recognition is not available", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
