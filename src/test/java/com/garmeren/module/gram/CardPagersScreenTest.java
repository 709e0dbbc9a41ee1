/*
 * Checks that each card pager shows the cards its holders build. It covers the gram pager of a
 * timeline channel, a card channel's per-poster cards with their score, a collection's monster
 * pager, and the news popup, including opening it at a later item and outliving a recreate.
 * event() and post() create fixtures on the server, post() blocking on a latch until the chat API
 * answers. Screens are reached from the launched main screen, and the test idles the main looper
 * until the wanted view appears. The news tests grant camera, audio and storage permissions and
 * call the speech engine's init listener with SUCCESS by hand before reading the pager.
 */
package com.garmeren.module.gram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MonsterActionDownActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The card pagers: each page is the card its holder returns, added to the pager as it is. */
public class CardPagersScreenTest extends LaunchedScreenTestBase {

    @Test
    public void theGramPagerShowsTheChosenChatsAsCards() throws Exception {
        // A type 1 chat posted to the gram channel must come back as the first card's title.
        assertEquals("Sunset", firstGramCardTitle(1, "Sunset"));
    }

    @Test
    public void aType14ChatOnAGramChannelWithNoStyleShowsAsAGramCard() throws Exception {
        // A type 14 chat on the same kind of channel must also show as a gram card.
        assertEquals("Harbour", firstGramCardTitle(14, "Harbour"));
    }

    private String firstGramCardTitle(int type, String title) throws Exception {
        // A channel with transferinfo "#timelineStyle=1" and startup 50 is the one whose timeline
        // shows the gram pager.
        Event channel = event("Grams", "#timelineStyle=1", 50);
        post(channel.ID, type, title);
        ActivityHelper.goEvent(main, channel);
        EventTimelineActivity screen = follow(main, EventTimelineActivity.class);
        AtomicReference<CardView> card = new AtomicReference<>();
        // Each check lays out the whole window, because the pager's children exist only after
        // layout. It then keeps the first page, which must be the CardView its holder returned.
        idleUntil("gram card", () -> {
            ViewGroup pager = laidOut(screen.getWindow().getDecorView()).findViewById(R.id.pager_view);
            card.set(pager != null && pager.getChildCount() > 0 ? (CardView) pager.getChildAt(0) : null);
            return card.get() != null;
        });
        // Returns the card's shown title so each test can compare it with the title it posted.
        return ((TextView) card.get().findViewById(R.id.textView_gram_card_title)).getText().toString();
    }

