package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The "add a bot" button of a channel: its three bots, each made as a room of the channel with the user in it. */
public class CreateBotActivityTest extends LaunchedScreenTestBase {

    @Test
    public void youtubeBotRefusesAWrongCountThenJoinsTheChannelWithItsSearch() throws Exception {
        CreateBotActivity form = openBotForm(0);
        type(form, R.id.title_box, "Cat videos");
        type(form, R.id.maxcount_box, "30");
        type(form, R.id.keyword_box, "cats");
        shadowOf(form).clickMenuItem(R.id.action_next);
        // A count of 30 is outside the range named in the toast, so next is refused and the count
        // is typed again.
        assertEquals("Max result should less than 25 and more than 0.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.maxcount_box, "5");
        shadowOf(form).clickMenuItem(R.id.action_next);
        // Idling lets the accepted next step finish before the greeting box is filled.
        shadowOf(Looper.getMainLooper()).idle();
        type(form, R.id.greet_msg_box, "Ask me for a video");
        shadowOf(form).clickMenuItem(R.id.action_done);

        Like bot = botOf(form);
        assertEquals("Cat videos", bot.Title);
        assertEquals(11, (int) bot.SubType);
        assertEquals(69, (int) bot.Type);
        // The form's fields are stored in the bot's extra info under these keys, with the count
        // kept as text.
        assertEquals("5", bot.getExtraInfo("Bot_yt_max_results"));
        assertEquals("cats", bot.getExtraInfo("Bot_yt_q"));
        assertEquals("Ask me for a video", bot.getExtraInfo("Bot_greetings"));

        // its room shows the search modes of a video bot
        RoomActivity.goActivity(main, bot.ID);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup modes = (ViewGroup) room.findViewById(R.id.room_tag_container);
        // The mode tags are read only after idling, once the room has laid them out.
        assertEquals(4, modes.getChildCount());
        assertEquals("Live", ((TextView) modes.getChildAt(2)).getText().toString());
    }

    @Test
    public void amaAndTranslationBotsJoinTheChannel() throws Exception {
        CreateBotActivity ama = openBotForm(1);
        type(ama, R.id.title_box, "Ask Ann");
        shadowOf(ama).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        // The AMA bot needs only a title; its next page is accepted as it is.
        shadowOf(ama).clickMenuItem(R.id.action_done);
        Like amaBot = botOf(ama);
        assertEquals("Ask Ann", amaBot.Title);
        assertEquals(12, (int) amaBot.SubType);

        CreateBotActivity translation = openBotForm(2);
        type(translation, R.id.greet_msg_box, "I translate to English");
        // The translation bot goes straight to done, and its title is left to the default checked
        // below.
        shadowOf(translation).clickMenuItem(R.id.action_done);
        Like translator = botOf(translation);
        assertEquals("Translation", translator.Title);
        assertEquals(13, (int) translator.SubType);
        assertEquals("I translate to English", translator.getExtraInfo("Bot_greetings"));
    }

    @Test
    public void theOfferedGreetingIsShownAndKeptWhenLeftAsIs() throws Exception {
        CreateBotActivity translation = openBotForm(2);
        // The greeting box comes prefilled, and tapping done without editing must store that same
        // text.
        assertEquals("This is a bot...", ((EditText) translation.findViewById(R.id.greet_msg_box)).getText().toString());
        shadowOf(translation).clickMenuItem(R.id.action_done);
        assertEquals("This is a bot...", botOf(translation).getExtraInfo("Bot_greetings"));
    }

    /** Taps the channel's "botAdd://" button and picks the bot on the given line. */
    private CreateBotActivity openBotForm(int line) throws InterruptedException {
        Event[] channel = new Event[1];
        CountDownLatch loaded = new CountDownLatch(1);
        // The channel is the profile's own event, loaded asynchronously; the array and latch carry
        // it out of the callback.
        EventProxy.getInstance().getEvent(AppConfiguration.get().PROFILE_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                channel[0] = event;
                loaded.countDown();
            }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        ActivityHelper.executeActionCommand(main, channel[0], "botAdd://");
        shadowOf(Looper.getMainLooper()).idle();
        // The command shows a list dialog of bots, and line picks an entry by position, from 0 to
        // 2 in these tests.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(options).performItemClick(line);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails at once if the pick started any screen other than CreateBotActivity.
        assertEquals(CreateBotActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CreateBotActivity.class, next).setup().get();
    }

    private static void type(CreateBotActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Once the form has closed: the newest room of the channel, which the user is a member of. */
    private Like botOf(CreateBotActivity form) throws Exception {
        idleUntil("closing of the form", form::isFinishing);
        CountDownLatch done = new CountDownLatch(1);
        CommandCallback rooms = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        // Lists the channel's rooms with the ":@" command. The callback object holds the results
        // itself, and they are read from rooms.likes once the latch opens.
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":@", null, null, true, rooms);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<Like> likes = rooms.likes;
        assertFalse("no room of the user's in the channel", likes.isEmpty());
        // The first entry is taken as the newest room, the one the closed form just made.
        return likes.get(0);
    }
}
