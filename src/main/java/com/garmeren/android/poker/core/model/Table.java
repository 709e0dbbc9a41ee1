/*
 * Holds one hand of a hold'em-style game: the seated players, the deck, the board cards and the
 * betting totals. reset starts each hand and must run before dealCard, which draws from the
 * shuffled deck. findStartPlayer and findNextPlayer walk the seats in list order to choose who
 * acts, and findWinner scores each remaining player's best five cards. Player states are shared
 * codes: 0 and 5 put a player out of the hand, and 1 means he has not yet acted.
 */
package com.garmeren.android.poker.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Seats in list order. state 0 is the pre-flop round, 1 the flop, 2 the turn and 3 the river.
 */
public class Table {
    /**
     * The small blind; the big blind is twice as much.
     */
    public int size;
    /**
     * Seating order is list order; position is a separate number handed out by findEmptyPosition.
     */
    public List<Player> players = new ArrayList<>();
    public boolean isBusy;
    public int state;
    /**
     * Sum of every bet this hand; reset starts it with the blinds.
     */
    public int pool;
    /**
     * The highest bet in the current round. findNextPlayer asks anyone below it to act again.
     */
    public int maxBet;
    public List<Card> flops = new ArrayList<>();
    public Card turn;
    public Card river;
    /**
     * Rebuilt and shuffled by reset; dealCard takes cards from its end.
     */
    private List<Card> deck = new ArrayList<>();

    public Table(int size) {
        this.size = size;
    }

    /**
     * Returns the lowest seat number nobody holds: positions 0 and 2 taken gives 1, and an empty
     * table gives 0.
     */
    public int findEmptyPosition() {
        int position = 0;
        while (findPlayerAt(position) != null) {
            position++;
        }
        return position;
    }

    private Player findPlayerAt(int position) {
        for (Player p : players) {
            if (p.position == position) {
                return p;
            }
        }
        return null;
    }

    public Player getTruePlayer(String id) {
        for (Player p : players) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first player whose id differs; with two players seated, that is the other one.
     */
    public Player getFalsePlayer(String id) {
        for (Player p : players) {
            if (!p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Starts a new hand: a shuffled deck, the dealer button moved to the next seat, and the blinds
     * posted, the dealer one size and every other player two.
     */
    public void reset() {
        deck.clear();
        for (int i = 0; i < 52; i++) {
            // i % 13 is the rank and i / 13 the suit, so i = 14 gives num 1 (the 3) of suit 1.
            deck.add(new Card(i % 13, i / 13));
        }
        Collections.shuffle(deck);
        flops.clear();
        turn = river = null;
        // The board and the totals are reset even on an empty table, which then returns before
        // touching any player.
        state = pool = maxBet = 0;
        if (players.isEmpty()) {
            return;
        }
        // Read before the loop below clears every isDealer flag. With no dealer yet, indexOf gives
        // -1, so the button lands on seat (-1 + 1) % n = 0; with three players and the dealer at
        // index 2, it moves to (2 + 1) % 3 = 0.
        int dealer = players.indexOf(findStartPlayer(0));
        for (Player p : players) {
            p.hands.clear();
            // Every player starts as not yet acted, which findNextPlayer treats as still owing an
            // action.
            p.state = 1;
            p.isDealer = false;
        }
        players.get((dealer + 1) % players.size()).isDealer = true;
        // For example, size 10 with three players: the dealer posts 10 and the others 20 each, so
        // pool is 50 and maxBet is 20.
        for (Player p : players) {
            p.bet = p.isDealer ? size : size * 2;
            p.money -= p.bet;
            pool += p.bet;
            maxBet = Math.max(maxBet, p.bet);
        }
    }

    /**
     * Takes the last card of the deck. With an empty deck, before the first reset or after 52
     * draws, ArrayList throws IndexOutOfBoundsException.
     */
    public Card dealCard() {
        return deck.remove(deck.size() - 1);
    }

    /**
     * The player offset seats after the dealer, or null while nobody is dealer.
     */
    public Player findStartPlayer(int offset) {
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).isDealer) {
                // Wraps around the seats: the dealer at index 2 of 3 with offset 1 gives index 0.
                return players.get((i + offset) % players.size());
            }
        }
        return null;
    }

    /**
     * The next player after from who still has to act in this betting round; last when nobody
     * has, and null when fewer than two players are left in the hand.
     */
    public Player findNextPlayer(Player from, Player last) {
        // Counts the players who are neither out (0) nor folded (5); the win and lose codes still
        // count.
        int inHand = 0;
        for (Player p : players) {
            if (p.state != 0 && p.state != 5) {
                inHand++;
            }
        }
        if (inHand < 2) {
            return null;
        }
        // Checks each seat once, starting just after from and ending at from itself. If from is
        // not seated, indexOf gives -1 and the scan starts at seat 0.
        int start = players.indexOf(from);
        for (int i = 1; i <= players.size(); i++) {
            Player p = players.get((start + i) % players.size());
            // A player owes an action if he has not acted (state 1), or if he is still in the hand
            // with a bet below maxBet, for example a caller at 20 after a raise to 40.
            if (p.state == 1 || (p.state != 0 && p.state != 5 && p.bet < maxBet)) {
                return p;
            }
        }
        return last;
    }

    /**
     * The player left in the hand with the best five of his hole cards and the board; on a tie
     * the first seat wins.
     */
    public Player findWinner() {
        Player winner = null;
        long best = -1;
        for (Player p : players) {
            // Out and folded players are skipped; the others are scored with whatever board cards
            // have been dealt so far.
            if (p.state == 0 || p.state == 5) {
                continue;
            }
            List<Card> cards = new ArrayList<>(p.hands);
            cards.addAll(flops);
            if (turn != null) {
                cards.add(turn);
            }
            if (river != null) {
                cards.add(river);
            }
            long score = score(cards);
            if (score > best) {
                best = score;
                winner = p;
            }
        }
        return winner;
    }

    /**
     * Returns the best value over every subset of min(5, n) cards; with 7 cards that is 21 of the
     * 127 masks. With fewer than five cards, for example two hole cards before the flop, the whole
     * set is scored as one hand.
     */
    private static long score(List<Card> cards) {
        long best = 0;
        int n = cards.size();
        for (int mask = 1; mask < (1 << n); mask++) {
            if (Integer.bitCount(mask) != Math.min(5, n)) {
                continue;
            }
            List<Card> hand = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if ((mask & (1 << i)) != 0) {
                    hand.add(cards.get(i));
                }
            }
            best = Math.max(best, scoreHand(hand));
        }
        return best;
    }

