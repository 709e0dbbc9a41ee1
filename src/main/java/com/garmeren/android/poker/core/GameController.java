/*
 * Plays a two-seat hold'em-style hand. Every command, local or from the peer, enters
 * onReceiveCommand, which updates the shared Table (money, bets, states, pool, board cards) and
 * then calls checkNext. checkNext does one of three things: it reports whose turn it is as an
 * OperableCommand, it advances the table state and lets the dealer's side deal the next board
 * cards, or it calls judgeResult to pay out the pool. After a result arrives, restart schedules a
 * new hand on the main Handler. setCallback must be called first, since every path reports through
 * mCallback.
 */
package com.garmeren.android.poker.core;

import android.os.Handler;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

public class GameController {
    private static final String TAG = "GameController";
    private Table mTable;
    private int round = 0;
    /**
     * Equals hostId when the constructor gets a null selfId, so the host is then also the local
     * player.
     */
    private String selfId;
    private String hostId;
    private GameCallback mCallback;
    private Handler mainHandler = new Handler();

    public interface GameCallback {
        void initial(String hostId, String selfId);

        void callback(BaseCommand command);

        void destroy();
    }

    /**
     * Seats the host, then, if selfId is non-null, a guest with otherMoney, and marks the table
     * busy; each seat comes from findEmptyPosition after the previous player is added.
     */
    public GameController(int size, String hostId, int money, String selfId, int otherMoney) {
        mTable = new Table(size);
        Player host = new Player(hostId, money);
        host.position = mTable.findEmptyPosition();
        mTable.players.add(host);
        this.hostId = hostId;

        if (selfId != null) {
            Player guest = new Player(selfId, otherMoney);
            guest.position = mTable.findEmptyPosition();
            mTable.players.add(guest);
            mTable.isBusy = true;
            this.selfId = selfId;
        } else {
            this.selfId = hostId;
        }
    }

    public void setCallback(GameCallback callback) {
        mCallback = callback;
    }

    public void onReceiveCommand(BaseCommand command) {
        // player is the sender and other the remaining seat, both looked up by fromId.
        final Player player = mTable.getTruePlayer(command.fromId);
        final Player other = mTable.getFalsePlayer(command.fromId);
        switch (command.action) {
            case 7:
                ResultCommand resultCommand = (ResultCommand) command;
                // The whole pool goes to the named winner: with pool 200 and winnerId equal to
                // fromId, the sender gains 200 and gets state 6, the other gets 7.
                if (player.id.equals(resultCommand.winnerId)) {
                    player.money += mTable.pool;
                    player.state = 6;
                    other.state = 7;
                } else {
                    other.money += mTable.pool;
                    other.state = 6;
                    player.state = 7;
                }
                // Pool and maxBet are cleared before restart so the next hand does not start on
                // the old bets.
                mTable.pool = mTable.maxBet = 0;
                restart();
                break;
            case 0:
                // Seats a player only while fewer than two are present, so later connects are
                // ignored.
                if (mTable.players.size() < 2) {
                    ConnectCommand connectCommand = (ConnectCommand) command;
                    Player joined = new Player(connectCommand.fromId, connectCommand.money);
                    joined.position = mTable.findEmptyPosition();
                    mTable.players.add(joined);
                    mCallback.initial(hostId, command.fromId);
                    startGame(joined);
                }
                break;
            case 1:
                DealCommand dealCommand = (DealCommand) command;
                // Only the opening deal for this side's own seat counts a round and resets the
                // table, so the opponent's opening deal does not wipe cards already received.
                if (dealCommand.tableState == 0 && dealCommand.belongId.equals(selfId)) {
                    round++;
                    mTable.reset();
                }

                mTable.state = dealCommand.tableState;

                if (dealCommand.tableState == 0) {  // first deal for self.
                    if (player.id.equals(dealCommand.belongId)) {
                        player.hands.addAll(dealCommand.cards);
                    } else {
                        other.hands.addAll(dealCommand.cards);
                    }

                    // Once this side's own hole cards arrive, checkNext is started from the
                    // opponent to find the first actor.
                    if (selfId.equals(dealCommand.belongId)) {
                        checkNext(other);
                    }

                    break;
                }
                // Each board deal opens a new street, so both per-street bets return to zero.
                player.bet = other.bet = 0;

                // The flag sent to the UI is true only when the street's start player is selfId.
                Player p = mTable.findStartPlayer(0);
                if (dealCommand.tableState == 1) {  // open 3 cards
                    mTable.flops.addAll(dealCommand.cards);
                    mCallback.callback(new OperableCommand(selfId, p.id.equals(selfId)));
                } else if (dealCommand.tableState == 2) {  // open 4th card
                    mTable.turn = dealCommand.cards.get(0);
                    mCallback.callback(new OperableCommand(selfId, p.id.equals(selfId)));
                } else if (dealCommand.tableState == 3) { // open 5th card
                    mTable.river = dealCommand.cards.get(0);
                    mCallback.callback(new OperableCommand(selfId, p.id.equals(selfId)));
                }
                break;
            case 2:
                CallCommand callCommand = (CallCommand) command;
                // A call moves bet from money into both the street bet and the pool: money 500 and
                // a call of 50 leave 450, with the pool 50 higher.
                player.money -= callCommand.bet;
                player.bet += callCommand.bet;
                player.state = 2;
                mTable.pool += callCommand.bet;
                checkNext(player);
                break;
            case 3:
                player.state = 3;
                checkNext(player);
                break;
            case 4:
                RaiseCommand raiseCommand = (RaiseCommand) command;
                player.bet += raiseCommand.bet;
                player.money -= raiseCommand.bet;
                player.state = 4;
                // maxBet becomes the raiser's whole street bet, not the raise: a prior bet of 20
                // plus a raise of 30 sets it to 50.
                mTable.maxBet = player.bet;
                mTable.pool += raiseCommand.bet;
                checkNext(player);
                break;
            case 5:
                player.state = 5;
                checkNext(player);
                break;
            case 6:
                // State 0 plus a null checkNext ends the game through judgeResult(true) when no
                // next player is found.
                player.state = 0;
                checkNext(null);
                break;
            case 8:
                // Unlike case 6, a sender not on the table is ignored.
                if (player == null) return;
                player.state = 0;
                checkNext(null);
                break;
        }
    }

