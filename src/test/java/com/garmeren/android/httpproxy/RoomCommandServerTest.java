/*
 * Drives room and event commands against the WebServiceStub server after signing users up, and
 * reads the results back through the same proxy calls the screens use. The last signUp in a test
 * leaves its account and profile ids in AppConfiguration, so later calls run with that account
 * set. Each answer comes through a callback that counts down a latch, and the base class's await
 * blocks until then.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Rooms, briefcases and the event picker, through the proxy calls of the screens named. */
public class RoomCommandServerTest extends ServerTestBase {
    /**
     * Every call to the command() helper in this class is sent on this id.
     */
    private static final long ROOMS = 1037556L;

    @Test
    public void profileChatButtonOpensOneRoomThatThePickersList() throws Exception {
        long bob = signUp("bob@example.com", "secret").ID;
        signUp("ann@example.com", "secret");
        // PeopleInfoPopup's chat button, twice
        Like room = command(ROOMS, Entry.COMMAND_CREATE_CHAT_ROOM + bob).likes.get(0);
        // A second create with the same user must answer with the same room id, so repeating the
        // action does not make a second room.
        assertEquals(room.ID, command(ROOMS, Entry.COMMAND_CREATE_CHAT_ROOM + bob).likes.get(0).ID);
        // SelectRoomActivity
        CommandCallback mine = command(ROOMS, Entry.COMMAND_BELONG_2_SOMEONE);
        assertEquals(1, mine.likes.size());
        assertEquals(room.ID, mine.likes.get(0).ID);
    }

    @Test
    public void invitedUsersAreListedAsTheRoomsMembers() throws Exception {
        // Three accounts are made; ann signs up last and so is the one signed in when the room
        // with bob is made.
        long cat = signUp("cat@example.com", "secret").ID, bob = signUp("bob@example.com", "secret").ID;
        long ann = signUp("ann@example.com", "secret").ID;
        Like room = command(ROOMS, Entry.COMMAND_CREATE_CHAT_ROOM + bob).likes.get(0);
        // MemberActivity's add result
        assertEquals(1, command(ROOMS, ":+" + room.ID + "+@" + cat + "|").ret);

        AtomicReference<List<Comment>> members = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The list is set inside the callback and read after the latch, so it is held in an
        // AtomicReference rather than a local variable.
        LikeProxy.getInstance().getMembers(room.FollowingID, room.ID, true, new CommentListCallback() {
            @Override
            public void callback(List<Comment> list) {
                members.set(list);
                done.countDown();
            }
        });
        await(done);
        List<Long> accounts = new ArrayList<>();
        for (Comment member : members.get())
            accounts.add(member.AccountID);
        // Sets are compared, so the order of members does not matter, but ann as maker, bob as the
        // user the room was made with and the added cat must all be there.
        assertEquals(new HashSet<>(Arrays.asList(ann, bob, cat)), new HashSet<>(accounts));
    }

    @Test
    public void addToBriefcaseWithTheNegatedIdIsTaken() throws Exception {
        signUp("ann@example.com", "secret");
        Event briefcase = addEvent("Briefcase");
        // A one-element array lets the anonymous callback write ret back into the test method.
        int[] answer = new int[1];
        CountDownLatch done = new CountDownLatch(1);
        // EventTimelineActivity.addToBriefcase
        EventProxy.getInstance().shareToFriend(AppConfiguration.get().PROFILE_ID, -briefcase.ID, 1, new BaseCallback() {
            @Override
            public void callback() {
                answer[0] = ret;
                done.countDown();
            }
        });
        await(done);
        assertEquals(1, answer[0]);
    }

    @Test
    public void eventPickerListsTheEventsOfTheAccount() throws Exception {
        // Bob's event is made first, so the list has another account's event that must be left
        // out.
        signUp("bob@example.com", "secret");
        addEvent("Bob's");
        long ann = signUp("ann@example.com", "secret").ID;
        addEvent("Ann's");
        AtomicReference<List<Event>> listed = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // SelectEventActivity.load
        EventProxy.getInstance().getList(String.valueOf(ann), 7, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                listed.set(events);
                done.countDown();
            }
        });
        await(done);
        List<String> titles = new ArrayList<>();
        for (Event event : listed.get()) {
            // Every listed event must belong to ann, so a listed event of bob's fails here, before
            // the title check.
            assertEquals(ann, (long) event.AccountID);
            titles.add(event.getTitle());
        }
        // The title list is the failure message, so a failure shows what was listed instead.
        assertTrue(titles.toString(), titles.contains("Ann's"));
    }
}
