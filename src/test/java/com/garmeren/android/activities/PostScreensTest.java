/*
 * Robolectric tests of a post's page and the screens around it. Each test creates channels and
 * posts through the PostsTestBase helpers. It then launches the page from a bare FragmentActivity
 * host: goActivity or goItem starts it, next(host) takes the started intent and open() builds the
 * screen. Results are checked on screen with waitUntil, or against server records with eventually,
 * chatsIn, commentsOn and read. Tests that change AppConfiguration fields put them back in a
 * finally block, so later tests see the expected values.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** A post opened from its channel: its page, comments, likes, forwarding, sticking it to the top, the immersive page. */
public class PostScreensTest extends PostsTestBase {

    /**
     * Returns once the list has at least two items: the post's header at position 0 and its action
     * row at position 1, which the tests read through item(list, 1).
     */
    private ItemActivity openPost(Event channel, Chat chat) throws Exception {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemActivity.goActivity(host, channel.ID, chat.ID);
        ItemActivity item = open(next(host));
        RecyclerView list = item.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        return item;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void openedPostShowsItselfAndTakesAComment() throws Exception {
        Event channel = event("title", "Picnic");
        Chat chat = post(channel.ID, "title", "Sandwiches", "message", "Bring some");
        ItemActivity item = openPost(channel, chat);
        RecyclerView list = item.findViewById(R.id.list_view);
        // the box in the window takes a tap, and the keyboard's action key, Send, sends what was typed
        EditText box = item.findViewById(R.id.comment_edit_box);
        tap(item, box);
        EditorInfo keyboard = new EditorInfo();
        InputConnection typed = box.onCreateInputConnection(keyboard);
        // onCreateInputConnection fills keyboard. The masked value equals IME_ACTION_SEND only
        // when the action is Send and the no-enter flag is not set.
        assertEquals(EditorInfo.IME_ACTION_SEND, keyboard.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));
        for (String comment : new String[] {"Lovely", "Fresh"}) {
            // commitText with cursor position 1 puts the cursor after the text. The editor action
            // then sends it, as the keyboard's key would.
            typed.commitText(comment, 1);
            typed.performEditorAction(EditorInfo.IME_ACTION_SEND);
            waitUntil(() -> texts(list).contains(comment));
        }
        assertTrue(texts(item.getWindow().getDecorView()).contains("Sandwiches"));
        assertTrue(texts(item(list, 0)).contains("Bring some"));
        // its header dates it when it was posted
        assertTrue(((TextView) item(list, 0).findViewById(R.id.item_tip_view)).getText().toString().endsWith(DateUtil.getDateTimeAgo12(item, chat.CreateTime)));
        // The box is emptied after each send.
        assertEquals("", box.getText().toString());
        // an empty comment sends nothing
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Two comments, "Lovely" and "Fresh"; the empty send added none.
        assertEquals(2, commentsOn(channel.ID, chat.ID).size());
    }

    @Test
    public void photoPollOpensWithItsQuestion() throws Exception {
        Event channel = event("title", "Polls");
        // as the photo poll form posts a two-photo poll: type 50, geocode "0,0,1", the photos in extrainfo
        Chat chat = post(channel.ID, "title", "Which one?", "type", "50", "geocode", "0,0,1", "subtype", "2",
                "extrainfo", "#1=http://localhost:8089/a.jpg #2=http://localhost:8089/b.jpg");
        ItemActivity item = openPost(channel, chat);
        RecyclerView list = item.findViewById(R.id.list_view);
        assertTrue(texts(item(list, 0)).contains("Which one?"));
    }