    private void startGame(final Player otherPlayer) {
        mTable.isBusy = true;
        round++;
        mTable.reset();
        dealCard(otherPlayer);
    }

    private void restart() {
        // After 5000 ms the other seat is looked up afresh and a new hand starts against it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Player other = mTable.getFalsePlayer(selfId);
                startGame(other);
            }
        }, 5000);
    }

    /** Drops the next hand that a result has scheduled, once the game is closed. */
    public void dispose() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public Table getTable() {
        return mTable;
    }

    public int getRound() {
        return round;
    }

    /**
     * Deals by table state: 0 gives two hole cards to each seated player, 1 three flop cards, 2
     * the turn, 3 the river; any other state deals nothing.
     */
    private void dealCard(Player other) {
        if (mTable.state == 0) {    // first deal for each player.
            for (Player p : mTable.players) {
                DealCommand dealCommand = new DealCommand(selfId, p.id, mTable.state);
                p.hands.add(mTable.dealCard());
                p.hands.add(mTable.dealCard());
                // The command carries p's whole hand, so dealing relies on the reset done
                // beforehand.
                dealCommand.cards.addAll(p.hands);
                mCallback.callback(dealCommand);
            }
        } else if (mTable.state == 1) {   // open the flop for each client.
            DealCommand dealCommand = new DealCommand(selfId, null, mTable.state);
            mTable.flops.add(mTable.dealCard());
            mTable.flops.add(mTable.dealCard());
            mTable.flops.add(mTable.dealCard());
            dealCommand.cards.addAll(mTable.flops);
            mCallback.callback(dealCommand);
        } else if (mTable.state == 2) {
            DealCommand dealCommand = new DealCommand(selfId, null, mTable.state);
            mTable.turn = mTable.dealCard();
            dealCommand.cards.add(mTable.turn);
            mCallback.callback(dealCommand);
        } else if (mTable.state == 3) {
            DealCommand dealCommand = new DealCommand(selfId, null, mTable.state);
            mTable.river = mTable.dealCard();
            dealCommand.cards.add(mTable.river);
            mCallback.callback(dealCommand);
        }

        // A null player comes from checkNext opening a new street, where the start player is
        // announced directly.
        if (other != null) {    // continue with the given player.
            checkNext(other);
        } else {    // let the start player act.
            Player p = mTable.findStartPlayer(0);
            mCallback.callback(new OperableCommand(selfId, p.id.equals(selfId)));
        }
    }

    private void checkNext(Player player) {
        // A null result means nobody is left to act.
        final Player current = mTable.findNextPlayer(player, player);
        final Player start = mTable.findStartPlayer(0);
        if (current == null) {
            // No next player to act: decide the result.
            if (player == null) {
                judgeResult(true);
            } else if (start.id.equals(selfId)) {
                judgeResult(false);
            }
            return;
        }
        // Turn came back to the player who just acted: the betting round is over.
        if (current.id.equals(player.id) && current.state != 1) {
            mTable.state++;
            if (mTable.state > 3) {
                if (start.id.equals(selfId)) {
                    judgeResult(false);
                }
            } else {
                // Only the dealer's side deals; the other side gets the cards as a DealCommand.
                if (mTable.getTruePlayer(selfId).isDealer) {
                    dealCard(null);
                }
                for (Player p : mTable.players) {
                    p.bet = 0;
                    // Players in state 5 or 0 keep it; all others return to 1 for the new street.
                    if (p.state != 5 && p.state != 0) {
                        p.state = 1;
                    }
                }
                mTable.maxBet = 0;
                mCallback.callback(new OperableCommand(selfId, start.id.equals(selfId)));
            }
        } else {
            mCallback.callback(new OperableCommand(selfId, current.id.equals(selfId)));
        }
    }

    private void judgeResult(boolean isFinished) {
        // Pays the entire pool to findWinner's player and clears the pool, maxBet and every bet
        // before reporting.
        Player winner = mTable.findWinner();
        winner.money += mTable.pool;
        mTable.pool = mTable.maxBet = 0;
        for (Player p : mTable.players) {
            p.bet = 0;
        }

        // The proxy sends a ResultCommand to the peer but keeps a FinishCommand local.
        if (!isFinished) {
            ResultCommand res = new ResultCommand(selfId);
            res.winnerId = winner.id;
            mCallback.callback(res);
        } else {
            FinishCommand fin = new FinishCommand(selfId);
            fin.winnerId = winner.id;
            mCallback.callback(fin);
        }
    }
}
