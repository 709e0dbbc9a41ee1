/*
 * Checks that opening a room again fetches only the messages newer than the last one stored on the
 * device. A room is created under a new event through likeApi and chats are posted into it. open
 * repeats the load step: it reads the locally kept chats, derives an end time from the newest one
 * and asks getChatsFromServer. The second open must return only the third message, while the local
 * store holds all three.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;

import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A room opened again gets what was said since. One level below the room screen: the history is loaded as
 * RoomFragment.loadData loads it.
 */
public class RoomHistoryTest extends ScreenTestBase {

    @Test
    public void reopenedRoomGetsTheMessagesSentSince() throws Exception {
        signUp("rae@example.com", "secret12");
        Event event = addEvent("Rooms");
        Like room = addRoom(event.ID);
        post(event.ID, new NameValue("message", "Hi"), new NameValue("room", room.ID));
        post(event.ID, new NameValue("message", "Anyone here?"), new NameValue("room", room.ID));
        // On the first open nothing is kept, so endTime is null and both posts come back.
        assertEquals(2, open(room).size());

        post(event.ID, new NameValue("message", "Back again"), new NameValue("room", room.ID));
        List<Chat> news = open(room);
        assertEquals(1, news.size());
        assertEquals("Back again", news.get(0).Message);
        // The local store holds all three messages, the two from before plus the one just fetched.
        assertEquals(3, LikeProxy.getInstance().getLocalChatsInRoom(room.ID).size());
    }

    /** What loadData asks the server for, given what this device keeps of the room. */
    private List<Chat> open(Like room) throws InterruptedException {
        List<Chat> kept = LikeProxy.getInstance().getLocalChatsInRoom(room.ID);
        // The last kept chat's ModifyTime plus one, negated, is sent as the end time; a ModifyTime
        // of 1000 sends -1001. With nothing kept, null is sent and the whole room is asked for.
        Long endTime = kept.size() > 0 ? -(kept.get(kept.size() - 1).ModifyTime + 1) : null;
        List<Chat> got = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, endTime, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                got.addAll(chats);
                done.countDown();
            }
        });
        await(done);
        return got;
    }

    /**
     * Waits on a latch for likeApi's callback and returns the Like it gives. The posts name that
     * Like's ID as their room, and open passes its FollowingID to the server.
     */
    private Like addRoom(Long eventId) throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Our room"));
        AtomicReference<Like> added = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(eventId, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                added.set(like);
                done.countDown();
            }
        });
        await(done);
        return added.get();
    }
}
