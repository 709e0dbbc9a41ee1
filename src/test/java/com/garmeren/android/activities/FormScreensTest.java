/*
 * Drives the small add and edit forms end to end against the test server, each opened the way the
 * app opens it: an action command, a post's go method or a screen's own start method. Each test
 * types into the form, checks that an empty or incomplete form stays open, submits, waits for the
 * screen to finish, and then reads back what the server stored. The helpers find a form's edit
 * boxes when it has no layout ids and fetch the user's own event by title. The base class supplies
 * the server data, the screen builder and the waits.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The small forms that add to a channel or an event: a circle, an app, a campaign, a profile item, a stream url, a poll, a reply. */
public class FormScreensTest extends PostsTestBase {

    /**
     * A plain support-library activity, built through the whole create, start and resume cycle,
     * that serves only as the screen the start methods are called from; the intent it starts is
     * then taken with next and built with open.
     */
    private static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The edit box at index of a form built in code. */
    private static EditText box(Activity form, int index) {
        // Forms built in code sit under the window's content frame. The frame's first child is
        // either a lone edit box or a layout that holds the boxes.
        ViewGroup content = form.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        // A lone edit box is returned whatever index is asked for. Otherwise the child at index is
        // cast, so a child that is not an EditText throws ClassCastException. An empty content
        // frame gives a null root, which throws NullPointerException on the cast.
        return (EditText) (root instanceof EditText ? root : ((ViewGroup) root).getChildAt(index));
    }

