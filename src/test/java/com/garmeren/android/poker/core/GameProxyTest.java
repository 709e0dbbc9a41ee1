/*
 * Plays heads-up poker between two GameProxy instances, host and guest, each subclassed as Side so
 * that outgoing commands go onto a shared queue as JSON text instead of to the IM service. pump
 * delivers queued messages to the peer's whenIMMessageComming until none remain, so each action
 * and all the replies it triggers finish before the next assertion. setUp connects the guest and
 * pumps once, which leaves a hand dealt with blinds posted. act checks whose turn it is before
 * sending. The tests then compare money, pool and board on both sides.
 */
package com.garmeren.android.poker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.DisconnectCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A host and a guest GameProxy, as the poker screen makes them, exchange their JSON messages
 * through an in-memory channel in place of the IM service.
 */
@RunWith(RobolectricTestRunner.class)
public class GameProxyTest {
    private static final String HOST = "host";
    private static final String GUEST = "guest";
    /**
     * Each entry is {recipient Side, command JSON}. Messages wait here until pump, so a send never
     * runs the peer's handler inside the sender's own call.
     */
    private final ArrayDeque<Object[]> wire = new ArrayDeque<>();
    private Side host;
    private Side guest;

    private class Side extends GameProxy {
        Side peer;
        final List<BaseCommand> seen = new ArrayList<>();

        Side(String selfId, int otherMoney) {
            super(RuntimeEnvironment.getApplication(), 10, HOST, 1000, selfId, otherMoney);
            // Every command the proxy reports through its callback is kept in order, so tests can
            // look up the latest command of each kind.
            setCallback(seen::add);
        }

        @Override
        public void sendIMMessage(BaseCommand command) {
            // Sending the toString form makes the peer parse the command from JSON, the same way
            // it would parse a message from the server.
            wire.add(new Object[]{peer, command.toString()});
        }

