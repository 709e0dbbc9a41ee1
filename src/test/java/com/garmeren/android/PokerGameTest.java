/*
 * Drives the poker flow end to end under Robolectric. The first test makes a room as the host,
 * joins it from a second chat client that runs its own GameController, and plays one hand until a
 * ResultCommand arrives. The second test checks that a disposed GameProxy neither shows nor sends
 * anything after a result. In the first test the guest's side is a loop: it drains chat lines,
 * feeds the JSON commands to its controller, and answers its turns with check or call. The same
 * loop clicks check or call on the host's screen whenever the host's action bar shows. The find
 * helpers walk the view tree depth first and share the static counter seen.
 */
package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.GameController;
import com.garmeren.android.poker.core.GameProxy;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.service.IMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A poker room made from an event's botAdd command: its maker hosts the table in PokerGameActivity, and a second player
 * (the other user's device: the app's GameController over the chat server) joins; they play one hand to its result.
 */
@RunWith(RobolectricTestRunner.class)
public class PokerGameTest {
    private StartHost.StandIns standIns;
    private OtherUser guest;
    /**
     * Set by the guest controller's callback when a command enables the guest's actions, and
     * cleared by the loop once the guest has moved.
     */
    private boolean guestsTurn;

    @Before
    public void setUp() throws Exception {
        // Disposes first so that initialize runs against this test's application every time.
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
    }

    @After
    public void tearDown() throws Exception {
        // Null in tests that never sign up a guest.
        if (guest != null)
            guest.irc.dispose();
        standIns.close();
        ActiveAndroid.dispose();
    }

