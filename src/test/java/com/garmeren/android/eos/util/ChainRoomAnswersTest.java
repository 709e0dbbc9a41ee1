/*
 * Runs ChainUtil's room, story, group and bot calls against the local test server, which
 * chainDomain points at before each test. It checks the answers in the shape callers read them.
 * Each call is passed as a lambda that takes a callback. The helpers state and list, and the
 * inherited id, run it with a callback that releases a latch and wait through awaitOnMain, so
 * callbacks posted to the main thread are delivered before the result is read.
 */
package com.garmeren.android.eos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.eos.bean.Bot;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The chain rooms' answers as ChainUtil's callers read them. */
public class ChainRoomAnswersTest extends ServerTestBase {
    private static final String PVK = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    @Before
    public void chainHere() {
        // Every ChainUtil request in these tests goes to chainDomain, so it is set to the mock
        // server's host and port before each test.
        AppConfiguration.get().chainDomain = "localhost:" + server.getPort();
    }

    @Test
    public void oneToOneRoomListsItsMessagesByIdOnly() throws Exception {
        // ChainChatRoomFragment creates the room at every open, then lists and deletes by Title
        assertEquals(id(cb -> ChainUtil.createChatRoom("chat", "7", "8", PVK, cb)), id(cb -> ChainUtil.createChatRoom("chat", "7", "8", PVK, cb)));
        String sent = id(cb -> ChainUtil.sendChatComment("chat", "7", "8", "hello", PVK, cb));

        // The message comes back with its id in Title and its text in Message; CreateTime must be
        // in seconds, within 60 of now.
        List<Chat> listed = roomList();
        assertEquals(1, listed.size());
        assertEquals(sent, listed.get(0).Title);
        assertEquals("hello", listed.get(0).Message);
        assertTrue("seconds", Math.abs(System.currentTimeMillis() / 1000 - listed.get(0).CreateTime) < 60);

        // Deleting by that Title must succeed and leave the room empty.
        assertTrue(state(cb -> ChainUtil.deleteRoomMessage("chat", "7", "8", listed.get(0).Title, PVK, cb)));
        assertEquals(0, roomList().size());
    }

    @Test
    public void storyCommentIsReadUnderTheStory() throws Exception {
        assertTrue(state(cb -> ChainUtil.sendStory("story", "7", "a story", "", PVK, cb)));
        // Account 7's story is read back as the first entry of its listing, and its Title is kept
        // for the comment below.
        List<Chat> section = list(cb -> ChainUtil.getList(7, 7, false, "7", null, null, null, PVK, "story", 0, 0, 0, null, true, "60", null, 20, cb));
        String story = section.get(0).Title;
        // CommentEosStoryHolder: parent "0", the story's Title (its id) as cid
        assertTrue(state(cb -> ChainUtil.sendComment("story", "0", story, "8", "nice", "", PVK, cb)));
        // Comments are fetched under the story's id and must contain just the one that was sent.
        List<Chat> comments = list(cb -> ChainUtil.getComments("story", story, true, "60", 999, cb));
        assertEquals(1, comments.size());
        assertEquals("nice", comments.get(0).Message);
    }

    @Test
    public void groupKeepsStreamersOwnerTimesAndListsMembers() throws Exception {
        // Group created by 7 with the list 8,9; the returned key gk names it in every later call.
        // Then 8 is set through changeGroupLiveClassRoom and ownership goes to 9.
        String gk = id(cb -> ChainUtil.createGroup("chat", "club", "7", PVK, true, "8,9", 0, 0, false, 0, 0, "", "", cb));
        id(cb -> ChainUtil.changeGroupLiveClassRoom("chat", "7", "8", gk, PVK, cb));
        assertTrue(state(cb -> ChainUtil.transferGroupOwner("chat", "7", "9", gk, PVK, cb)));

        CountDownLatch read = new CountDownLatch(1);
        ChainUtil.getGroupInfo("chat", gk, PVK, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                read.countDown();
            }
        });
        awaitOnMain(read);
        // The callback's chat is not used; the test reads the JSON that getGroupInfo stored in the
        // room_item preferences under gk and parses it as GroupChatItem.ResultBean.
        String kept = RuntimeEnvironment.getApplication().getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
        GroupChatItem.ResultBean group = new Gson().fromJson(kept, GroupChatItem.ResultBean.class);
        // Stored group: streamer list of only 8, owner 9, ctime in seconds near now, and mtime not
        // earlier than ctime.
        assertEquals(Arrays.asList("8"), group.getStreamer_list());
        assertEquals("9", group.getOwner());
        assertTrue("seconds", Math.abs(System.currentTimeMillis() / 1000 - group.getCtime()) < 60 && group.getMtime() >= group.getCtime());

        List<Long> members = new ArrayList<>();
        for (Chat member : list(cb -> ChainUtil.getGroupMembers("chat", null, gk, PVK, cb)))
            members.add(member.AccountID);
        // Members must come back as 7, 8, 9, in that order.
        assertEquals(Arrays.asList(7L, 8L, 9L), members);
    }

    @Test
    public void joiningABotFollowsItAndListsTheMember() throws Exception {
        String bot = id(cb -> ChainUtil.createBot("bot", "7", PVK, "helper", 0, 0, "", "", 0, 0, cb));
        // Bot created by 7, which 8 then joins.
        assertTrue(state(cb -> ChainUtil.BotJoinApi("bot", "8", bot, PVK, cb)));

        List<Chat> seenBy8 = list(cb -> ChainUtil.getBotItemApi("bot", null, "8", bot, PVK, cb));
        // The bot item is read per viewer: for 8 its JSON Message is followed with an editTime in
        // seconds near now, and for 9 it is not followed.
        assertTrue(new Gson().fromJson(seenBy8.get(0).Message, Bot.ResultBean.class).isFollowed());
        assertTrue("seconds", Math.abs(System.currentTimeMillis() / 1000 - seenBy8.get(0).editTime) < 60);
        List<Chat> seenBy9 = list(cb -> ChainUtil.getBotItemApi("bot", null, "9", bot, PVK, cb));
        assertFalse(new Gson().fromJson(seenBy9.get(0).Message, Bot.ResultBean.class).isFollowed());

        List<Long> members = new ArrayList<>();
        for (Chat member : list(cb -> ChainUtil.getBotMembers("bot", null, bot, PVK, cb)))
            members.add(member.AccountID);
        // Only that 8 is among the members is checked, not the order or the full list.
        assertTrue(members.toString(), members.contains(8L));
    }

    private List<Chat> roomList() throws InterruptedException {
        // Reads the room between 7 and 8 with the same arguments each time, so the reads before
        // and after the delete see the same room.
        return list(cb -> ChainUtil.getChatMessageList("chat", "7", false, null, "8", PVK, "-1", 1000, cb));
    }

    /**
     * For calls whose callback reports only success. The one-element array carries the flag out of
     * the lambda, and the latch makes the read wait for the callback.
     */
    private static boolean state(Call<StateCallback> call) throws InterruptedException {
        boolean[] ok = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        call.run(success -> {
            ok[0] = success;
            done.countDown();
        });
        awaitOnMain(done);
        return ok[0];
    }

    /**
     * For listing calls: asserts success inside the callback, copies its chats, and waits the same
     * way as state.
     */
    private static List<Chat> list(Call<ChainListCallback> call) throws InterruptedException {
        List<Chat> got = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        call.run((success, chats) -> {
            assertTrue(success);
            got.addAll(chats);
            done.countDown();
        });
        awaitOnMain(done);
        return got;
    }
}