    /** The user's own event of that title, as the event picker lists them. */
    private static Event mine(String title) throws InterruptedException {
        // The list arrives on a callback, so the result goes through an AtomicReference and a
        // latch that blocks the test until the callback has fired once.
        AtomicReference<List<Event>> mine = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        EventProxy.getInstance().getList(String.valueOf(AppConfiguration.get().ACCOUNT_ID), 7, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                mine.set(events);
                listed.countDown();
            }
        });
        await(listed);
        // The first event whose DeviceName equals title is returned. If none matches, get() throws
        // NoSuchElementException, which fails the test.
        return mine.get().stream().filter(e -> title.equals(e.DeviceName)).findFirst().get();
    }

    @Test
    public void circleIsMadeAndFollowed() throws Exception {
        Event channel = event("title", "Friends");
        FragmentActivity home = host();
        ActivityHelper.executeActionCommand(home, channel, "addCircle://");
        ContainerActivity form = open(next(home));
        done(form); // no title yet
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Climbers");
        done(form);
        waitUntil(form::isFinishing);
        // The success toast is read from the latest toast, so it must be the last toast the form
        // showed before finishing.
        assertEquals(form.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        Event circle = mine("Climbers");
        // The stored circle must carry startup 51 and exactly one follower.
        assertEquals(51, circle.StartUp.intValue());
        assertEquals(1, circle.TotalFollower.intValue());
    }

    @Test
    public void campaignWithALinkCoverIsCreatedWithThatCover() throws Exception {
        Event categories = event("title", "Categories");
        // Art is made a child of Categories through originalid. Campaigns points at Categories
        // with "#kmenu=", and that is where the category picker gets its rows.
        event("title", "Art", "originalid", String.valueOf(categories.ID));
        Event campaigns = event("title", "Campaigns", "startup", "33", "transferinfo", "#kmenu=" + categories.ID);
        FragmentActivity home = host();
        ActivityHelper.goPost(home, campaigns);
        FragmentActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Mural");
        ((EditText) form.findViewById(R.id.description_edit_box)).setText("Paint the wall");
        shadowOf(form).clickMenuItem(R.id.action_next);
        // After each page change the main looper is idled so the next page's views exist before
        // the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.goal_edit_box)).setText("500");
        form.findViewById(R.id.category_edit_box).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pick(1); // Art
        shadowOf(form).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.preview_image_view).performClick();
        pick(2); // Link
        Intent enter = next(form);
        Activity link = open(enter);
        ((EditText) link.findViewById(R.id.text_box)).setText("http://localhost/mural.jpg");
        done(link);
        // Robolectric does not deliver an activity's result by itself, so the link screen's result
        // code and intent are handed to the campaign form's onActivityResult by hand.
        shadowOf(form).receiveResult(enter, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        done(form);
        waitUntil(form::isFinishing);
        // Only the cover typed into the link screen is checked; the stored CoverUrl must equal it
        // exactly.
        assertEquals("http://localhost/mural.jpg", mine("Mural").CoverUrl);
    }

    @Test
    public void appIsAddedToTheAppsChannel() throws Exception {
        Event apps = event("title", "Apps", "startup", "40");
        FragmentActivity home = host();
        ActivityHelper.goPost(home, apps);
        Activity form = open(next(home));
        // The form's text must show the channel's title, which tells the test the form was opened
        // for Apps.
        assertTrue(texts(form.getWindow().getDecorView()).contains("Apps"));
        box(form, 0).setText("Maps");
        done(form); // no address yet
        assertFalse(form.isFinishing());

        box(form, 1).setText("https://maps.example");
        box(form, 2).setText("Find places");
        done(form);
        waitUntil(form::isFinishing);
        // The first chat in the channel is taken, so the channel must hold no other chats. Box 0
        // becomes the Title and box 1 the PageUrl.
        Chat app = chatsIn(apps.ID).get(0);
        assertEquals("Maps", app.Title);
        assertEquals("https://maps.example", app.PageUrl);
    }

    @Test
    public void profileItemIsEditedInPlace() throws Exception {
        Long profile = AppConfiguration.get().PROFILE_ID;
        // The item is posted with photoid 3, and the same 3 is passed to the start method.
        Chat bio = post(profile, "title", "Bio", "message", "Hello", "photoid", "3");
        FragmentActivity wepro = host();
        ChangeItemActivity.newInstance(wepro, profile, bio.ID, 3);
        Activity form = open(next(wepro));
        // The box is filled with the stored message after the screen opens. The test waits for
        // "Hello" before typing so the typed text is not replaced when that fill arrives.
        waitUntil(() -> "Hello".equals(box(form, 0).getText().toString()));
        assertTrue(texts(form.getWindow().getDecorView()).contains("Bio"));
        box(form, 0).setText("Hello from the lake");
        done(form);
        waitUntil(form::isFinishing);
        Chat edited = read(bio.ID);
        assertEquals("Hello from the lake", edited.Message);
        // The edit must keep the item's PhotoID of 3 while it changes only the message.
        assertEquals(3, edited.PhotoID.intValue());
    }

    @Test
    public void streamUrlIsHandedBack() throws Exception {
        FragmentActivity room = host();
        RelayActivity.goRelayUrl(room, 101);
        Activity box = open(next(room));
        done(box); // nothing typed
        assertFalse(box.isFinishing());
        box(box, 0).setText(" rtmp://localhost/live/1 ");
        // No wait is needed here: the form finishes during done itself and makes no server call.
        done(box);
        assertTrue(box.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
        // The typed value loses its leading and trailing spaces before it is returned in the "url"
        // extra.
        assertEquals("rtmp://localhost/live/1", shadowOf(box).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void textPollIsPreviewedThenPublishedInTheEvent() throws Exception {
        Event quiz = event("title", "Quiz night");
        FragmentActivity home = host();
        ActivityHelper.executeActionCommand(home, quiz, "addQuiz://radius=0&selection=2&photoid=0");
        FragmentActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.question_text_pull_et)).setText("Tea or coffee?");
        ((EditText) form.findViewById(R.id.option1_text_pull_et)).setText("Tea");
        ((EditText) form.findViewById(R.id.option2_text_pull_et)).setText("Coffee");
        // Next shows a preview page, and its publish button only exists once that page is built.
        form.findViewById(R.id.next_btn).performClick();
        waitUntil(() -> form.findViewById(R.id.publish_btn) != null);
        // The preview shows the question as typed but the options in lower case: "Tea" shows as
        // "tea".
        assertTrue(texts(form.getWindow().getDecorView()).containsAll(List.of("Tea or coffee?", "tea", "coffee")));
        form.findViewById(R.id.publish_btn).performClick();
        waitUntil(form::isFinishing);
        Chat poll = chatsIn(quiz.ID).get(0);
        assertEquals("Tea or coffee?", poll.Title);
        assertEquals(50, poll.Type.intValue());
        assertEquals(2, poll.SubType.intValue());
        // Each option is stored as "#n=option" followed by a space, so two options give "#1=tea
        // #2=coffee " with a trailing space.
        assertEquals("#1=tea #2=coffee ", poll.ExtraInfo);
    }

    @Test
    public void replyToAnEventIsSentAndClosesTheForm() throws Exception {
        Event place = event("title", "Noodle bar");
        FragmentActivity restaurant = host();
        // The reply screen is started for the place with null for the first three arguments.
        ReplyEventActivity.goEvent(restaurant, null, null, null, place.ID, 2);
        Activity form = open(next(restaurant));
        done(form); // nothing typed
        assertFalse(form.isFinishing());
        box(form, 0).setText("Great soup");
        done(form);
        waitUntil(form::isFinishing);
        List<Comment> replies = commentsOn(place.ID, place.ID);
        // Replies are read on the place itself, and exactly one must exist after the first submit
        // is refused.
        assertEquals(1, replies.size());
        assertEquals("Great soup", replies.get(0).Message);
    }
}
