/*
 * Checks that a guest who opens an AMA room keeps the chat bar when the host's question is
 * followed by a plain message. The host's side is set up through the like and chat APIs. The test
 * then signs up a second account, opens the room's screen and waits for both messages before
 * checking the bar.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** An AMA room (type 68, subtype 12) as a guest sees it. */
public class AmaRoomTest extends SignedInTestBase {

    @Test
    public void guestMayAnswerTheHostsQuestionAfterAPlainMessage() throws Exception {
        // Ann hosts the room and puts a question (101); a plain message (subtype 0) comes after it
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Ask Ann"));
        params.add(new NameValue("type", 68));
        params.add(new NameValue("subtype", 12));
        // The callback hands the created room over through this reference, and the latch lets the
        // test block until it has.
        AtomicReference<Like> made = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(AppConfiguration.get().PROFILE_ID, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                made.set(like);
                done.countDown();
            }
        });
        await(done);
        Like room = made.get();
        // The question goes to the room first and the plain message after it, so the question is
        // the latest AMA item although it is not the latest message.
        chatApi(room.FollowingID, null, new NameValue("room", room.ID), new NameValue("type", 1), new NameValue("subtype", 101), new NameValue("message", "How do I start?"));
        chatApi(room.FollowingID, null, new NameValue("room", room.ID), new NameValue("type", 1), new NameValue("subtype", 0), new NameValue("message", "Welcome"));

        // A second account, the guest, signs up before the room is opened.
        signUp("bob@example.com", "secret");
        Activity rooms = Robolectric.buildActivity(Activity.class).setup().get();
        RoomActivity.goActivity(rooms, room.ID);
        RoomActivity screen = open(next(rooms));
        RecyclerView list = screen.findViewById(R.id.list_view);
        // Both posted messages must be listed before the bar is checked.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // the latest AMA item is the question, so the guest's chat bar stays for the answer
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_bottom_bar).getVisibility());
    }
}
