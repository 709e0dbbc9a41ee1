/*
 * Covers a one-to-one chain chat room with the peer account under the shared CONTRACT. A sent
 * message is still there when the room is opened again; a message recalled from the long-press
 * menu leaves the list and stays gone on every later opening. send is also used by the group and
 * bot tests: it waits for the list's adapter, which is set only when the room's first answer
 * arrives, before typing and tapping Send. The fixed screen size keeps the list and the bottom bar
 * laid out the same way in every run.
 */
package com.garmeren.module.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A one-to-one chain chat, opened as its row in the chat list opens it (EosRoomUserItemViewHolder). */
@Config(qualifiers = "w411dp-h891dp")
public class ChainChatRoomScreenTest extends ChainScreenTestBase {
    private ChainChatRoomActivity openRoom() {
        // Type 1 with CONTRACT and the peer's id as text, the arguments the chat list's row
        // passes.
        ChainChatRoomActivity.goChatRoom(host(), 1, CONTRACT, String.valueOf(peer.ID));
        return openStarted(ChainChatRoomActivity.class);
    }

    /** Once the room's answer has set up its list and bar, types text in the box and taps Send. */
    static void send(Activity room, String text) throws InterruptedException {
        waitFor("the room's answer", () -> ((RecyclerView) room.findViewById(R.id.list_view)).getAdapter() != null);
        ((EditText) child(room, R.id.action_bottom_bar, R.id.message_edit_box)).setText(text);
        tap(room, child(room, R.id.action_bottom_bar, R.id.send_btn));
    }

    @Test
    public void sentMessageStaysAndARecalledOneIsGoneForGood() throws Exception {
        ChainChatRoomActivity room = openRoom();
        send(room, "hello there");
        waitFor("the sent row", () -> texts(room).contains("hello there"));

        // opened again, the room reads it from the chain; recalled there, it stays gone
        ChainChatRoomActivity again = openRoom();
        waitFor("the row read back", () -> texts(again).contains("hello there"));
        RecyclerView list = again.findViewById(R.id.list_view);
        // Row 0 is the only message in this room.
        list.getChildAt(0).findViewById(R.id.text_content_view).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick("Recall");
        waitFor("the row removed", () -> !texts(again).contains("hello there"));
        // No rows at all, so the recall did not leave a blank row behind.
        assertEquals(0, list.getAdapter().getItemCount());

        ChainChatRoomActivity third = openRoom(); // from its local copy, then from the chain
        assertFalse(texts(third).contains("hello there"));
        // The two checks are 500 ms apart so that both the first load and the later one have run
        // before the second check.
        Thread.sleep(500);
        assertFalse(texts(third).contains("hello there"));
        // The room must still take messages after a recall.
        sendTenOnScreen(third);
    }
}
