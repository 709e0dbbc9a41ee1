/*
 * Drives RoomActivity under Robolectric against the test base's server and checks each outcome in
 * the server's chat list, the clipboard, toasts, a started activity or VoicePlayService. The
 * `room` field is shared by the helpers: openRoom creates a room only while it is null, post and
 * posted read its ID and FollowingID, and several tests call makeRoom first to get a fresh room.
 * Messages get into the room either through ChatProxy calls that block on a latch, or through the
 * screen's own chat bar. Voice tests start VoicePlayService by hand from the intent the tapped row
 * issued, advance the main looper so downloads and playback callbacks run, and destroy the service
 * in a finally block.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.room.ChatListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** A room's messages: copy one, send a sticker or a kept favorite from the chat bar, open a document, play a voice message. */
public class RoomMessagesTest extends SignedInTestBase {
    /**
     * The room the tests act in; null until makeRoom or openRoom sets it, or until a test assigns
     * it from a command callback.
     */
    private Like room;

    /**
     * Opens the room screen as another screen would: a bare Activity acts as the caller,
     * goActivity starts the room from it, and the intent that call recorded is opened. A room is
     * created only when none exists yet, so a test that already called makeRoom keeps that room.
     */
    private RoomActivity openRoom() throws Exception {
        if (room == null)
            makeRoom();
        // Robolectric records each activity this caller starts, which lets next take the intent
        // goActivity issued.
        Activity rooms = Robolectric.buildActivity(Activity.class).setup().get();
        RoomActivity.goActivity(rooms, room.ID);
        return open(next(rooms));
    }