        <T extends BaseCommand> T last(Class<T> type) {
            // Searches newest first and returns null when no command of that type has been seen.
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (type.isInstance(seen.get(i))) {
                    return type.cast(seen.get(i));
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() {
        // The host passes a null id and 0 for the other side's money, and the guest passes its own
        // id and 1000. The host learns the guest's money from the ConnectCommand.
        host = new Side(null, 0);
        guest = new Side(GUEST, 1000);
        host.peer = guest;
        guest.peer = host;
        guest.sendCommand(new ConnectCommand(GUEST, 1000));
        // Delivering the connect makes the host deal, so every test starts with both players
        // holding two cards and both blinds posted.
        pump();
    }

    @After
    public void tearDown() {
        host.dispose();
        guest.dispose();
    }

    private void pump() {
        // Replies added while handling a message join the queue and are handled in the same loop,
        // in first-in first-out order.
        while (!wire.isEmpty()) {
            Object[] m = wire.poll();
            ((Side) m[0]).whenIMMessageComming(new IMMessageEvent((String) m[1]));
        }
    }

    private void act(Side side, BaseCommand command) {
        // An acting side must hold an enabled OperableCommand and its peer a disabled one, so
        // acting out of turn fails before anything is sent.
        assertTrue(side.last(OperableCommand.class).enable);
        assertFalse((side == host ? guest : host).last(OperableCommand.class).enable);
        side.sendCommand(command);
        pump();
    }

    private void assertSidesAgree() {
        for (String id : new String[]{HOST, GUEST}) {
            assertEquals(host.getPlayer(id).money, guest.getPlayer(id).money);
        }
        assertEquals(host.getTable().pool, guest.getTable().pool);
    }

    @Test
    public void handIsDealtAndPlayedToResultOverJsonMessages() {
        assertEquals(2, host.getPlayer(HOST).hands.size());
        assertEquals(2, host.getPlayer(GUEST).hands.size());
        assertEquals(2, guest.getPlayer(GUEST).hands.size());
        // The dealer completes 10 to the 20 blind, making the pool 40. The check, then three
        // rounds of checks, play out the flop, turn and river.
        act(host, new CallCommand(HOST, 10));
        act(guest, new CheckCommand(GUEST));
        for (int street = 1; street <= 3; street++) {
            act(host, new CheckCommand(HOST));
            act(guest, new CheckCommand(GUEST));
        }
        Table table = guest.getTable();
        assertEquals(3, table.flops.size());
        assertEquals(3, host.getTable().flops.size());
        assertTrue(table.turn != null && table.river != null);
        String winnerId = host.last(ResultCommand.class).winnerId;
        assertEquals(winnerId, guest.last(ResultCommand.class).winnerId);
        // The winner takes the 40 pool: 1000 − 20 + 40 = 1020.
        assertEquals(1020, guest.getPlayer(winnerId).money);
        assertEquals(2000, guest.getPlayer(HOST).money + guest.getPlayer(GUEST).money);
        assertSidesAgree();
    }

    @Test
    public void blindsRaiseCallAndFoldMoveMoneyOnBothSides() {
        Player h = guest.getPlayer(HOST);
        Player g = guest.getPlayer(GUEST);
        assertTrue(h.isDealer);
        // The pool of 30 is the dealer's 10 blind plus the guest's 20.
        assertEquals(30, guest.getTable().pool);
        act(host, new RaiseCommand(HOST, 50));
        // 990 − 50 = 940, and the dealer's bet becomes 10 + 50 = 60.
        assertEquals(940, h.money);
        assertEquals(60, guest.getMaxBet());
        act(guest, new CallCommand(GUEST, 40));
        assertEquals(940, g.money);
        // The guest pays 980 − 40 = 940, and the pool becomes 30 + 50 + 40 = 120, which ends the
        // betting round and deals the flop.
        assertEquals(120, guest.getTable().pool);
        assertEquals(3, guest.getTable().flops.size());
        assertSidesAgree();
        act(host, new RaiseCommand(HOST, 100));
        act(guest, new FoldCommand(GUEST));
        assertEquals(HOST, guest.last(ResultCommand.class).winnerId);
        // The host's raise leaves 840, then the fold hands it the 220 pool: 840 + 220 = 1060.
        assertEquals(1060, h.money);
        assertEquals(940, g.money);
        assertEquals(6, h.state);
        assertEquals(7, g.state);
        assertSidesAgree();
    }

    @Test
    public void nextHandIsDealtByTheSideTakingTheResultWithTheButtonMoved() {
        act(host, new FoldCommand(HOST));
        // The next hand's deal is posted to the main looper with a delay, so idling five seconds
        // lets it run before its messages are pumped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pump();
        assertEquals(2, guest.last(DealCommand.class).cards.size());
        assertEquals(2, host.getPlayer(HOST).hands.size());
        for (Side side : new Side[]{host, guest}) {
            assertTrue(side.getPlayer(GUEST).isDealer);
            assertFalse(side.getPlayer(HOST).isDealer);
            assertEquals(30, side.getTable().pool);
        }
        // With the button now on the guest, the host posts the 20 blind from 990 and the guest
        // posts 10 from the 1010 it won.
        assertEquals(990 - 20, host.getPlayer(HOST).money);
        assertEquals(1010 - 10, host.getPlayer(GUEST).money);
        assertSidesAgree();
        assertTrue(guest.last(OperableCommand.class).enable);
    }

    @Test
    public void opponentQuitEndsTheGameForTheOneLeft() {
        act(host, new CallCommand(HOST, 10));
        // The disconnect is handed straight to the host and never pumped, as if the guest dropped
        // without a message.
        host.sendCommand(new DisconnectCommand(GUEST));
        FinishCommand finish = host.last(FinishCommand.class);
        assertEquals(HOST, finish.winnerId);
        // The host takes the whole 40 pool: 980 + 40 = 1020, and the pool is emptied.
        assertEquals(1020, host.getPlayer(HOST).money);
        assertEquals(0, host.getTable().pool);
    }
}
