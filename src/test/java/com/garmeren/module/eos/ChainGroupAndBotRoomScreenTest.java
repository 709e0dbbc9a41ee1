/*
 * Robolectric tests, on a 411 by 891 dp screen, of chain-backed group and bot rooms. Rooms, bots
 * and messages are made either on screen through the create forms or directly with ChainUtil calls
 * against CONTRACT signed with PVK, where id waits for a callback's ID. Screens are started from
 * host() and taken up with openStarted. The private helpers work in a chain: create fills a form,
 * search runs a query and requires exactly one result, and openFound taps that result until a room
 * starts. longPressFirst and forwardBoth drive a row's menu and the multi-select forward. Tests
 * that change AppConfiguration.profileBotId put it back in finally, since the configuration is
 * shared.
 */
package com.garmeren.module.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.WebRtcVideoActivity;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.module.eos.activity.BotSearchActivity;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.eos.activity.CreateGroupRoomActivity;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.activity.GroupSearchActivity;
import com.garmeren.module.eos.activity.RoomEditActivity;
import com.garmeren.module.eos.adapter.ChainChatListAdapter;
import com.garmeren.module.eos.fragment.CreateStandardRoomFragment;
import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Group and bot rooms made on their forms (the channel's "addChatGroup://" and "AddBot://" commands), found with the
 * channel's search screen and written in.
 */
@Config(qualifiers = "w411dp-h891dp")
public class ChainGroupAndBotRoomScreenTest extends ChainScreenTestBase {

    /** Names the room on its form, goes on to the members and makes it with none picked. */
    private void create(CreateGroupRoomActivity form, String name, String done) throws InterruptedException {
        forget(form);
        ((EditText) form.findViewById(R.id.edt_group_name)).setText(name);
        // Next moves the form from the name step to the member step. Idling lets that change run
        // before Done is clicked, so Done acts on the member step with no one picked.
        shadowOf(form).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.action_done);
        // Both the toast and the form finishing must hold, so a toast from a form that stays open
        // does not pass.
        waitFor(done, () -> done.equals(ShadowToast.getTextOfLatestToast()) && form.isFinishing());
    }

    /**
     * setQuery with submit true runs the search as if the keyword were entered. The exact count of
     * one makes sure the keyword matches only the room made in this test.
     */
    private static void search(Activity search, String keyword, String name) throws InterruptedException {
        ((SearchView) search.findViewById(R.id.search_box)).setQuery(keyword, true);
        waitFor("the found room", () -> texts(search).contains(name));
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    /** Taps the found row until it opens the room: a row searched again opens it once its new answer is bound. */
    private ChainChatRoomActivity openFound(Activity search) throws InterruptedException {
        RecyclerView rows = search.findViewById(R.id.list_view);
        waitFor("the room opened from its row", () -> {
            // peek does not consume the started intent, so the row is tapped only while nothing
            // has started yet. That leaves one start for openStarted to take.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null)
                rows.getChildAt(0).performClick();
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        return openStarted(ChainChatRoomActivity.class);
    }

    @Test
    public void madeGroupIsFoundAndChattedIn() throws Exception {
        Event channel = chainChannel(15);
        CreateGroupRoomActivity.createGroupRoom(host(), channel);
        CreateGroupRoomActivity form = openStarted(CreateGroupRoomActivity.class);
        // The check below shows that Next without a name kept the standard room fragment in place.
        shadowOf(form).clickMenuItem(R.id.action_next); // no name yet: the form stays
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CreateStandardRoomFragment);
        // "Group created" is the toast the group form shows after it makes the room.
        create(form, "Chess club", "Group created");

        GroupSearchActivity.search(host(), "Search", "", channel.ID, new ArrayList<>());
        GroupSearchActivity search = openStarted(GroupSearchActivity.class);
        search(search, "chess", "Chess club");

        // the found row opens the room once its members are known here (EosGroupItemViewHolder): the first time, open it
        // as the row does, with the row's keys
        List<Chat> found = new ArrayList<>();
        // Repeats the row's own search with the channel's Radius and the current account, to get
        // the same Chat the row holds.
        ChainUtil.searchGroupByKeyword(CONTRACT, AppConfiguration.get().ACCOUNT_ID, null, PVK, channel.Radius, "chess", (ok, chats) -> found.addAll(chats));
        waitFor("the search answer", () -> found.size() == 1);
        Chat group = found.get(0);
        // Style 1 opens as room type 2 and any other style as type 5; the row's onChain extra info
        // and tag_Action give the contract and the group key.
        ChainChatRoomActivity.goGroupChatRoom(host(), group.Style == 1 ? 2 : 5, group.getExtraInfo("onChain"), group.Title, group.tag_Action, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        waitFor("the room's bar", () -> room.findViewById(R.id.action_bottom_bar) != null && texts(room).contains("Chess club"));
        // sendTenOnScreen sends the room ten messages; "message 10" is looked for when the room is
        // reopened.
        sendTenOnScreen(room);

        // The search runs again on the same search screen, now that the members are known here.
        search(search, "chess", "Chess club"); // searched again, its row now opens the room
        ChainChatRoomActivity again = openFound(search);
        waitFor("the rows read back", () -> texts(again).contains("message 10"));
    }

    @Test
    public void memberPickerClosedBeforeItsMembersComeLeavesNoDialog() throws Exception {
        // id waits for createGroup's callback and returns the new group's key, which the picker is
        // given below.
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", String.valueOf(user.ID), PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        // "@" typed in the room's chat bar opens the member picker, which waits for the members
        ContainerActivity.goForAtResult(host(), ContainerActivity.FRAGMENT_AT_CONTACT_FRAGMENT, 56, "Select member", CONTRACT, gk);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Created and started but never resumed, and the looper is not idled, so the members have
        // not come yet.
        ActivityController<ContainerActivity> picker = Robolectric.buildActivity(ContainerActivity.class, next).create().start();
        picker.stop().destroy(); // closed at once, before the members come
        // The dialog the picker showed while waiting must be closed by its destroy.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void groupStoryRoomIsWrittenIn() throws Exception {
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", String.valueOf(user.ID), PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        ChainChatRoomActivity.goGroupChatRoom(host(), 5, CONTRACT, "Chess club", gk, false);
        // Ten messages are sent, then the room is reopened with the same key; a count of 10 shows
        // all of them were stored.
        sendTenOnScreen(openStarted(ChainChatRoomActivity.class));
        ChainChatRoomActivity.goGroupChatRoom(host(), 5, CONTRACT, "Chess club", gk, false);
        RecyclerView again = openStarted(ChainChatRoomActivity.class).findViewById(R.id.list_view);
        waitFor("the rows read back", () -> again.getAdapter() != null && again.getAdapter().getItemCount() == 10);
    }

    @Test
    public void rowsListedNewestFirstShowTheirTimeAfterAGap() {
        Chat newer = new Chat(), older = new Chat(); // as the story room keeps them, newest first
        newer.CreateTime = 1200L;
        older.CreateTime = 1000L;
        // The list is newest first, with 1200 before 1000. After setData the older row's
        // ModifyTime is -1, which is what this checks.
        new ChainChatListAdapter(host()).setData(new ArrayList<>(List.of(newer, older)));
        assertEquals(-1L, (long) older.ModifyTime);
    }

    @Test
    public void earlierMessagesArePulledWhileOneTallMessageFillsTheList() throws Exception {
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", String.valueOf(user.ID), PVK, true, "", 0, 1, false, 0, 0, "", "", cb));
        StringBuilder tall = new StringBuilder("a long one");
        // 80 extra lines, plus the first, give 81 lines, making the row taller than the list on
        // the 891 dp screen.
        for (int i = 1; i <= 80; i++)
            tall.append("\nline ").append(i);
        EosHotNewsBean sent = new EosHotNewsBean(); // as the room sends it; on the chain before the room opens, so the row is the room's answer
        sent.setAccount_id(user.ID);
        // create_time is in seconds, so the milliseconds are divided by 1000.
        sent.setCreate_time(System.currentTimeMillis() / 1000);
        sent.setDescription(tall.toString());
        // The message body is the bean as JSON, as the room itself sends it.
        id(cb -> ChainUtil.sendGroupChatComment(CONTRACT, String.valueOf(user.ID), gk, -1, new Gson().toJson(sent), PVK, cb));
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Chess club", gk, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        RecyclerView list = room.findViewById(R.id.list_view);
        // A single child taller than the list means no other row is in view; the pull below has to
        // fetch earlier messages anyway.
        waitFor("the tall row, taller than the list", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && list.getChildAt(0).getHeight() > list.getHeight());
        ((TwinklingRefreshLayout) room.findViewById(R.id.refresh_layout)).startRefresh();
        // The second item is what the pull brings back.
        waitFor("the earlier rows pulled", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void plainTextPostOfAStoryRoomIsLikedInTheRoomAndOnItsPage() throws Exception {
        String me = String.valueOf(user.ID);
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", me, PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        id(cb -> ChainUtil.sendGroupChatComment(CONTRACT, me, gk, -1, "e4, anyone?", PVK, cb)); // plain text, not a news item
        ChainChatRoomActivity.goGroupChatRoom(host(), 5, CONTRACT, "Chess club", gk, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        RecyclerView rows = room.findViewById(R.id.list_view);
        waitFor("the post", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        View post = rows.getChildAt(0);
        // The like is tapped in the room's row first and on the post's page below.
        tap(room, post.findViewById(R.id.iv_user_like));

        waitFor("the post's page opened", () -> {
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null)
                post.findViewById(R.id.iv_comment_view).performClick(); // once the sender's profile is in
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        // The page is opened from the comment icon of the same row that was liked.
        EosStoryItemActivity page = openStarted(EosStoryItemActivity.class);
        RecyclerView list = page.findViewById(R.id.rl_list);
        waitFor("the page's header", () -> list.getChildCount() > 0);
        // The page's first child is its header, which carries the post's like button.
        tap(page, list.getChildAt(0).findViewById(R.id.iv_user_like));
    }

    @Test
    public void madeBotIsFoundAndPostedIn() throws Exception {
        Event channel = chainChannel(17);
        // FRAGMENT_CREATE_BOT makes the same form activity show the bot form.
        CreateGroupRoomActivity.createBot(host(), channel.ID, CONTRACT, CreateGroupRoomActivity.FRAGMENT_CREATE_BOT);
        // "Success" is the bot form's toast.
        create(openStarted(CreateGroupRoomActivity.class), "Weather bot", "Success");

        BotSearchActivity.search(host(), "Search", "", channel.ID, new ArrayList<>());
        BotSearchActivity search = openStarted(BotSearchActivity.class);
        search(search, "weather", "Weather bot");
        ChainChatRoomActivity room = openFound(search);
        ChainChatRoomScreenTest.send(room, "Sunny at noon");
        waitFor("the posted row", () -> texts(room).contains("Sunny at noon"));

        // The same found row opens a new room activity, so the post has to be read back rather
        // than kept from the first room.
        ChainChatRoomActivity again = openFound(search);
        waitFor("the post read back", () -> texts(again).contains("Sunny at noon"));
    }

    @Test
    public void botSearchIsRebuiltWhenThePhoneTurns() throws Exception {
        BotSearchActivity.search(host(), "Search", "", chainChannel(17).ID, new ArrayList<>());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs create, start and resume.
        ActivityController<BotSearchActivity> search = Robolectric.buildActivity(BotSearchActivity.class, next).setup();
        try {
            search.recreate(); // the system rebuilds the screen, e.g. when the phone turns
            shadowOf(Looper.getMainLooper()).idle();
            // No query was entered, so the rebuilt search lists zero rows; its adapter must exist
            // again after recreate.
            assertEquals(0, ((RecyclerView) search.get().findViewById(R.id.list_view)).getAdapter().getItemCount());
        } finally {
            search.pause().stop().destroy();
        }
    }

    @Test
    public void likeOnAPlainTextStoryOfABotLeavesTheRoomOpen() throws Exception {
        String me = String.valueOf(user.ID), favourites = AppConfiguration.get().profileBotId;
        String botId = id(cb -> ChainUtil.createBot(CONTRACT, me, PVK, "Weather bot", 0, 0, "", "", 0, 0, cb));
        id(cb -> ChainUtil.sendBotChatComment(CONTRACT, me, botId, -1, "Sunny at noon", PVK, me, true, cb)); // plain text, not a story's json
        // favourites holds the earlier value so the finally block can restore it.
        AppConfiguration.get().profileBotId = CONTRACT; // the like goes to the favourites bot
        try {
            ChainChatRoomActivity.goBotChatRoom(host(), 3, CONTRACT, botId, me, "Weather bot"); // its story room
            ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
            RecyclerView list = room.findViewById(R.id.list_view);
            // The view holder at position 0 is waited for, so the click lands on a bound row.
            waitFor("the story's row", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && !texts(room).isEmpty()
                    && list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_user_like).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The room must stay open after a like on a story whose message is not JSON.
            assertFalse(room.isFinishing());
        } finally {
            AppConfiguration.get().profileBotId = favourites;
        }
    }

    @Test
    public void videoCommentWithACachedThumbnailIsShown() throws Exception {
        String me = String.valueOf(user.ID);
        File thumb = FileUtil.getFile("video", "sea.thumb"); // the clip's thumbnail, kept from an earlier showing
        // Written before the page opens, so the row finds a cached file for the clip; its content
        // is a single byte, not an image.
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[]{1});
        }
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // The comment's JSON carries a description and a video_url path, and the comment is sent
        // to story "story1" of bot "bot1".
        ChainUtil.sendBotItemComment(CONTRACT, "bot1", "story1", me, "{\"description\":\"Look at the waves\",\"video_url\":\"/clips/sea.mp4\"}",
                PVK, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        sent.set(success);
                    }
                });
        // Boolean.TRUE.equals is false both before the callback runs and on a failed send.
        waitFor("the comment sent", () -> Boolean.TRUE.equals(sent.get()));
        Chat story = new Chat();
        story.AccountID = user.ID;
        story.Message = "{\"description\":\"A walk by the sea\"}";
        // Title and tag_Action match the story and bot IDs the comment was sent to, so the page
        // lists that comment.
        story.Title = "story1";
        story.tag_Action = "bot1";
        EosStoryItemActivity.goBot(host(), story, "Ann"); // as a story row's comment button opens it
        EosStoryItemActivity item = openStarted(EosStoryItemActivity.class); // the cached thumbnail handed to the row threw here
        waitFor("the comment's row", () -> texts(item).contains("Look at the waves"));
        assertFalse(item.isFinishing());
    }

    @Test
    public void storyWithTwoYoutubeClipsShowsBothThumbnails() throws Exception {
        // The nanoTime suffix makes both URLs new on each run, so no thumbnail is found in a
        // cache.
        long n = System.nanoTime(); // thumbnails not cached by an earlier showing
        String waves = "https://youtu.be/waves" + n, gulls = "https://youtu.be/gulls" + n;
        // addFrame gives the MediaMetadataRetriever shadow a 4 by 3 bitmap for each URL, so a
        // frame taken from either clip comes back.
        ShadowMediaMetadataRetriever.addFrame(waves, 1, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(gulls, 1, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        Chat story = new Chat(); // as a story row hands it to its comment icon
        story.AccountID = user.ID;
        // video_url holds both clips joined by a comma, and each one needs its own thumbnail.
        story.Message = "{\"description\":\"Two clips\",\"video_url\":\"" + waves + "," + gulls + "\"}";
        story.Title = "story1";
        story.ExtraInfo = "#onChain=" + CONTRACT;
        EosStoryItemActivity.go(host(), story);
        EosStoryItemActivity item = openStarted(EosStoryItemActivity.class);
        RecyclerView list = item.findViewById(R.id.rl_list);
        waitFor("the story's header", () -> list.getChildCount() > 0);
        ImageView one = list.getChildAt(0).findViewById(R.id.round_img_one), two = list.getChildAt(0).findViewById(R.id.round_img_two);
        // Both image views must get a drawable, not only the first clip's.
        waitFor("both thumbnails", () -> one.getDrawable() != null && two.getDrawable() != null);
    }

    @Test
    public void anotherUsersBotIsWrittenInOnceSubscribed() throws Exception {
        String bob = String.valueOf(peer.ID);
        // The bot is created for the peer, so the signed-in user is not subscribed to it.
        String botId = id(cb -> ChainUtil.createBot(CONTRACT, bob, PVK, "Weather bot", 0, 0, "", "", 0, 0, cb));
        ChainChatRoomActivity.goBotChatRoom(host(), 4, CONTRACT, botId, bob, "Weather bot"); // as the bot's row opens it
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        // Each view is looked up inside the room's bottom bar.
        View subscribe = child(room, R.id.action_bottom_bar, R.id.btn_subscribe), box = child(room, R.id.action_bottom_bar, R.id.message_edit_box),
                send = child(room, R.id.action_bottom_bar, R.id.send_btn);
        waitFor("Subscribe", () -> onScreen(room, subscribe));
        // Before subscribing, neither the message box nor Send is on screen.
        assertFalse(onScreen(room, box) || onScreen(room, send));
        tap(room, subscribe);
        // After the tap the box and Send appear and Subscribe goes away.
        waitFor("the box", () -> onScreen(room, box) && onScreen(room, send) && !onScreen(room, subscribe));
    }

    @Test
    public void likeOnABotStoryOfPlainTextKeepsItsScreen() throws Exception {
        String botId = id(cb -> ChainUtil.createBot(CONTRACT, String.valueOf(user.ID), PVK, "Weather bot", 0, 0, "", "", 0, 0, cb));
        Chat story = new Chat(); // a story of plain text, as a bot's story row hands it to its comment icon
        story.AccountID = user.ID;
        story.Message = "Sunny at noon";
        story.Title = "1";
        story.tag_Action = botId;
        story.ExtraInfo = "#onChain=" + CONTRACT;
        String botBefore = AppConfiguration.get().profileBotId;
        AppConfiguration.get().profileBotId = "profilebot"; // a build that offers the like
        try {
            EosStoryItemActivity.goBot(host(), story, "Ann");
            EosStoryItemActivity item = openStarted(EosStoryItemActivity.class);
            RecyclerView list = item.findViewById(R.id.rl_list);
            waitFor("the story's header", () -> list.getChildCount() > 0);
            tap(item, list.getChildAt(0).findViewById(R.id.iv_user_like));
            // The page must stay open after a like on a story of plain text.
            assertFalse(item.isFinishing());
        } finally {
            AppConfiguration.get().profileBotId = botBefore;
        }
    }

    @Test
    public void forwardedMessageOffersTheUsersGroupsOnly() throws Exception {
        String me = String.valueOf(user.ID), bob = String.valueOf(peer.ID);
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", me, PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        // A group owned by the peer, which the forward list must not offer.
        id(cb -> ChainUtil.createGroup(CONTRACT, "Climbers", bob, PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        // A bot of the user; with the count of one below, it must not be offered either.
        id(cb -> ChainUtil.createBot(CONTRACT, me, PVK, "Weather bot", 0, 0, "", "", 0, 0, cb));
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Chess club", gk, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        ChainChatRoomScreenTest.send(room, "e4, anyone?");
        waitFor("the sent row", () -> texts(room).contains("e4, anyone?"));

        longPressFirst(room, R.string.forward);
        ContainerActivity forward = openStarted(ContainerActivity.class);
        // A group row's text starts with its name followed by " (".
        waitFor("the user's group", () -> texts(forward).stream().anyMatch(row -> row.startsWith("Chess club (")));
        assertFalse(texts(forward).stream().anyMatch(row -> row.startsWith("Climbers")));
        assertEquals(1, ((RecyclerView) forward.findViewById(R.id.list_view)).getAdapter().getItemCount());
        View first = ((RecyclerView) forward.findViewById(R.id.list_view)).getChildAt(0);
        Rect row = new Rect(), bar = new Rect();
        // getGlobalVisibleRect returns false for a view that is not visible at all, which also
        // fails this check.
        assertTrue(onScreen(forward, first) && first.getGlobalVisibleRect(row) && forward.findViewById(R.id.action_bar).getGlobalVisibleRect(bar)
                && row.top >= bar.bottom); // wholly below the bar
    }

    @Test
    public void selectedMessagesAreForwardedOneByOneOrCombined() throws Exception {
        String me = String.valueOf(user.ID);
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", me, PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        String target = id(cb -> ChainUtil.createGroup(CONTRACT, "Go club", me, PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Chess club", gk, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        RecyclerView list = room.findViewById(R.id.list_view);
        ChainChatRoomScreenTest.send(room, "e4, anyone?");
        ChainChatRoomScreenTest.send(room, "Nf3 then");
        waitFor("both sent", () -> texts(room).containsAll(List.of("e4, anyone?", "Nf3 then")) && list.getAdapter().getItemCount() == 2);

        longPressFirst(room, R.string.select_more); // Cancel leaves select mode
        View box = child(room, R.id.action_bottom_bar, R.id.message_edit_box), cancel = child(room, R.id.action_bottom_bar, R.id.cancel_forward);
        tap(room, cancel);
        // Cancel brings the message box back and hides itself.
        assertTrue(onScreen(room, box) && !onScreen(room, cancel));

        // One by one gives the target group two separate rows, one per message.
        forwardBoth(room, R.string.tip_one_by_one);
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Go club", target, false);
        ChainChatRoomActivity group = openStarted(ChainChatRoomActivity.class);
        RecyclerView copies = group.findViewById(R.id.list_view);
        waitFor("the two copies", () -> copies.getAdapter() != null && copies.getAdapter().getItemCount() == 2 && texts(group).containsAll(List.of("e4, anyone?", "Nf3 then")));

        // Combine adds a single third row whose text lists each message after its sender's name.
        forwardBoth(room, R.string.tip_combine_forward);
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Go club", target, false);
        ChainChatRoomActivity again = openStarted(ChainChatRoomActivity.class);
        RecyclerView rows = again.findViewById(R.id.list_view);
        waitFor("the combined row", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3 && texts(again).containsAll(List.of("Ann: e4, anyone?", "Ann: Nf3 then")));
        // Index 2 is the combined row, the third in the target group's list.
        tap(again, rows.getChildAt(2).findViewById(R.id.text_content_view));
        ContainerActivity history = openStarted(ContainerActivity.class);
        // The history screen shows its title together with both original texts.
        waitFor("the history", () -> texts(history).containsAll(List.of(history.getString(R.string.tip_chat_history), "e4, anyone?", "Nf3 then")));
    }

    @Test
    public void combinedVoiceMessageShowsItsTextInTheHistory() throws Exception {
        String me = String.valueOf(user.ID);
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", me, PVK, true, "", 0, 0, false, 0, 0, "", "", cb));
        EosHotNewsBean voice = new EosHotNewsBean(); // a voice message with its typed text, as the room sends it
        voice.setAccount_id(user.ID);
        voice.setCreate_time(System.currentTimeMillis() / 1000);
        voice.setDuration(3);
        voice.setAudio_url("http://localhost/voice.amr");
        voice.setDescription("Listen to this");
        // Wrapping the JSON in brackets makes the message an array of one item, the form of a
        // combined row that opens a history.
        id(cb -> ChainUtil.sendGroupChatComment(CONTRACT, me, gk, -1, "[" + new Gson().toJson(voice) + "]", PVK, cb));
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Chess club", gk, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        RecyclerView rows = room.findViewById(R.id.list_view);
        waitFor("the combined row", () -> rows.getAdapter() != null && rows.getChildCount() == 1);
        // Tapping the combined row's text opens the history screen.
        tap(room, rows.getChildAt(0).findViewById(R.id.text_content_view));
        ContainerActivity history = openStarted(ContainerActivity.class);
        waitFor("the voice message's text", () -> texts(history).contains("Listen to this"));
    }

    /** Long-presses the first row's text and picks the option of the menu that it opens. */
    private static void longPressFirst(Activity room, int option) {
        ((RecyclerView) room.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.text_content_view).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // pick chooses the item of the open menu whose text matches the option's string.
        pick(room.getString(option));
    }

    /**
     * Long-presses the first row's text > Select more (the box gives way to Cancel and Forward), ticks the second row's
     * box, taps Forward, picks how and sends to the user's "Go club" from the forward list.
     */
    private void forwardBoth(ChainChatRoomActivity room, int how) throws InterruptedException {
        RecyclerView list = room.findViewById(R.id.list_view);
        longPressFirst(room, R.string.select_more);
        View forward = child(room, R.id.action_bottom_bar, R.id.forward_multi_btn);
        // In select mode the message box is hidden and both Cancel and Forward are shown.
        assertTrue(!onScreen(room, child(room, R.id.action_bottom_bar, R.id.message_edit_box))
                && onScreen(room, child(room, R.id.action_bottom_bar, R.id.cancel_forward)) && onScreen(room, forward));
        tap(room, list.getChildAt(1).findViewById(R.id.selected_box));
        tap(room, forward);
        pick(room.getString(how));
        ContainerActivity targets = openStarted(ContainerActivity.class);
        RecyclerView rows = targets.findViewById(R.id.list_view);
        // The user owns two groups here, "Chess club" and "Go club", so the forward list has two
        // rows.
        waitFor("the user's groups", () -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2);
        View row = null;
        // Picks the row whose text starts with "Go club ("; if several match, the last one wins.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).stream().anyMatch(text -> text.startsWith("Go club (")))
                row = rows.getChildAt(i);
        tap(targets, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The forward list finishing is taken as the sign that the send went through.
        waitFor("the forward sent", targets::isFinishing);
    }

    @Test
    public void liveFormOffersTheConfiguredAddresses() throws Exception {
        // Loads the test server's hotfix JSON into TransferConfig, which the live form reads its
        // addresses from.
        TransferConfig.get().parseInitData(CommonProxy.getInstance().callSync("http://localhost:" + server.getPort() + "/hotfix/garmeren.json"));
        RoomEditActivity.goLiveSetting(host(), AppConfiguration.get().postId, "gk", 1, 1); // a group room's RTMP live
        RoomEditActivity form = openStarted(RoomEditActivity.class);
        // The stream path is /live/, the user's ID, "_" and one or more digits.
        String stream = "/live/" + user.ID + "_\\d+";
        assertTrue(((EditText) form.findViewById(R.id.edt_push_path)).getText().toString().matches("rtmp://localhost:1935" + stream));
        // The pull path uses http, the same stream path and the .m3u8 suffix.
        assertTrue(((EditText) form.findViewById(R.id.edt_pull_path)).getText().toString().matches("http://localhost" + stream + "\\.m3u8"));
    }

    @Test
    public void joinApplicationIsListedForTheOwnerApartFromTheRoomsMessages() throws Exception {
        String[] gk = new String[1];
        // The group is owned by the peer, so the signed-in user has to apply to join.
        ChainUtil.createGroup(CONTRACT, "Chess club", String.valueOf(peer.ID), PVK, true, "", 0, 0, false, 0, 0, "", "", new IDCallback() {
            @Override
            public void callback(boolean success, String id, String info) {
                gk[0] = id;
            }
        });
        waitFor("the peer's group", () -> gk[0] != null);
        ContainerActivity.groupProfile(host(), CONTRACT, "Chess club", gk[0]);
        ContainerActivity profile = openStarted(ContainerActivity.class);
        waitFor("the join button", () -> texts(profile).contains(profile.getString(R.string.join)));
        profile.findViewById(R.id.btn_join).performClick();
        // The profile closes once the application has been sent.
        waitFor("the application sent", profile::isFinishing);

        AtomicReference<List<Chat>> messages = new AtomicReference<>();
        // Read as the owner, to check that the application added no message to the room.
        ChainUtil.getGroupChatMessageList(CONTRACT, String.valueOf(peer.ID), null, false, gk[0], PVK, null, null, (ok, chats) -> messages.set(chats));
        waitFor("the room's messages", () -> messages.get() != null);
        assertTrue(messages.get().isEmpty()); // no blank row of the application in the room

        ContainerActivity.goApplicationList(host(), CONTRACT, gk[0]);
        ContainerActivity applications = openStarted(ContainerActivity.class);
        RecyclerView rows = applications.findViewById(R.id.list_view);
        // The one row is the signed-in user's application, shown with that user's name.
        waitFor("the applicant's row", () -> rows.getAdapter().getItemCount() == 1 && texts(applications).contains("Ann"));
        rows.getChildAt(0).findViewById(R.id.more_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agree is picked from the row's menu, and the accepted application then leaves the list.
        pick(applications.getString(R.string.Agree));
        waitFor("the accepted application gone", () -> rows.getAdapter().getItemCount() == 0);
    }

    @Test
    public void groupCallOfNineMembersKeepsItsButtonsOnScreen() throws Exception {
        // The user, the peer and seven numbered IDs: 1 + 1 + 7 = 9 members.
        String members = peer.ID + ",9001,9002,9003,9004,9005,9006,9007"; // with the user, nine
        String gk = id(cb -> ChainUtil.createGroup(CONTRACT, "Chess club", String.valueOf(user.ID), PVK, true, members, 0, 0, false, 0, 0, "", "", cb));
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Chess club", gk, false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        // The pager's adapter is waited for as the sign that the action tiles are built.
        waitFor("the room's tiles", () -> ((ViewPager) room.findViewById(R.id.more_action_layout)).getAdapter() != null);
        tap(room, child(room, R.id.action_bottom_bar, R.id.more_btn));
        ArrayList<View> groupCall = new ArrayList<>();
        // Collects every view whose text is the group call label; the first one found is used.
        room.findViewById(R.id.more_action_layout).findViewsWithText(groupCall, room.getString(R.string.group_call), View.FIND_VIEWS_WITH_TEXT);
        // The label's parent is the tile, which carries the click listener.
        tap(room, (View) groupCall.get(0).getParent()); // the first tile: not the premium one
        ContainerActivity select = openStarted(ContainerActivity.class);
        RecyclerView list = select.findViewById(R.id.list_view);
        waitFor("the nine members", () -> list.getAdapter().getItemCount() == 9);
        View audio = select.findViewById(R.id.btn_audio_call);
        // Both call buttons must be on the 891 dp screen while nine member rows are listed.
        assertTrue(onScreen(select, audio) && onScreen(select, select.findViewById(R.id.btn_video_call)));

        // Row 0 is the user's own row, so the peer is row 1.
        View peerRow = list.getChildAt(1); // after the user's own
        waitFor("the peer's row", () -> "Ann".contentEquals(((TextView) peerRow.findViewById(R.id.tv_user_name)).getText()));
        // The peer is selected first, then the audio call is started.
        tap(select, peerRow);
        tap(select, audio);
        waitFor("the call started", select::isFinishing);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebRtcVideoActivity.class.getName(), call.getComponent().getClassName());
        String url = call.getStringExtra("url");
        // For user 7 and peer 8, the URL must begin with the audio page and room=gk and end with
        // "&mList=7,8".
        assertTrue(url, url.startsWith("http://localhost:8089/livemeetinggroupaudio.html?room=" + gk + "&") && url.endsWith("&mList=" + user.ID + "," + peer.ID));
    }
}
