/*
 * Opens a room from the launched main screen and checks two rows: a typed message shows as a
 * TextChatViewHolder, and a voice message recorded by holding the talk button shows as a
 * VoiceChatViewHolder. The room is made with LikeProxy.likeApi and a title, and the test waits on
 * a latch for the callback. row lays the list out by hand and scans the attached children for a
 * holder of the wanted class.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.view.room.TextChatViewHolder;
import com.garmeren.android.view.room.VoiceChatViewHolder;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class RoomActivityRowsTest extends LaunchedScreenTestBase {

    @Test
    public void aTypedMessageAndAHeldVoiceMessageShowAsTheRoomsRows() throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Friends"));
        AtomicReference<Like> room = new AtomicReference<>();
        CountDownLatch made = new CountDownLatch(1);
        // likeApi answers on a callback, so the new room is passed out through an AtomicReference,
        // and the latch is released only after it has been set.
        LikeProxy.getInstance().likeApi(AppConfiguration.get().PROFILE_ID, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                room.set(like);
                made.countDown();
            }
        });
        await(made);
        RoomActivity.goActivity(main, room.get().ID);
        RoomActivity activity = follow(main, RoomActivity.class);
        RecyclerView list = activity.findViewById(R.id.list_view);

        ((EditText) activity.findViewById(R.id.message_edit_box)).setText("hello room");
        activity.findViewById(R.id.send_btn).performClick();
        // Each poll calls row, which lays the list out again, so a newly added item gets attached
        // and can be found.
        idleUntil("text row", () -> row(list, TextChatViewHolder.class) != null);
        assertEquals("hello room", row(list, TextChatViewHolder.class).textView.getText().toString());

        // hold the talk button for a moment, then let go
        activity.findViewById(R.id.switch_btn).performClick();
        activity.findViewById(R.id.talk_button).performLongClick();
        // Real time passes between the press and the release so the recording has a length. Idling
        // then runs the work that the press posted.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // A bare ACTION_UP at 0,0 ends the hold.
        activity.findViewById(R.id.talk_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleUntil("voice row", () -> row(list, VoiceChatViewHolder.class) != null);
        VoiceChatViewHolder voiceRow = row(list, VoiceChatViewHolder.class);
        // The voice tile must sit in a RelativeLayout and be visible on screen.
        assertTrue(voiceRow.voiceTile.getParent() instanceof RelativeLayout);
        assertTrue(voiceRow.voiceTile.isShown());
    }

    /**
     * Measures the list with specs of 0, which are UNSPECIFIED with size 0, and lays it out at
     * 1080 by 1920 so RecyclerView attaches children. It returns the first child whose holder is
     * an instance of type, or null if none is attached. Rows outside that area are not attached,
     * so they count as missing.
     */
    private static <T extends RecyclerView.ViewHolder> T row(RecyclerView list, Class<T> type) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (type.isInstance(holder))
                return type.cast(holder);
        }
        return null;
    }
}