    @Test
    public void likingAnotherUsersPostMarksItAndRecordsTheLike() throws Exception {
        Event channel = event("title", "Picnic");
        // The post is made by the first signed-up user and the page is opened by the second, so
        // the like is on another user's post.
        signUp("bob@example.com", "secret");
        Chat chat = post(channel.ID, "title", "Sandwiches");
        signUp("cy@example.com", "secret");
        ItemActivity item = openPost(channel, chat);
        RecyclerView list = item.findViewById(R.id.list_view);
        View like = item(list, 1).findViewById(R.id.action_like_btn);
        like.performClick();
        // The list grows from two items to three as the like's comment is added.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // the row shown now, rebound with the like's comment, marks the like in red
        assertEquals(Color.RED, ((TextView) item(list, 1).findViewById(R.id.action_like_txt)).getCurrentTextColor());
        List<Comment> comments = commentsOn(channel.ID, chat.ID);
        assertEquals(1, comments.size());
        assertEquals(2, (int) comments.get(0).CommentType);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void forwardedPostIsPostedInThePickedChannel() throws Exception {
        Event channel = event("title", "Picnic");
        Event target = event("title", "Food");
        Chat chat = post(channel.ID, "title", "Sandwiches", "type", "8"); // a map post: its page opens with the map header
        ItemActivity item = openPost(channel, chat);
        // in the window the header fits, its map as wide as the page, and the row with the forward button is under it
        RecyclerView list = item.findViewById(R.id.list_view);
        View header = list.getLayoutManager().findViewByPosition(0);
        Rect head = new Rect(), map = new Rect(), actions = new Rect();
        assertTrue(header.getGlobalVisibleRect(head) && header.findViewById(R.id.item_map_container).getGlobalVisibleRect(map) && list.getLayoutManager().findViewByPosition(1).getGlobalVisibleRect(actions));
        // Checks three things: the header's visible height equals its full height, the map spans
        // the list's width with a height above 0, and the action row starts at or below the map's
        // bottom.
        assertTrue(head.height() == header.getHeight() && map.width() == list.getWidth() && map.height() > 0 && actions.top >= map.bottom);
        item(list, 1).findViewById(R.id.action_forward_btn).performClick();
        // pick(0) takes the first option of the forward choices, and pickEvent then picks the
        // target channel by its title.
        pick(0); // forward to a channel
        pickEvent(item, next(item), "Food");

        eventually(() -> !chatsIn(target.ID).isEmpty());
        Chat forwarded = chatsIn(target.ID).get(0);
        assertEquals("Sandwiches", forwarded.Title);
        // The forwarded copy keeps the title and points back at the original through ReferenceID.
        assertEquals(chat.ID, forwarded.ReferenceID);
    }

    @Test
    public void stuckForumPostIsListedFirst() throws Exception {
        Event forum = event("title", "Forum", "startup", "29");
        Chat rules = post(forum.ID, "title", "Rules");
        post(forum.ID, "title", "Hello");
        // Before the stick, the newer post comes first, so finding "Rules" first later shows the
        // stick's effect.
        assertEquals("Hello", chatsIn(forum.ID).get(0).Title);
        ItemActivity item = openPost(forum, rules);
        shadowOf(item).clickMenuItem(R.id.action_option);
        pick(2); // stick to the top
        // The stick sets the post's SubType to 100.
        eventually(() -> read(rules.ID).SubType == 100);

        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(host, forum.ID);
        Activity timeline = open(next(host));
        RecyclerView topics = timeline.findViewById(R.id.list_view);
        // Waits for more than two rows before reading position 0.
        waitUntil(() -> topics.getAdapter() != null && topics.getAdapter().getItemCount() > 2);
        assertTrue(texts(item(topics, 0)).contains("Rules"));
    }

    @Test
    public void poolliveAppsOptionItemOnTheUsersOwnPostSticksItToTheTop() throws Exception {
        // The finally block sets APP back to "garmeren", not to whatever value it held before.
        AppConfiguration.get().APP = "poollive"; // as the poollive app's config names it
        try {
            Event forum = event("title", "Forum", "startup", "29");
            Chat rules = post(forum.ID, "title", "Rules");
            ItemActivity item = openPost(forum, rules);
            // Calls onMenuItemSelected with the options panel feature directly, in place of a
            // click on the menu item.
            item.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(item).getOptionsMenu().findItem(R.id.action_option));
            pick(1); // stick to the top: the poollive app's list has no copy line
            eventually(() -> read(rules.ID).SubType == 100);
        } finally {
            AppConfiguration.get().APP = "garmeren";
        }
    }

    @Test
    public void postOfTheImmersiveKindOpensUnderAClearStatusBar() throws Exception {
        Event channel = event("title", "Zodiac");
        Chat chat = post(channel.ID, "title", "Aries", "type", "81", "subtype", "16");
        chatsIn(channel.ID); // the channel's list keeps its posts for the pages
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goItem(host, channel, chat);
        ItemActivity item = open(next(host));
        // goItem chose the immersive page for this post's type and subtype.
        assertEquals(ItemImmerseActivity.class, item.getClass());
        assertEquals(Color.TRANSPARENT, item.getWindow().getStatusBarColor());
        // The fullscreen-layout flag lets the page draw under the transparent status bar.
        assertTrue((item.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertTrue(texts(item.getWindow().getDecorView()).contains("Aries"));
    }

    @Test
    public void aClosedCatPageNoLongerTakesAnotherPostsEdit() throws Exception {
        Event channel = event("title", "Cats");
        Chat cat = post(channel.ID, "title", "Tom", "message", "Naps all day", "type", "81", "subtype", "23");
        chatsIn(channel.ID);
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goItem(host, channel, cat);
        // Built with its own controller rather than open(), so the test can pause, stop and
        // destroy it below.
        ActivityController<ItemImmerseActivity> page = Robolectric.buildActivity(ItemImmerseActivity.class, next(host)).setup();
        RecyclerView list = page.get().findViewById(R.id.list_view);
        TextView[] message = new TextView[1];
        // The one-element array lets the lambda hand out the message view. The view is kept after
        // the page is destroyed, so the test can check that its text never changes.
        waitUntil(() -> row(list, 0) != null && "Naps all day".equals((message[0] = row(list, 0).findViewById(R.id.message_view)).getText().toString()));
        page.pause().stop().destroy();
        Chat other = post(channel.ID, "title", "Note", "message", "Edited elsewhere");
        // The event names a different post and arrives only after the page is gone. Idling
        // delivers it, and the kept view must still show the cat's message.
        EventBus.getBus().post(new ChatChangedEvent(0, other)); // as EditChatActivity posts a saved edit
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Naps all day", message[0].getText().toString());
    }

    @Test
    public void aHoroscopeWithoutAGeneOpensItsPage() throws Exception {
        Event channel = event("title", "Horoscopes");
        Chat chat = post(channel.ID, "title", "Leo", "type", "81", "subtype", "29");
        chatsIn(channel.ID);
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The finally block sets the account name back to null for the other tests.
        AppConfiguration.get().EOS_ACCOUNT_NAME = "ann"; // the shipped config gives every user a chain account
        try {
            ActivityHelper.goItem(host, channel, chat);
            ItemActivity item = open(next(host));
            // Without a gene, the page shows the generation label followed by "0".
            assertTrue(texts(item.getWindow().getDecorView()).contains(item.getString(R.string.generation) + "0"));
        } finally {
            AppConfiguration.get().EOS_ACCOUNT_NAME = null;
        }
    }
}
