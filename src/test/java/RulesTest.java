/*
 * Exercises the game's private rule methods through reflection against one game, started at your
 * turn once for the whole class. It covers run and set checks, meld points, end-of-game scoring
 * and the one-card hold of takeAt and dropAt. The scoring tests overwrite hands and flags on that
 * shared game. Each scoreGame call is read back at column gamesPlayed - 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game's jobs rest on, called in a game that waits at your turn. */
public class RulesTest {
    static final int D = 1, H = 2, S = 3, C = 4;
    static final byte J = GameTest.JOKER;
    static RommeGame game;

    @BeforeClass
    public static void yourTurn() throws Exception {
        game = GameTest.yourTurn();
    }

    static Object call(String name, Object... args) throws Exception {
        return Phone.call(game, name, args);
    }

    static byte c(int suit, int rank) {
        return GameTest.card(suit, rank);
    }

    /**
     * A row counts as a meld when either check accepts it.
     */
    static boolean meld(byte... cards) throws Exception {
        return (Boolean) call("isRun", cards) || (Boolean) call("isSet", cards);
    }

    @Test
    public void validRunsAndSets() throws Exception {
        assertTrue(meld(c(S, 5), c(S, 6), c(S, 7)));
        // The ace serves both below the 2 and above the king, but a run may not wrap from king
        // through ace to 2.
        assertTrue(meld(c(H, 14), c(H, 2), c(H, 3)));
        assertTrue(meld(c(H, 12), c(H, 13), c(H, 14)));
        assertTrue(meld(J, c(S, 6), c(S, 7)));
        assertTrue(meld(c(S, 5), J, c(S, 7), J, c(S, 9)));
        assertTrue(meld(c(S, 7), c(H, 7), c(D, 7), c(C, 7)));
        assertTrue(meld(c(S, 7), J, c(D, 7)));
    }

    @Test
    public void invalidRunsAndSets() throws Exception {
        assertFalse("two cards", meld(c(S, 5), c(S, 6)));
        assertFalse("two suits", meld(c(S, 5), c(H, 6), c(S, 7)));
        assertFalse("a gap", meld(c(S, 5), c(S, 7), c(S, 8)));
        assertFalse("past the ace", meld(c(S, 13), c(S, 14), J));
        assertFalse("round the corner", meld(c(S, 13), c(S, 14), c(S, 2)));
        assertFalse("two jokers side by side", meld(c(S, 5), J, J, c(S, 8), c(S, 9), c(S, 10)));
        assertFalse("as many jokers as cards", meld(J, c(S, 6), J, c(S, 8)));
        assertFalse("a suit twice", meld(c(S, 7), c(S, 7), c(D, 7)));
        assertFalse("two jokers in a set", meld(c(S, 7), J, c(D, 7), J));
        assertFalse("five of a rank", meld(c(S, 7), c(H, 7), c(D, 7), c(C, 7), J));
    }

    @Test
    public void meldPoints() throws Exception {
        // Face cards count 10; an ace counts 1 below a 2 and 11 above a king; a joker counts as
        // the card it stands for. So J,2,3 is 1+2+3 = 6, and jack, joker, king, ace is 10+10+10+11
        // = 41.
        assertEquals(18, call("rowPoints", new byte[] {c(S, 5), c(S, 6), c(S, 7)}));
        assertEquals(6, call("rowPoints", new byte[] {c(H, 14), c(H, 2), c(H, 3)}));
        assertEquals(6, call("rowPoints", new byte[] {J, c(H, 2), c(H, 3)}));
        assertEquals(41, call("rowPoints", new byte[] {c(S, 11), J, c(S, 13), c(S, 14)}));
        assertEquals(30, call("rowPoints", new byte[] {c(S, 13), c(H, 13), c(D, 13)}));
        assertEquals(21, call("rowPoints", new byte[] {c(S, 7), J, c(D, 7)}));
    }

    /**
     * Sets the three flag bytes and one row per player, then calls scoreGame with true.
     */
    static void score(int discards, int draws, int layOffs, byte[]... hands) throws Exception {
        game.discardFlags = (byte) discards;
        game.drawFlags = (byte) draws;
        game.layOffFlags = (byte) layOffs;
        for (int p = 0; p < 4; p++)
            game.hands[p] = new byte[][] {hands[p]};
        call("scoreGame", true);
    }

    static void assertValues(int... values) {
        for (int p = 0; p < 4; p++)
            assertEquals("player " + p, values[p], game.rowValues[p][game.gamesPlayed - 1]);
    }

    @Test
    public void valuePointsOfGoingOutAndOfCardPoints() throws Exception {
        byte[] none = {};
        // nobody has discarded after a meld: untouched is super rummy, drawn is rummy without melds of others
        score(0, 2, 0, none, none, GameTest.cards(D, 2, 3), GameTest.cards(D, 10, 10));
        assertValues(15, 12, 3, 2);
        // someone has: out without laying off, out after laying off, cards worth 42, out after a discard
        score(8, 15, 2, none, none, new byte[] {c(S, 14), c(S, 13), c(S, 12), c(H, 14)}, none);
        assertValues(10, 8, 0, 5);
        // the edges of the bands: 10, 11, 30, 31, 100 and 101 card points
        score(1, 15, 0, GameTest.cards(D, 4, 6), GameTest.cards(D, 5, 6), GameTest.cards(D, 10, 10, 10), GameTest.cards(D, 10, 10, 14));
        assertValues(3, 2, 2, 0);
        // Five jokers at 20 each make 100 and score 0; four jokers, a 10 and an ace make 101 and
        // score -1.
        score(1, 15, 0, new byte[] {J, J, J, J, J}, new byte[] {J, J, J, J, c(D, 10), c(D, 14)}, none, none);
        assertEquals(0, game.rowValues[0][game.gamesPlayed - 1]);
        assertEquals(-1, game.rowValues[1][game.gamesPlayed - 1]);
    }

    @Test
    public void oneCardIsHeldBetweenTakeAndDrop() throws Exception {
        // takeAt removes one card and holds it until dropAt places it. Index 3 on three cards
        // returns the same array, while 1000 takes the last card.
        byte[] deck = {c(S, 2), c(S, 3), c(S, 4)};
        assertSame("an index past the end", deck, call("takeAt", deck, 3));
        byte[] rest = (byte[]) call("takeAt", deck, 1000);
        assertArrayEquals(new byte[] {c(S, 2), c(S, 3)}, rest);
        assertSame("a second take waits for the drop", rest, call("takeAt", rest, 0));
        // dropAt inserts the held card at the index, 1000 appending it and 0 putting it in front;
        // with nothing held it returns the same array.
        byte[] pile = (byte[]) call("dropAt", new byte[0], 1000);
        assertArrayEquals(new byte[] {c(S, 4)}, pile);
        assertSame("nothing held", pile, call("dropAt", pile, 0));
        assertArrayEquals(new byte[] {c(S, 2)}, (byte[]) call("takeAt", rest, 1));
        assertArrayEquals(new byte[] {c(S, 3), c(S, 2)}, (byte[]) call("dropAt", new byte[] {c(S, 2)}, 0));
    }
}