    /**
     * Creates a room titled Hikers for the signed-in profile through LikeProxy and blocks until
     * the callback delivers it. The result is passed through an AtomicReference and a latch, so
     * the method returns the callback's value whichever thread runs the callback.
     */
    private void makeRoom() throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Hikers"));
        AtomicReference<Like> made = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(AppConfiguration.get().PROFILE_ID, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                made.set(like);
                done.countDown();
            }
        });
        // The reference is read only after the latch has been counted down, so room holds the
        // callback's value and not the initial null.
        await(done);
        room = made.get();
    }

    /** Posts a message in the room, as a member's chat bar does. */
    private void post(int type, String title, String fileUrl) throws InterruptedException {
        // The message type is sent as given; these tests pass 1 with voice files and 4 with the
        // PDF.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("room", room.ID));
        params.add(new NameValue("type", type));
        // A null title sends no title key at all, which the voice posts rely on; fileurl is sent
        // in every case.
        if (title != null)
            params.add(new NameValue("title", title));
        params.add(new NameValue("fileurl", fileUrl));
        CountDownLatch added = new CountDownLatch(1);
        // Posts under the room's FollowingID, the id posted() reads back, so messages posted here
        // are the ones posted() counts.
        ChatProxy.getInstance().chatApi(room.FollowingID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                added.countDown();
            }
        });
        await(added);
    }

    /**
     * Reads the room's chats from the server, so assertions check what was stored rather than what
     * the screen shows; tests poll it with waitUntil because sends finish asynchronously.
     */
    private List<Chat> posted() {
        return chatList(room.FollowingID, room.ID);
    }

    /**
     * Clicks every item of the latest AlertDialog whose text equals option; when none matches
     * nothing is clicked, and the failure shows only in later assertions. Idling the main looper
     * afterwards runs the work the click posted, such as the copy and its toast.
     */
    private static void pick(String option) {
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (option.equals(options.getAdapter().getItem(i)))
                shadowOf(options).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the given id, or the text view showing the given text, in the tree. */
    private static View find(View view, Object idOrText) {
        // idOrText is an Object: an int R.id arrives boxed as an Integer and can only equal
        // getId(), while a String can only equal a text view's text. The search is depth-first,
        // checks the root first, returns the first match in child order, and returns null when
        // nothing matches.
        if (idOrText.equals(view.getId()) || view instanceof TextView && idOrText.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), idOrText);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the chat bar's action of that label. */
    private static void tapAction(RoomActivity screen, int label) {
        // Opens the chat bar's extra actions, then measures and lays the panel out at 1080 by 600
        // so the views it fills during layout exist before the label is searched for; the click
        // goes to the label's parent, the cell that holds it.
        screen.findViewById(R.id.more_btn).performClick();
        View actions = screen.findViewById(R.id.more_action_layout);
        actions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        actions.layout(0, 0, 1080, 600);
        ((View) find(actions, screen.getString(label)).getParent()).performClick();
    }

    @Test
    public void sentMessageIsCopiedFromItsRow() throws Exception {
        RoomActivity screen = openRoom();
        ((EditText) screen.findViewById(R.id.message_edit_box)).setText("Meet at nine");
        screen.findViewById(R.id.send_btn).performClick();
        // The server count confirms the send completed before the row is used, so the row is the
        // stored message rather than one still being sent.
        waitUntil(() -> posted().size() == 1);
        RecyclerView list = screen.findViewById(R.id.list_view);
        waitUntil(() -> row(list, 0) != null);

        row(list, 0).findViewById(R.id.text_content_view).performLongClick();
        // The long press shows the option dialog through the main looper; idling first makes it
        // the latest dialog that pick reads.
        shadowOf(Looper.getMainLooper()).idle();
        pick(screen.getString(R.string.copy));

        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meet at nine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stickerTappedInTheChatBarIsPosted() throws Exception {
        // a sticker album (an event made from the sticker section) holding one sticker
        Event album = addEvent("Cats", new NameValue("originalid", 135853L),
                new NameValue("hostphotourl", "http://localhost:" + server.getPort() + "/file/cats.png"));
        // The sticker is a chat in the album event, not in the room, posted by the album's event
        // ID with only a fileurl.
        String sticker = "http://localhost:" + server.getPort() + "/file/cat.png";
        List<NameValue> stickerParams = NameValue.list();
        stickerParams.add(new NameValue("fileurl", sticker));
        CountDownLatch added = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(album.ID, null, stickerParams, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                added.countDown();
            }
        });
        await(added);

        RoomActivity screen = openRoom();
        RecyclerView albums = screen.findViewById(R.id.album_view);
        // Waits for the album strip to hold its single album before the sticker panel is opened,
        // so the panel opens with the album already loaded.
        waitUntil(() -> albums.getAdapter() != null && albums.getAdapter().getItemCount() == 1);
        screen.findViewById(R.id.emotion_btn).performClick();
        View pager = screen.findViewById(R.id.sticker_pager);
        // Measures and lays the pager out on every poll, because the pager creates its pages
        // during measure and the icons may arrive only after an earlier pass.
        waitUntil(() -> {
            pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 1080, 600);
            return find(pager, R.id.icon_view) != null;
        });
        find(pager, R.id.icon_view).performClick();

        // Comparing FileUrl with the sticker URL shows the posted message carries the sticker's
        // own file, not the album's cover image.
        waitUntil(() -> posted().size() == 1 && sticker.equals(posted().get(0).FileUrl));
    }

    @Test
    public void pdfMessageOpensInTheBrowser() throws Exception {
        makeRoom();
        String pdf = "http://localhost:" + server.getPort() + "/file/plan.pdf";
        // Posts a type-4 message whose title is the file name and whose fileurl is the PDF served
        // by the test server.
        post(4, "plan.pdf", pdf);
        RoomActivity screen = openRoom();
        RecyclerView list = screen.findViewById(R.id.list_view);
        waitUntil(() -> row(list, 0) != null);
        // Tapping the row's name view is what opens the document; the browser is the next activity
        // started from the room.
        row(list, 0).findViewById(R.id.name_view).performClick();

        BrowserActivity browser = open(next(screen));
        WebView page = (WebView) ((ViewGroup) browser.findViewById(R.id.fragment_container)).getChildAt(0);
        // endsWith accepts any prefix before the signed file URL, and the loaded URL is included
        // in the failure message.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith(TransferMgr.signUrl(pdf)));
        // back steps back in the page first, then leaves
        shadowOf(page).setCanGoBack(true);
        // With canGoBack true the press must call goBack exactly once and keep the activity open;
        // with false the second press must finish it.
        browser.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadowOf(page).setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void voiceMessagePlaysWhenTapped() throws Exception {
        makeRoom();
        // a recording, uploaded as the chat bar uploads it
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hello.m4a");
        Files.write(recording.toPath(), "voice bytes".getBytes("UTF-8"));
        // The key follows the chat bar's upload layout; with FollowingID 12 and ACCOUNT_ID 7 it is
        // "file/12/7-hello.m4a".
        String key = "file/" + room.FollowingID + "/" + AppConfiguration.get().ACCOUNT_ID + "-hello.m4a";
        CountDownLatch uploaded = new CountDownLatch(1);
        new TransferMgr(RuntimeEnvironment.getApplication()).upload(key, recording.getPath(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long taskId, String filename, String key) {
                uploaded.countDown();
            }

            @Override
            public void onFailure(Long taskId) {
            }
        });
        // onFailure does nothing, so a failed upload leaves the latch at one and this wait never
        // succeeds.
        waitUntil(() -> uploaded.getCount() == 0);
        // The voice URL is the bucket host followed by the upload key, the address the room stores
        // for the message.
        String voice = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
        post(1, null, voice);
        RoomActivity screen = openRoom();
        RecyclerView list = screen.findViewById(R.id.list_view);
        waitUntil(() -> row(list, 0) != null);
        ImageView play = row(list, 0).findViewById(R.id.voice_view);
        play.performClick();

        // the player service downloads the voice and plays it through
        Intent started;
        // Skips services the app started before the voice player; each getNextStartedService call
        // consumes one recorded start, so later calls see only newer ones.
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!VoicePlayService.class.getName().equals(started.getComponent().getClassName()));
        // Builds the path the service downloads to, the audio directory plus the file name parsed
        // from the signed URL, so media info can be registered for it and its bytes checked.
        File downloaded = new File(FileUtil.getDirectory("audio"), Util.parseFileName(TransferMgr.signUrl(voice)));
        // ShadowMediaPlayer plays only data sources it has info for; a 1500 ms duration with no
        // preparation delay makes playback end after 1.5 s of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        ServiceController<VoicePlayService> service = Robolectric.buildService(VoicePlayService.class, started).create().startCommand(0, 0);
        try {
            // Each poll advances the main looper 100 ms so the service's posted steps run while
            // the download finishes, until the downloaded file is the one the service reports as
            // current.
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return downloaded.exists() && downloaded.getName().equals(VoicePlayService.getInstance().getCurrent());
            });
            assertArrayEquals("voice bytes".getBytes("UTF-8"), Files.readAllBytes(downloaded.toPath()));
            // Advancing 1600 ms passes the 1500 ms duration, so completion fires and the service
            // clears its current file.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            assertNull(VoicePlayService.getInstance().getCurrent());
            // The icon back on the voice_playing_f3 frame shows the row has left its playing
            // animation.
            assertEquals(R.drawable.voice_playing_f3, shadowOf(play.getDrawable()).getCreatedFromResId());
            // and the player's progress poller ends with the playback
            waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(VoicePlayService.class.getName() + "$VoicePlayer")));
        } finally {
            // Destroyed in finally so a failed assertion still stops the service before the next
            // test.
            service.destroy();
        }
    }

    /** The next start of the voice player that the app has made. */
    private static Intent voiceStarted() {
        // Same draining as in the single-voice test; the returned intent is the one used to build
        // the service or to start it again.
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!VoicePlayService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void voiceTappedWhileAnotherDownloadsIsStoppedByItsSecondTap() throws Exception {
        makeRoom();
        // a file server that answers each voice only once the test lets it, counting the requests
        Map<String, CountDownLatch> asked = new ConcurrentHashMap<>(), answer = new ConcurrentHashMap<>();
        Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        for (String voice : new String[]{"/first.m4a", "/second.m4a"}) {
            asked.put(voice, new CountDownLatch(1));
            answer.put(voice, new CountDownLatch(1));
            requests.put(voice, new AtomicInteger());
        }
        // Port 0 takes a free port, and a backlog of 0 uses the system default.
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets a handler blocked on one voice's latch leave the other voice's
        // request free to be handled.
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/", exchange -> {
            String voice = exchange.getRequestURI().getPath();
            // Only the two prepared paths have counters and latches; a request for any other path
            // fails in the handler.
            requests.get(voice).incrementAndGet();
            asked.get(voice).countDown();
            try {
                answer.get(voice).await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so an interrupted handler does
                // not leave the client waiting.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = "voice bytes".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        files.start();
        // Stays null until the service is built, so the finally block destroys only a service that
        // exists.
        ServiceController<VoicePlayService> service = null;
        try {
            post(1, null, "http://localhost:" + files.getAddress().getPort() + "/first.m4a");
            post(1, null, "http://localhost:" + files.getAddress().getPort() + "/second.m4a");
            RoomActivity screen = openRoom();
            RecyclerView list = screen.findViewById(R.id.list_view);
            waitUntil(() -> row(list, 0) != null && row(list, 1) != null);

            // the first voice tapped: its download starts and waits for the file server
            row(list, 0).findViewById(R.id.voice_view).performClick();
            Intent first = voiceStarted();
            // The path comes from the started intent's url extra instead of being assumed, because
            // which voice row 0 holds depends on the list's order.
            String firstVoice = new URL(first.getStringExtra("url")).getPath();
            service = Robolectric.buildService(VoicePlayService.class, first).create().startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Once the first request has reached the server it is blocked on its answer latch, so
            // its download thread exists and can be found.
            await(asked.get(firstVoice));
            // Finds the download thread by its class name; get() throws if no such thread is
            // running.
            Thread firstDownload = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getClass().getName().equals(VoicePlayService.class.getName() + "$DownloadThread")).findFirst().get();

            // the other voice tapped: the first download is stopped and the second's starts
            ImageView play = row(list, 1).findViewById(R.id.voice_view);
            play.performClick();
            Intent second = voiceStarted();
            String secondVoice = new URL(second.getStringExtra("url")).getPath();
            // withIntent hands the second tap's intent to the same service instance, with start id
            // 1.
            service.withIntent(second).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            await(asked.get(secondVoice));

            // the stopped first download ends only now; the second voice is still the one loading
            answer.get(firstVoice).countDown();
            // The join is bounded at 10 s, and the idle then runs whatever the ended download
            // posted, so the check sees whether it replaced the second voice as current.
            firstDownload.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Util.parseFileName(second.getStringExtra("url")), VoicePlayService.getInstance().getCurrent());
            // An AnimationDrawable on the second row shows it is still marked as loading.
            assertTrue(play.getDrawable() instanceof AnimationDrawable);

            // and its second tap stops it, with no second download of it
            play.performClick();
            // The third start, id 2, is delivered before the second download is released, so the
            // stop arrives while that download is still blocked.
            service.withIntent(voiceStarted()).startCommand(0, 2);
            answer.get(secondVoice).countDown();
            waitUntil(() -> VoicePlayService.getInstance().getCurrent() == null);
            assertEquals(R.drawable.voice_playing_f3, shadowOf(play.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // After another 100 ms the second path must still have been fetched only once, so
            // stopping did not start a new download of it.
            assertEquals(1, requests.get(secondVoice).get());
        } finally {
            // Counts down every answer latch so any handler still blocked returns before the
            // server stops; stop(0) does not wait for open exchanges.
            for (CountDownLatch latch : answer.values())
                latch.countDown();
            if (service != null)
                service.destroy();
            files.stop(0);
        }
    }

    @Test
    public void recognizedTextStaysWithItsOwnVoiceMessage() throws Exception {
        makeRoom();
        post(1, null, "http://localhost:" + server.getPort() + "/file/first.m4a");
        post(1, null, "http://localhost:" + server.getPort() + "/file/second.m4a");
        RoomActivity screen = openRoom();
        RecyclerView list = screen.findViewById(R.id.list_view);
        waitUntil(() -> row(list, 0) != null && row(list, 1) != null);
        // the recognizer's text for the first voice message, then the rows bound again
        EventBus.getBus().post(new SpeechRecognizeEvent("first.m4a", "See you at nine"));
        list.getAdapter().notifyDataSetChanged();
        // Counts across both rows instead of checking row 0, since which row holds first.m4a is
        // not fixed; exactly one visible match means the text shows under its own message and not
        // under the other.
        int shown = 0;
        for (int i = 0; i < 2; i++) {
            View text = find(row(list, i), "See you at nine");
            if (text != null && text.getVisibility() == View.VISIBLE)
                shown++;
        }
        assertEquals(1, shown);
    }

    @Test
    public void messageKeptAsFavoriteIsSentFromTheChatBar() throws Exception {
        RoomActivity screen = openRoom();
        ((EditText) screen.findViewById(R.id.message_edit_box)).setText("Trail map");
        screen.findViewById(R.id.send_btn).performClick();
        RecyclerView list = screen.findViewById(R.id.list_view);
        // the row holds the server's chat, no longer the pending one (a pending id is not on the server)
        waitUntil(() -> row(list, 0) != null && ((ChatListAdapter) list.getAdapter()).getItemIds()[0] > 0);
        // The option menu item puts the rows into selection mode, which shows the selected_box the
        // next step taps.
        shadowOf(screen).clickMenuItem(R.id.action_option);
        row(list, 0).findViewById(R.id.selected_box).performClick();
        screen.findViewById(R.id.favorite_multi_btn).performClick();
        // The success toast is the signal that the favorite was stored before the favorites list
        // is opened.
        waitUntil(() -> screen.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));

        // The favorite action of the chat bar starts ContentListActivity, which is opened from the
        // next intent the room started.
        tapAction(screen, R.string.favorite);
        ContentListActivity favorites = open(next(screen));
        RecyclerView kept = favorites.findViewById(R.id.list_view);
        // The favorites list fills asynchronously, so the wait covers the layout manager, the
        // first row and the kept text in it.
        waitUntil(() -> kept.getLayoutManager() != null && row(kept, 0) != null && find(row(kept, 0), "Trail map") != null);
        row(kept, 0).performClick();
        // the kept message goes to the room again, and the list closes
        waitUntil(() -> posted().size() == 2);
        assertEquals("Trail map", posted().get(0).Message);
        assertEquals("Trail map", posted().get(1).Message);
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void contactCardPickedFromATwoPersonRoomIsTheOtherMembers() throws Exception {
        // Both ids are read before signUp, so they hold the first account's values when the room
        // is made and when the card is checked.
        long ann = AppConfiguration.get().ACCOUNT_ID, annProfile = AppConfiguration.get().PROFILE_ID;
        signUp("bob@example.com", "secret");
        CountDownLatch made = new CountDownLatch(1);
        // Bob's room with Ann, as the chat button of her profile makes it
        EventProxy.getInstance().command(1037556L, Entry.COMMAND_CREATE_CHAT_ROOM + ann, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                room = likes.get(0);
                made.countDown();
            }
        });
        await(made);
        RoomActivity screen = openRoom();
        tapAction(screen, R.string.card);
        Intent pick = next(screen);
        Activity picker = open(pick);
        // The picker's list is the first child of its content view.
        ListView rooms = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Exactly one room is listed: the two-person room just made.
        waitUntil(() -> rooms.getCount() == 1);
        shadowOf(rooms).performItemClick(0);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Robolectric does not return a finished activity's result by itself, so the picker's
        // result code and intent are handed to the room screen as the reply to the pick intent.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        waitUntil(() -> posted().size() == 1);
        // The card must refer to the other member's profile id, not to an account id and not to
        // the signed-in account.
        assertEquals(annProfile, (long) posted().get(0).ReferenceID);
    }

    @Test
    public void voiceThatCannotBeOpenedShowsAsStopped() throws Exception {
        makeRoom();
        post(1, null, "http://localhost:" + server.getPort() + "/file/broken.m4a");
        RoomActivity screen = openRoom();
        RecyclerView list = screen.findViewById(R.id.list_view);
        waitUntil(() -> row(list, 0) != null);
        ImageView play = row(list, 0).findViewById(R.id.voice_view);
        play.performClick();
        // the voice was downloaded before, and its file cannot be opened
        Intent started = voiceStarted();
        // Writes a file at the path the service would download this voice to, so the service finds
        // the voice already present.
        File kept = new File(FileUtil.getDirectory("audio"), Util.parseFileName(started.getStringExtra("url")));
        // The audio directory may not exist yet, so it is created before the write.
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "not a voice".getBytes("UTF-8"));
        // ShadowMediaPlayer throws this IOException when the file is set as the data source,
        // standing for a file that cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(kept.getAbsolutePath()), new IOException("unreadable"));
        ServiceController<VoicePlayService> service = Robolectric.buildService(VoicePlayService.class, started).create().startCommand(0, 0);
        try {
            // After 200 ms of looper time the failed open must have cleared the current file and
            // reset the row's icon to the voice_playing_f3 frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertNull(VoicePlayService.getInstance().getCurrent());
            assertEquals(R.drawable.voice_playing_f3, shadowOf(play.getDrawable()).getCreatedFromResId());
        } finally {
            service.destroy();
        }
    }
}
