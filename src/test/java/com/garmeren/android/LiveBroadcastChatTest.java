/*
 * Robolectric tests of a live broadcast's chat between Bob and Ann, run against StandIns that
 * include an IRC server. watch() drives the shared path: Bob signs up, creates a live chat through
 * ChatProxy, has any given comments posted, connects and joins the live's channel; Ann then signs
 * in, the main screen waits for IMService, HLSPlayerActivity opens and Bob hears her join. The
 * tests exchange messages over that channel and look for them in the BroadcastCommentListAdapter's
 * items or drawn rows, polling the looper through waitFor, tap and StartHost.idle. tearDown
 * finishes the player and disposes both IRC clients before closing the StandIns.
 */
package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.fragments.helper.BroadcastCommentListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.irc.IRCConstants;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.ResConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.IrcStub;

/** A live broadcast's chat channel: the viewer's join reaches the broadcaster, and what he says there shows on the viewer's screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastChatTest {
    private StartHost.StandIns standIns;
    /**
     * host is Bob in the tests built on watch, viewer is Ann in the one where Bob broadcasts;
     * either may stay null, which tearDown checks.
     */
    private OtherUser host, viewer;
    /**
     * The live chat watch creates; its ID names the channel "#CYBLIVE" + ID that both sides use.
     */
    private Chat live;
    /**
     * Kept so tearDown can finish it even when a test fails midway.
     */
    private Activity player;

    @Before
    public void setUp() throws Exception {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
    }

    @After
    public void tearDown() throws Exception {
        if (player != null)
            player.finish(); // Ann leaves, which ends the player's status thread
        if (host != null)
            host.irc.dispose();
        if (viewer != null)
            viewer.irc.dispose();
        standIns.close();
        ActiveAndroid.dispose();
    }

    /** Bob broadcasts with the comments given and is in his live channel; Ann, signed in, watches. */
    private Activity watch(String... comments) throws Exception {
        StartHost.launch(); // the login screen, the config loaded
        host = OtherUser.signUp("Bob");
        final CountDownLatch made = new CountDownLatch(1);
        // The live is created with the message "Bob live" and an empty pageurl, under the home id
        // the config set at launch.
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("message", "Bob live"));
        values.add(new NameValue("pageurl", ""));
        ChatProxy.getInstance().chatApi(AppConfiguration.get().homeId, null, values, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // The callback may run off the test thread; counting down after the write makes
                // live visible once await returns.
                live = chat;
                made.countDown();
            }
        });
        assertTrue(made.await(10, TimeUnit.SECONDS));
        for (String text : comments) // one after the other, in the order given
            ServerTestBase.comment(live.FollowingID, live.ID, 6, text);
        // Bob joins the live's channel before Ann opens the player, so her join below has someone
        // to reach.
        host.connect();
        host.irc.joinChannel("#CYBLIVE" + live.ID);

        // The join expected below is built from the ACCOUNT_ID current after this sign-in.
        OtherUser.signIn("Ann");
        Activity main = StartHost.launch();
        // Waits up to 10 s for the IM connection without asserting it; the later waits fail if it
        // never comes.
        for (long end = System.currentTimeMillis() + 10000; !IMService.isConnected() && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        HLSPlayerActivity.play(main, live.FollowingID, live.ID, null, 0, null);
        player = StartHost.next(main);
        // Ann's join, built from her account id, must reach Bob before any test goes on.
        host.hear("join:A" + AppConfiguration.get().ACCOUNT_ID + "t");
        // Stops once the comment list is among the player's views, or after 10 s; callers look it
        // up again with find.
        for (long end = System.currentTimeMillis() + 10000; find(player.getWindow().getDecorView()) == null && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        return player;
    }

    /** Bob says text in his channel; it shows last among the comments on Ann's screen (within 10 s). */
    private void commentShows(Activity player, String text) throws InterruptedException {
        // The message is a comment's JSON with CommentType 1 and Bob's account id and first name;
        // text is spliced in as it is, so callers pass text without quotes or backslashes.
        host.irc.sendMessage("#CYBLIVE" + live.ID, "{\"ID\":7,\"AccountID\":" + host.user.ID + ",\"CommentType\":1,\"Message\":\"" + text
                + "\",\"m_FirstName\":\"Bob\"}");
        RecyclerView comments = find(player.getWindow().getDecorView());
        // Passes only when the text is the adapter's last item, not merely somewhere in the list.
        waitFor(() -> lastIs(comments, text));
    }

    /**
     * True when the last item's Message equals text; an empty list gives false. Checks the
     * adapter's items, not the drawn rows.
     */
    private static boolean lastIs(RecyclerView comments, String text) {
        List<Comment> items = ((BroadcastCommentListAdapter) comments.getAdapter()).getItems();
        return items.size() > 0 && text.equals(items.get(items.size() - 1).Message);
    }

    @Test
    public void broadcasterCommentShowsOnViewerScreen() throws Exception {
        commentShows(watch(), "hello viewers");
    }

    /** The player's status thread brings the live's comments on the network's thread: both show on Ann's screen in the order sent, and none throws. */
    @Test
    public void liveCommentsShowOnViewerScreen() throws Exception {
        RecyclerView comments = find(watch("first comment", "second comment").getWindow().getDecorView());
        waitFor(() -> shows(comments, "first comment") && shows(comments, "second comment"));
        StartHost.idle(5000); // the next poll brings them again: each shows once
        // Two items exactly: had the repeated poll added its comments again, the count would be
        // four.
        assertEquals(2, comments.getAdapter().getItemCount());
        assertTrue(lastIs(comments, "second comment"));
    }

    /**
     * Ann types two comments (and an empty one) in the live's comment field and picks a photo from the bar's album: each
     * shows on her screen and reaches Bob's over the channel, the empty one sends nothing; a viewer count the server
     * raised shows at the next tenth 4-second step.
     */
    @Test
    public void viewerCommentsPhotoAndRaisedCountShow() throws Exception {
        RecyclerView comments = find(watch().getWindow().getDecorView());
        EditText box = player.findViewById(R.id.text_comment_box);
        // The empty string between the two texts checks that sending nothing adds no row, so Bob
        // is only waited on for the non-empty ones.
        for (String text : new String[]{"nice view", "", "love it"}) {
            box.setText(text);
            box.onEditorAction(EditorInfo.IME_ACTION_SEND); // the keyboard's send key
            if (!text.isEmpty())
                host.hear(text);
        }
        RecyclerView actions = player.findViewById(R.id.action_list_view);
        // Scrolling to the last position and idling lays out the bar's last tile, so the last
        // child is that tile.
        actions.scrollToPosition(actions.getAdapter().getItemCount() - 1);
        StartHost.idle(0);
        actions.getChildAt(actions.getChildCount() - 1).performClick(); // the album, last of the bar's tiles
        // The photo file is written before the picker returns its uri, so the upload finds it
        // there.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        Files.write(photo.toPath(), "photo bytes".getBytes("UTF-8"));
        // The results are relayed by hand: the picker's own request gets the file's uri, then the
        // picker's result code and intent go back to the player for the request it started.
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PickPhotoActivity.class, started.intent).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(player).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String photoComment = player.getString(R.string.photo_comment);
        assertTrue(host.hear(photoComment).contains("/flash/")); // its uploaded file's address
        waitFor(() -> lastIs(comments, photoComment));
        assertTrue(shows(comments, "nice view") && shows(comments, "love it"));
        assertEquals(3, comments.getAdapter().getItemCount()); // nothing for the empty one

        // The UI fragment is found by its tag "uiFragment" in the player's support fragment
        // manager.
        MainBroadcastUIFragment ui = (MainBroadcastUIFragment) ((FragmentActivity) player).getSupportFragmentManager().findFragmentByTag("uiFragment");
        ui.refreshTime(40, 10); // the tenth 4-second step
        showsText("0");
        // the server counts more viewers (a call of its own: an answer through the app's proxy would renew the app's copy)
        assertTrue(CommonProxy.getInstance().callSync("http://localhost:8089/prg/webservice?action=addChat&cid=" + live.ID + "&viewercount=42").contains("\"ViewerCount\":42"));
        // Step 20 is the next multiple of ten after 10, so the count is read again and shows the
        // server's 42.
        ui.refreshTime(80, 20);
        showsText("42");
    }

    /**
     * Ann taps an emoji on the live's comment bar: her row shows its image, and it reaches Bob batched; the emoji and the
     * gift that Bob sends the same way show on her screen as the emoji's image and a gift.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void emojiAndGiftShowAsImages() throws Exception {
        RecyclerView comments = find(watch().getWindow().getDecorView());
        RecyclerView actions = player.findViewById(R.id.action_list_view);
        actions.scrollToPosition(actions.getAdapter().getItemCount() - 1);
        StartHost.idle(0);
        // A tile is recognised by the resource its icon was created from, getEmojiRes(8); every
        // matching child is clicked.
        for (int i = 0; i < actions.getChildCount(); i++)
            if (drawn(actions.getChildAt(i).findViewById(R.id.icon_view)) == ResConstant.getEmojiRes(8))
                actions.getChildAt(i).performClick(); // the thumb-up tile
        // Ann's own row shows emoji 8 before Bob's client is even checked.
        lastShows(comments, ResConstant.getEmojiRes(8));
        // Bob's line of type 18 carries ReferenceID ["8"], the number of the tapped emoji.
        assertTrue(host.hear("\"CommentType\":\"18\"").contains("\"ReferenceID\":[\"8\"]"));
        // Bob sends type 18 then type 17, both with reference 3; the 17 one ends up last and shows
        // the gift, the 18 one sits in the row above it.
        for (String type : new String[]{"18", "17"})
            host.irc.sendMessage("#CYBLIVE" + live.ID, "{\"CommentType\":\"" + type + "\",\"m_FirstName\":\"Bob\",\"AccountID\":\"" + host.user.ID
                    + "\",\"ReferenceID\":[\"3\"],\"Message\":[\"3\"],\"ID\":[\"9\"]}");
        lastShows(comments, R.mipmap.gift);
        comments.scrollToPosition(comments.getAdapter().getItemCount() - 2); // the emoji, in the row above
        StartHost.idle(0);
        // The row above the last shows emoji 3, the reference Bob sent with his type 18 message.
        assertEquals(ResConstant.getEmojiRes(3), drawn(comments.findViewHolderForAdapterPosition(comments.getAdapter().getItemCount() - 2).itemView.findViewById(R.id.image_view)));
    }

    /**
     * Ann's gift tile on the live's comment bar opens the picker with the admire tile and the two gifts, the tapped Rose alone marked; with no cash points
     * Send says they are not enough; with the points that the stand-in gives her the gift reaches Bob, batched, and shows on
     * her screen as the gift image.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void viewerSendsAGiftPaidInCashPoints() throws Exception {
        RecyclerView comments = find(watch().getWindow().getDecorView());
        // pickRose("0") waits until the picker shows 0 cash points before tapping Rose.
        View picker = pickRose("0");
        assertTrue(hasText(picker, player.getString(R.string.admire)) && hasText(picker, "Crown"));
        View rose = (View) withText(picker, "Rose").getParent(), crown = (View) withText(picker, "Crown").getParent(); // the chosen tile's mark
        assertTrue(ServerTestBase.onScreen(player, rose.findViewById(R.id.select)) && drawn(rose.findViewById(R.id.select)) == R.drawable.gift_is_select && !crown.findViewById(R.id.select).isShown());
        tap(picker.findViewById(R.id.send_btn));
        // The refusal is the latest AlertDialog; tapping its negative button dismisses it before
        // the picker is closed.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hasText(refused.getWindow().getDecorView(), player.getString(R.string.tip_no_enough_cashpoint)));
        tap(refused.getButton(DialogInterface.BUTTON_NEGATIVE));
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) // the back key closes the picker
            picker.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        // Cash points are given on the StandIns server; the picker is then reopened and waited on
        // until it shows 50.
        standIns.server.giveCashPoints(AppConfiguration.get().ACCOUNT_ID, 50);
        tap(pickRose("50").findViewById(R.id.send_btn));
        lastShows(comments, R.mipmap.gift);
        // Bob hears a type 17 message, the gift sent from the picker.
        host.hear("\"CommentType\":\"17\"");
    }

    /** Ann taps the comment bar's gift tile and, once the picker shows her cash points, the gift Rose: the picker's window. */
    private View pickRose(String points) throws InterruptedException {
        RecyclerView actions = player.findViewById(R.id.action_list_view);
        // Every action tile whose icon was created from R.mipmap.gift is tapped.
        for (int i = 0; i < actions.getChildCount(); i++)
            if (drawn(actions.getChildAt(i).findViewById(R.id.icon_view)) == R.mipmap.gift)
                tap(actions.getChildAt(i));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The popup must be showing and list the points text before Rose is tapped; the latest
        // popup is read again on each poll.
        waitFor(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing() && hasText(app.getLatestPopupWindow().getContentView(), points));
        // getRootView climbs to the popup's own root, so withText searches the whole picker and
        // not only its content view.
        View picker = app.getLatestPopupWindow().getContentView().getRootView();
        tap(withText(picker, "Rose"));
        return picker;
    }

    /** The last row of Ann's comments shows the image res (within 10 s). */
    private static void lastShows(RecyclerView comments, int res) throws InterruptedException {
        waitFor(() -> {
            // findViewHolderForAdapterPosition gives null while the last position has no laid-out
            // row, which counts as not yet.
            RecyclerView.ViewHolder last = comments.findViewHolderForAdapterPosition(comments.getAdapter().getItemCount() - 1);
            return last != null && drawn(last.itemView.findViewById(R.id.image_view)) == res;
        });
    }

    private static int drawn(ImageView image) {
        // 0 when there is no image or no drawable, so it never equals a resource; otherwise the id
        // the drawable was created from.
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Some text of Ann's screen is text (within 10 s). */
    private void showsText(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !hasText(player.getWindow().getDecorView(), text) && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        // Checks again after the loop, so the failure message names the text that never showed.
        assertTrue("shows " + text, hasText(player.getWindow().getDecorView(), text));
    }

    private static boolean hasText(View view, String text) {
        return withText(view, text) != null;
    }

    /** The view under view that shows text, or null. */
    private static View withText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text with the same
        // characters matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        View found = null;
        // Depth first, stopping at the first match in child order.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = withText(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

    /** A row of the list holds text (the list, a third of the screen, shows its last rows). */
    private static boolean shows(RecyclerView comments, String text) {
        // Looks at the adapter's items, so rows scrolled out of the visible third still count.
        return ((BroadcastCommentListAdapter) comments.getAdapter()).getItems().stream().anyMatch(comment -> text.equals(comment.Message));
    }

    /** The chat server goes down and comes back: the app connects again by itself and rejoins the channel it was in. */
    @Test
    public void viewerIsBackInTheChannelAfterTheChatServerRestarts() throws Exception {
        Activity player = watch();
        // Bob's client is dropped before the IRC server stops; the new IrcStub on the same
        // IRC_PORT is stored in standIns so close stops it.
        host.irc.dispose();
        standIns.irc.stop();
        standIns.irc = IrcStub.start(IRCConstants.IRC_PORT);
        host.connect();
        host.irc.joinChannel("#CYBLIVE" + live.ID);
        // Ann's join reaching Bob again shows that the app reconnected and rejoined the channel by
        // itself.
        host.hear("join:A" + AppConfiguration.get().ACCOUNT_ID + "t");
        commentShows(player, "still here");
    }

    /**
     * Bob, on a phone's screen, goes live from the main screen with a tap on start: the live's button bar, comments
     * and comment field are inside his window, a comment he types there reaches Ann, in the live's channel, and
     * her emoji shows on his screen as its image.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void hostStartsALiveByTouchAndHisTypedCommentReachesTheViewer() throws Exception {
        StartHost.launch(); // the login screen, the config loaded
        // Ann is signed up first as the other client; Bob's id then picks his live out of the list
        // below.
        viewer = OtherUser.signUp("Ann");
        Long bob = OtherUser.signIn("Bob").user.ID;
        Activity main = StartHost.launch();
        waitFor(IMService::isConnected);
        HLSRecorderActivity.goActivity(main, AppConfiguration.get().homeId, null, 0);
        FragmentActivity recorder = (FragmentActivity) StartHost.next(main);
        waitFor(() -> recorder.findViewById(R.id.start_broadcast_text_view) != null
                && ((TextView) recorder.findViewById(R.id.start_broadcast_text_view)).getText().length() > 0); // the channel loaded
        tap(recorder.findViewById(R.id.start_broadcast_btn));
        // The recording fragment is found by its tag; becoming visible shows the start has taken
        // effect.
        Fragment ui = recorder.getSupportFragmentManager().findFragmentByTag("recording");
        waitFor(ui::isVisible);
        Chat[] made = new Chat[1];
        // Lists the home's chats and keeps Bob's; the callback may come later, so made[0] is
        // polled.
        ChatProxy.getInstance().getList(AppConfiguration.get().homeId, null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                made[0] = chats.stream().filter(chat -> bob.equals(chat.AccountID)).findFirst().orElse(null);
            }
        });
        waitFor(() -> made[0] != null);
        // Ann connects and joins only after the live exists, because its id names the channel.
        viewer.connect();
        viewer.irc.joinChannel("#CYBLIVE" + made[0].ID);

        View bar = (View) ui.getView().findViewById(R.id.full_screen_on_view).getParent();
        EditText box = ui.getView().findViewById(R.id.text_comment_box);
        // All three must lie within the recorder's window on the 411 by 891 dp screen set by
        // @Config.
        for (View view : new View[]{bar, find(ui.getView()), box})
            assertTrue(ServerTestBase.onScreen(recorder, view));
        tap(box);
        box.setText("welcome all");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND); // the keyboard's send key
        viewer.hear("welcome all");
        viewer.irc.sendMessage("#CYBLIVE" + made[0].ID, "{\"CommentType\":\"18\",\"m_FirstName\":\"Ann\",\"AccountID\":\"" + viewer.user.ID
                + "\",\"ReferenceID\":[\"3\"],\"Message\":[\"3\"],\"ID\":[\"9\"]}"); // her emoji, batched
        lastShows(find(ui.getView()), ResConstant.getEmojiRes(3));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Steps StartHost.idle(100) until done holds or 10 s of wall time pass; the final assert
        // checks once more.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        assertTrue(done.getAsBoolean());
    }

    /** A finger's tap on the middle of view, where it is in its window (the screen's, a popup's or a dialog's). */
    private static void tap(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle is taken in window coordinates, and the events go to the root view, so they
        // pass through the same hit-testing as a finger and miss the view if something covers it.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN at time 0 and UP at 10 ms, at the same point and with no meta state.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        StartHost.idle(0);
    }

    /** The live's comment list (the comment bar's action list is the other RecyclerView). */
    private static RecyclerView find(View view) {
        // The adapter type tells the comment list apart from the bar's action list; the search is
        // depth first and returns the first match, or null.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof BroadcastCommentListAdapter)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