    /**
     * Ranks up to five cards: the category (8 straight flush down to 0 high card) followed by the
     * card ranks that break ties, four bits each.
     */
    private static long scoreHand(List<Card> hand) {
        int[] counts = new int[13];
        // A flush needs exactly five cards, so a shorter hand can only score pairs and sets.
        boolean flush = hand.size() == 5;
        for (Card c : hand) {
            counts[c.num]++;
            flush &= c.suit == hand.get(0).suit;
        }
        // Distinct ranks, the most frequent first, then the highest first.
        List<Integer> ranks = new ArrayList<>();
        for (int count = 4; count > 0; count--) {
            for (int r = 12; r >= 0; r--) {
                if (counts[r] == count) {
                    ranks.add(r);
                }
            }
        }
        // Ace-low straight: A 5 4 3 2 sorts as ranks 12, 3, 2, 1, 0.
        boolean wheel = ranks.size() == 5 && ranks.get(0) == 12 && ranks.get(1) == 3;
        // Five distinct ranks spanning four steps, for example 9 to K gives 11 - 7 = 4.
        boolean straight = ranks.size() == 5 && (ranks.get(0) - ranks.get(4) == 4 || wheel);
        // Counts of the two leading ranks. Since ranks puts the most frequent first, 3 and 2 mean
        // a full house and 2 and 2 mean two pair.
        int first = counts[ranks.get(0)];
        int second = ranks.size() > 1 ? counts[ranks.get(1)] : 0;
        int category;
        if (straight && flush) {
            category = 8;
        } else if (first == 4) {
            category = 7;
        } else if (first == 3 && second == 2) {
            category = 6;
        } else if (flush) {
            category = 5;
        } else if (straight) {
            category = 4;
        } else if (first == 3) {
            category = 3;
        } else if (first == 2 && second == 2) {
            category = 2;
        } else if (first == 2) {
            category = 1;
        } else {
            category = 0;
        }
        // The category is the top hex digit, followed by five digits of rank + 1, where 0 marks an
        // empty slot. A pair of kings with A 9 4 gives hex 1CD830; the + 1 keeps the 2, which has
        // rank 0, apart from an empty slot.
        long value = category;
        for (int i = 0; i < 5; i++) {
            int rank = i < ranks.size() ? ranks.get(i) + 1 : 0;
            if (straight) {
                // Straights compare only their top card. The wheel gets 4, one below a six-high
                // straight's 5.
                rank = i == 0 ? (wheel ? 4 : ranks.get(0) + 1) : 0;
            }
            value = value * 16 + rank;
        }
        return value;
    }
}