    @Test
    public void aPostersCardsOpenWithTheirScoreBeforeHisFaceComes() throws Exception {
        // a card channel lists each poster once; his row opens all his cards
        Event quizzes = event("Quizzes", "#card");
        // Two type 50 chats from the same poster should make a single row, and that row opens both
        // of them.
        post(quizzes.ID, 50, "Capital of Peru?");
        post(quizzes.ID, 50, "Capital of Chile?");
        ActivityHelper.goEvent(main, quizzes);
        EventTimelineActivity screen = follow(main, EventTimelineActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_view);
        idleUntil("card row", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The window is laid out so the list has a row view to click.
        laidOut(screen.getWindow().getDecorView());
        list.getChildAt(0).performClick();
        ContainerActivity cards = follow(screen, ContainerActivity.class);
        ViewGroup pager = cards.findViewById(R.id.pager_view);
        TextView score = cards.findViewById(R.id.card_percentage_tv);
        // Waits until both cards are pages and the score text is exactly "0%", a line break, then
        // "Correct".
        idleUntil("the cards and their score", () -> pager.getChildCount() == 2 && "0%\nCorrect".equals(score.getText().toString()));
    }

    @Test
    public void theMonsterPagerShowsTheCollectionsMonsters() throws Exception {
        Event collection = event("Monsters", "");
        post(collection.ID, 78, "Nessie");
        Event place = event("Place", "#collectId=" + collection.ID);
        // The place is a local Event that points at the collection through "#collectId" and has
        // StartUp 78, matching the type of the chat posted; the location passed is 0.0, 0.0.
        place.StartUp = 78;
        MonsterActionDownActivity.newInstance(main, place, 0.0, 0.0);
        MonsterActionDownActivity screen = follow(main, MonsterActionDownActivity.class);
        ViewGroup pager = screen.findViewById(R.id.pager_view);
        idleUntil("monster card", () -> pager.getChildCount() > 0);
        // The first page is the monster card, titled with the chat that was posted.
        CardView card = (CardView) pager.getChildAt(0);
        assertEquals("Nessie", ((TextView) card.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theIbaaPagerShowsTheEventsNewsAsCards() throws Exception {
        // "#Style=53" in transferinfo marks the channel whose news the popup pages through.
        Event news = event("News", "#Style=53");
        post(news.ID, 14, "Rain tomorrow");
        // the news pager reads its news aloud and takes voice: the user allows the recorder
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No chat and no list are given, so the popup works from the channel ID alone.
        IbaaPhotoMessageFragment.show(main, news.ID, null, null, 1);
        idleUntil("news pager", () -> main.getSupportFragmentManager().findFragmentByTag("popibaamessage") != null);
        // The popup is a DialogFragment found by its "popibaamessage" tag.
        DialogFragment pages = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("popibaamessage");
        // the device's speech engine reports that it is ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ViewGroup pager = pages.getView().findViewById(R.id.pager_view);
        // The dialog's own window is laid out on each check, since its pager adds pages only after
        // layout.
        idleUntil("news card", () -> laidOut(pages.getDialog().getWindow().getDecorView()) != null && pager.getChildCount() > 0);
        assertTrue(pager.getChildAt(0) instanceof CardView);
    }

    @Test
    public void theIbaaPagerOpenedAtALaterNewsTurnsOn() throws Exception {
        Event news = event("News", "#Style=53");
        List<Chat> flashes = new ArrayList<>();
        // The ten posts are kept in order, so index 7 is the eighth news.
        for (int i = 0; i < 10; i++)
            flashes.add(post(news.ID, 14, "News " + i));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the user taps the eighth news of the flash list
        IbaaPhotoMessageFragment.show(main, news.ID, flashes.get(7), flashes, IbaaPhotoMessageFragment.AUTOPLAY_CHATLIST);
        idleUntil("news pager", () -> main.getSupportFragmentManager().findFragmentByTag("popibaamessage") != null);
        DialogFragment pages = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("popibaamessage");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ViewPager pager = pages.getView().findViewById(R.id.pager_view);
        // The pager must settle on item 7 with pages added, which shows it opened at the chosen
        // news and not the first.
        idleUntil("the eighth news", () -> laidOut(pages.getDialog().getWindow().getDecorView()) != null && pager.getCurrentItem() == 7 && pager.getChildCount() > 0);
        // the pager turns on to the next news
        pager.setCurrentItem(8);
        // Layout and idling after the turn let the change and anything it posts run before the
        // current item is read.
        laidOut(pages.getDialog().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, pager.getCurrentItem());
    }

    @Test
    public void theIbaaPagerOutlivesATurnOfThePhone() throws Exception {
        Event news = event("News", "#Style=53");
        post(news.ID, 14, "Rain tomorrow");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A host of its own rather than main, so recreate rebuilds only this activity; the finally
        // block destroys it whatever the outcome.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            IbaaPhotoMessageFragment.show(host.get(), news.ID, null, null, 1);
            idleUntil("news pager", () -> host.get().getSupportFragmentManager().findFragmentByTag("popibaamessage") != null);
            // the system rebuilds the screen, e.g. when the phone turns, and the speech engine is ready again
            host.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // The last speech instance is read only after recreate and idling, so an engine made
            // for the rebuilt screen is the one that gets initialised.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
            // The popup fragment must still be in the rebuilt host's fragment manager under its
            // tag.
            assertTrue(host.get().getSupportFragmentManager().findFragmentByTag("popibaamessage") != null);
        } finally {
            host.pause().stop().destroy();
        }
    }

    private static Event event(String title, String transferInfo) throws InterruptedException {
        // Channels that need no startup value get 0.
        return event(title, transferInfo, 0);
    }

    private static Event event(String title, String transferInfo, int startUp) throws InterruptedException {
        return ServerTestBase.addEvent(title, new NameValue("startup", startUp), new NameValue("transferinfo", transferInfo));
    }

    private static Chat post(Long eventId, int type, String title) throws InterruptedException {
        // Title and message carry the same text, and the file URL ends in the type, so a type 14
        // chat points at 14.jpg on localhost and every card has an image.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", type));
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", title));
        params.add(new NameValue("fileurl", "http://localhost/" + type + ".jpg"));
        AtomicReference<Chat> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The chat API answers through a callback. The latch blocks until it fires, and the Chat
        // returned is the one the server sent back.
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                got.set(chat);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }
}
