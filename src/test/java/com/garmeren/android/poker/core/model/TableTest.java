/*
 * Checks Table.findWinner on fixed five-card boards with two seated players, whose hands are
 * written as rank text followed by a suit letter.
 */
package com.garmeren.android.poker.core.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class TableTest {
    private static Card card(String s) {
        // The rank is everything before the last character, looked up in Card.NUMBERS, and the
        // suit is that character's index in "shcd". Text that matches no entry gives -1.
        int num = Arrays.asList(Card.NUMBERS).indexOf(s.substring(0, s.length() - 1));
        return new Card(num, "shcd".indexOf(s.charAt(s.length() - 1)));
    }

    /** Seats two players on a board, the second one folded when asked, and returns the winner's id. */
    private static String winner(String board, String first, String second, boolean firstFolded) {
        Table table = new Table(10);
        String[] b = board.split(" ");
        for (int i = 0; i < 3; i++) {
            table.flops.add(card(b[i]));
        }
        table.turn = card(b[3]);
        table.river = card(b[4]);
        String[][] hands = {first.split(" "), second.split(" ")};
        for (int i = 0; i < 2; i++) {
            Player p = new Player("p" + (i + 1), 100);
            // Only the first player can be folded: it gets state 5 when firstFolded is set, and
            // every other player gets 1.
            p.state = i == 0 && firstFolded ? 5 : 1;
            p.hands.add(card(hands[i][0]));
            p.hands.add(card(hands[i][1]));
            table.players.add(p);
        }
        return table.findWinner().id;
    }

    @Test
    public void handEvaluatorPicksClassicWinners() {
        // flush over straight
        assertEquals("p2", winner("4h 5h 6c 9h Kd", "7s 8s", "2h Jh", false));
        // full house over flush
        assertEquals("p2", winner("Kh Ks 7h 2h 9c", "Ah 3h", "Kd 7c", false));
        // the ace-low straight over three of a kind, and a six-high straight over it
        assertEquals("p2", winner("Ac 2d 3h 9s Ks", "Kd Kh", "4c 5d", false));
        // Both players hold a straight here; 2 to 6 beats the ace-low 2 to 5.
        assertEquals("p2", winner("2c 3d 4h 5s Kh", "Ad Qc", "6c Qd", false));
        // same pair, the higher kicker wins
        assertEquals("p2", winner("Ad 9c 7h 4s 2d", "Ac Qh", "As Kh", false));
        // four of a kind over a full house
        assertEquals("p2", winner("9c 9d 9h 4s 4d", "4c 2d", "9s 2c", false));
        // a folded player never wins, however good his cards
        assertEquals("p2", winner("Ad Ac 7h 4s 2d", "Ah As", "3c 8h", true));
    }
}
