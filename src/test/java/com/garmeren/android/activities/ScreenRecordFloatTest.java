/*
 * Follows a screen broadcast from start to screen capture and checks the floating controls that
 * screen recording puts over other apps. The first test starts a broadcast from the main screen,
 * lets the recorder load its channel and press start, and waits for the recorder to finish. It
 * then reads the live chat handed on to the screen-record activity. The second test creates a live
 * chat through the chat API and opens the screen-record activity with it directly. It grants the
 * capture request and the overlay permission, then searches the window manager for the floating
 * window and checks its tips and stop controls.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ScreenRecordHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ScreenRecordFloatTest extends LaunchedScreenTestBase {

    @Test
    public void sharingTheScreenGoesLiveThenHandsTheLiveChatToTheScreenRecorder() throws Exception {
        // The last argument selects the screen-sharing path; the recorder activity it leads to is
        // taken from what the main screen started next.
        ScreenRecordActivity.goBroadcast(main, AppConfiguration.get().homeId, true);
        HLSRecorderActivity recorder = follow(main, HLSRecorderActivity.class);
        idleUntil("start screen", () -> recorder.getSupportFragmentManager().findFragmentByTag("start") != null);
        View start = recorder.getSupportFragmentManager().findFragmentByTag("start").getView();
        // Start is pressed only after the channel text has loaded, so the broadcast has a channel
        // to go live on.
        idleUntil("loaded channel", () -> ((TextView) start.findViewById(R.id.start_broadcast_text_view)).getText().length() > 0);
        start.findViewById(R.id.start_broadcast_btn).performClick();
        // the camera live is made, then its source switches to the screen: the recorder closes on the finish
        idleUntil("switch to the screen", recorder::isFinishing);
        ScreenRecordActivity screen = follow(recorder, ScreenRecordActivity.class);
        // The live chat crosses to the screen recorder as Gson JSON under this extra, so it is
        // decoded here the same way.
        Chat live = new Gson().fromJson(screen.getIntent().getStringExtra("CHAT_DATA"), Chat.class);
        assertEquals(AppConfiguration.get().homeId, live.FollowingID);
        // The chat's type must be the value the app gives to a screen live.
        assertEquals(Integer.valueOf(14), live.Type);
    }

    @Test
    public void recordingTheScreenFloatsItsControlsOverOtherApps() throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 1));
        params.add(new NameValue("title", "Live"));
        AtomicReference<Chat> live = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(AppConfiguration.get().PROFILE_ID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                live.set(chat);
                done.countDown();
            }
        });
        await(done);
        // Without overlay permission the floating window would not be added, and the search below
        // would never find it.
        ShadowSettings.setCanDrawOverlays(true);

        // the broadcast switches its source to the screen
        main.startActivity(new Intent(main, ScreenRecordActivity.class).putExtra("CHAT_DATA", new Gson().toJson(live.get())));
        ScreenRecordActivity screen = follow(main, ScreenRecordActivity.class);
        // Answers the request the screen recorder started for a result with RESULT_OK and an empty
        // intent, which lets recording begin.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        AtomicReference<FloatLayoutWindow> floating = new AtomicReference<>();
        try {
            // Each poll scans every view the shadow window manager holds and keeps the last
            // FloatLayoutWindow it finds; the poll stops once one is found.
            idleUntil("floating recorder", () -> {
                for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
                    if (view instanceof FloatLayoutWindow)
                        floating.set((FloatLayoutWindow) view);
                return floating.get() != null;
            });
            TextView tips = floating.get().findViewById(R.id.tips_view);
            assertTrue(tips.getText().toString().startsWith(screen.getString(R.string.elvafen_screencast)));
            // Tapping the overlay must reveal the stop-stream layout.
            floating.get().findViewById(R.id.over_view).performClick();
            assertTrue(floating.get().findViewById(R.id.stop_stream_layout).getVisibility() == View.VISIBLE);
        } finally {
            // Removes the floating window even when an assertion fails, so it is not left in the
            // window manager for later tests.
            ScreenRecordHelper.getHelper(RuntimeEnvironment.getApplication(), null, true).dismissFloat();
        }
    }
}