    @Test
    public void twoPlayersPlayAHand() throws Exception {
        StartHost.launch(); // the login screen, the config loaded
        guest = OtherUser.signUp("Bob");
        guest.connect();
        OtherUser me = OtherUser.signIn("Ann");
        Activity main = StartHost.launch();
        // Waits up to 10 s for the chat service to connect, letting the app run in 100 ms steps.
        for (long end = System.currentTimeMillis() + 10000; !IMService.isConnected() && System.currentTimeMillis() < end; )
            StartHost.idle(100);

        // The botAdd command on the home event asks for a hold'em room; the activity it starts is
        // the create form filled in below.
        ActivityHelper.executeActionCommand((FragmentActivity) main, null, "botAdd://" + AppConfiguration.get().homeId + "?game=holdem");
        Activity create = StartHost.next(main);
        ((EditText) find(create.getWindow().getDecorView(), EditText.class, 0)).setText("Friday table");
        ((EditText) find(create.getWindow().getDecorView(), EditText.class, 1)).setText("0");
        // Submits the form; the loop below waits up to 10 s for the form to start its next
        // activity.
        find(create.getWindow().getDecorView(), Button.class, 0).performClick();
        for (long end = System.currentTimeMillis() + 10000; shadowOf(create).peekNextStartedActivity() == null && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        // The room's chat channel is "#pir" followed by the ROOM_ID extra: ROOM_ID 7 gives
        // "#pir7", and a missing extra gives "#pir0".
        String channel = "#pir" + shadowOf(create).peekNextStartedActivity().getLongExtra("ROOM_ID", 0);
        guest.irc.joinChannel(channel);
        Activity game = StartHost.next(create);

        // the host's table joins the room's channel; the guest comes in after it and waits to be seen
        String host = guest.hear("join:A" + me.user.ID + "t").substring(5);
        // Leaving and joining again gives the host a join from the guest after the host's own
        // table is in the channel.
        guest.irc.partChannel(channel);
        guest.irc.joinChannel(channel);
        // Polls for up to 10 s until the first player-name view has text.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && "".equals(text(game, R.id.player_name_view, 0)); )
            StartHost.idle(100);
        assertTrue("the guest seen at the table", text(game, R.id.player_name_view, 0).length() > 0);

        // the guest's device: the same controller the app runs, as GameControlFragment makes it for a guest
        GameController table = new GameController(10, host, me.profile.CashPoints, guest.nick(), guest.profile.CashPoints);
        table.setCallback(new GameController.GameCallback() {
            public void initial(String hostId, String selfId) {
            }

            public void callback(BaseCommand command) {
                // Uses |= so a later command with enable false cannot clear a pending turn before
                // the loop has acted on it.
                if (command instanceof OperableCommand)
                    guestsTurn |= ((OperableCommand) command).enable;
                else if (!(command instanceof FinishCommand))
                    guest.irc.sendMessage(channel, command.toString());
            }

            public void destroy() {
            }
        });
        // Announces the guest and its cash to the host's table.
        guest.irc.sendMessage(channel, new ConnectCommand(guest.nick(), guest.profile.CashPoints).toString());

        ResultCommand result = null;
        // Runs for up to 30 s, or until a ResultCommand is heard.
        for (long end = System.currentTimeMillis() + 30000; result == null && System.currentTimeMillis() < end; ) {
            StartHost.idle(50);
            // Drains every line heard so far; only JSON lines with an "action" field are parsed as
            // commands, and other lines are skipped.
            for (String heard; (heard = guest.next()) != null; )
                if (heard.startsWith("{") && heard.contains("\"action\"")) {
                    BaseCommand command = BaseCommand.parseCommand(heard);
                    table.onReceiveCommand(command);
                    if (command instanceof ResultCommand)
                        result = (ResultCommand) command;
                }
            if (guestsTurn) { // the guest checks or calls
                guestsTurn = false;
                Player self = table.getTable().getTruePlayer(guest.nick());
                // Checks when the guest's bet already matches the table's highest bet, and
                // otherwise calls the difference: a maxBet of 20 against a bet of 10 calls 10.
                BaseCommand move = table.getTable().maxBet == self.bet ? new CheckCommand(guest.nick())
                        : new CallCommand(guest.nick(), table.getTable().maxBet - self.bet);
                guest.irc.sendMessage(channel, move.toString());
                // The move is also applied to the guest's own table, so that table counts the bet
                // as soon as it is sent.
                table.onReceiveCommand(move);
            }
            // Whenever the host's action bar shows, presses check if it is offered, and call
            // otherwise.
            if (game.findViewById(R.id.action_layout).getVisibility() == View.VISIBLE) { // so does the host, on its screen
                View check = game.findViewById(R.id.check_btn);
                (check.getVisibility() == View.VISIBLE ? check : game.findViewById(R.id.call_btn)).performClick();
            }
        }
        assertNotNull("the hand's result", result);
        Player hostSeat = table.getTable().getTruePlayer(host);
        assertTrue(result.winnerId.equals(host) || result.winnerId.equals(guest.nick()));
        // The host's money, as the guest's table counts it, must match the second money view on
        // the host's screen.
        assertEquals(String.valueOf(hostSeat.money), text(game, R.id.player_money_view, 1));
        // After the result, the guest table's pool is back to 0.
        assertEquals(0, table.getTable().pool);
    }

    @Test
    public void aTableClosedJustAfterAResultDealsNoNextHand() throws Exception {
        // a guest's table, as GameControlFragment makes it, hears the host's result
        GameProxy table = new GameProxy(RuntimeEnvironment.getApplication(), 10, "Ahost", 1000, "Aguest", 1000);
        List<BaseCommand> shown = new ArrayList<>();
        // Collects every command the proxy passes to its callback.
        table.setCallback(shown::add);
        ResultCommand result = new ResultCommand("Ahost");
        result.winnerId = "Ahost";
        // The result reaches the proxy as a chat message on the event bus.
        EventBus.getBus().post(new IMMessageEvent(result.toString()));
        // and is closed before the next hand is due
        table.dispose();
        // Anything shown before dispose, and any service started so far, is dropped, so only what
        // happens afterwards counts.
        shown.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Runs 6 s of main-looper time, past when the next hand would be due, and then expects no
        // shown commands and no started service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(new ArrayList<BaseCommand>(), shown);
        assertNull("no chat message sent", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static String text(Activity activity, int id, int index) {
        View view = find(activity.getWindow().getDecorView(), id, index);
        // Null when nothing matches; otherwise the view's text, and the cast requires that view to
        // be a TextView.
        return view == null ? null : String.valueOf(((TextView) view).getText());
    }

    /**
     * Matches counted so far in the current search; each top-level find resets it, so searches
     * must not overlap.
     */
    private static int seen;

    /** The index-th view (depth first) that has the given id, or is of the given class. */
    private static View find(View root, Object idOrClass, int index) {
        seen = 0;
        return find(root, idOrClass, index, true);
    }

    private static View find(View view, Object idOrClass, int index, boolean top) {
        // An Integer is taken as a view id and anything else as a Class. A matching group counts
        // before its children, so index 1 with EditText returns the second EditText met depth
        // first.
        if (idOrClass instanceof Integer ? view.getId() == (Integer) idOrClass : ((Class<?>) idOrClass).isInstance(view))
            if (seen++ == index)
                return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                // The first hit from a child subtree ends the walk.
                View found = find(((android.view.ViewGroup) view).getChildAt(i), idOrClass, index, false);
                if (found != null)
                    return found;
            }
        return null;
    }
}
