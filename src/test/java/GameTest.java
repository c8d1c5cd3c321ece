import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 3 to 13: a game dealt, played by the computer players and by keys at your turn, and scored. */
public class GameTest {
    /**
     * Key ids as the game's recordKey takes them, not device key codes; ONE and THREE are the sort
     * keys.
     */
    static final int SELECT = 1, MENU = 3, LEFT = 5, RIGHT = 6, UP = 7, DOWN = 8, ONE = 10, THREE = 12;
    /**
     * Suits go in the high nibble of a card byte, as card() builds it.
     */
    static final int D = 1, H = 2, S = 3, C = 4;
    /**
     * This is card(5, 1). Any byte whose suit bits are 5 is a joker, so JOKER + 1 and JOKER + 2
     * are further, distinct jokers.
     */
    static final byte JOKER = 0x51;

    /**
     * The suit goes above bit 4 and the rank in the low four bits, so ranks 2 to 14 fit. For
     * example, card(S, 10) = 3 << 4 | 10 = 0x3A.
     */
    static byte card(int suit, int rank) {
        return (byte) (suit << 4 | rank);
    }

    static byte[] cards(int suit, int... ranks) {
        byte[] row = new byte[ranks.length];
        for (int i = 0; i < ranks.length; i++)
            row[i] = card(suit, ranks[i]);
        return row;
    }

    /** Starts the MIDlet and a new game, up to your turn; a deal that a computer player wins at once is dealt anew. */
    static RommeGame yourTurn() throws Exception {
        // The fifth deal is returned whether or not it waits in playTurn, so the assertion on
        // currentPlayer is the last check.
        for (int tries = 1;; tries++) {
            RommeGame game = Phone.start();
            Phone.keys(SELECT);
            if (Phone.waitingIn("playTurn") || tries == 5) {
                assertEquals(3, game.currentPlayer);
                return game;
            }
        }
    }

    /** At your turn: your hand, Sean's rows after his hand, and the deck's top card. */
    static void table(RommeGame game, byte[] hand, byte top, byte[]... seanRows) {
        // Your hand becomes one row, so any rows you had laid are dropped.
        game.hands[3] = new byte[][] {hand};
        byte[][] sean = new byte[seanRows.length + 1][];
        // Sean keeps his hand as row 0, and the given rows become his laid rows 1 and up, as the
        // tests index hands[2][1].
        sean[0] = game.hands[2][0];
        System.arraycopy(seanRows, 0, sean, 1, seanRows.length);
        game.hands[2] = sean;
        // The last element is the top of the deck, the card the next draw takes.
        game.deckCards[game.deckCards.length - 1] = top;
    }

    static int cardsIn(byte[][] rows) {
        int n = 0;
        for (byte[] row : rows)
            n += row.length;
        return n;
    }

    @Test
    public void newGameDealsBothDecksWithTheJokersFromTheDealer() throws Exception {
        RommeGame game = Phone.start();
        // game 3 of four players is dealt by player 3, you, who plays first
        game.gamesPlayed = 3;
        Phone.keys(SELECT);
        assertEquals(3, game.startPlayer);
        Set<Byte> all = new HashSet<Byte>();
        for (int p = 0; p < 4; p++) {
            assertEquals(1, game.hands[p].length);
            assertEquals(13, game.hands[p][0].length);
            for (byte b : game.hands[p][0])
                all.add(b);
        }
        assertEquals(1, game.discardPile.length);
        // There are 110 cards: two decks of 52 and 6 jokers. Dealing 4 × 13 = 52 and one onto the
        // discard pile leaves 57.
        assertEquals(110 - 52 - 1, game.deckCards.length);
        all.add(game.discardPile[0]);
        for (byte b : game.deckCards)
            all.add(b);
        // All 110 bytes differ, so the second deck's copies must differ from the first's outside
        // the suit and rank bits.
        assertEquals(110, all.size());
        int jokers = 0;
        for (byte b : all)
            if ((b & 0x70) == 0x50)
                jokers++;
        // Six is the default jokerCount.
        assertEquals(6, jokers);
        // your hand is sorted by suit, then rank
        byte[] hand = game.hands[3][0];
        for (int i = 1; i < hand.length; i++)
            assertTrue(((hand[i - 1] & 0x7F) <= (hand[i] & 0x7F)));
    }

    @Test
    public void computerPlayersDrawMeldAndDiscardWithTheirMessages() throws Exception {
        RommeGame game = yourTurn();
        // The low three bits are set once players 0 to 2 have had their turns before yours.
        assertEquals(7, game.drawFlags & 7);
        int held = 0;
        for (int p = 0; p < 3; p++)
            held += cardsIn(game.hands[p]);
        // 3 × 13: each computer player drew one card and discarded one, and none melded.
        assertEquals(39, held);
        // late in the game, when the computer players shed their cards, Mary holds no meld and Ann a run of 51 points
        game.roundCount = 5;
        game.hands[0] = new byte[][] {{card(D, 2), card(D, 5), card(D, 8), card(D, 11), card(H, 3), card(H, 6), card(H, 9),
                card(H, 12), card(S, 4), card(S, 7), card(S, 10), card(S, 13), card(C, 2)}};
        // The diamond run D10 to D14 is worth 10 + 10 + 10 + 10 + 11 = 51, above the initial
        // minimum of 40.
        game.hands[1] = new byte[][] {{card(D, 10), card(D, 11), card(D, 12), card(D, 13), card(D, 14), card(S, 2), card(S, 7),
                card(C, 9), card(H, 4), card(S, 13), card(C, 5), card(H, 8), card(C, 12)}};
        // and Sean's hand is too large to search in 2 s
        byte[] sean = new byte[26];
        // These 21 cards are ranks 2 to 8, each in diamonds, hearts and spades: seven sets.
        for (int i = 0; i < 21; i++)
            sean[i] = card(1 + i % 3, 2 + i / 3);
        sean[21] = JOKER;
        sean[22] = JOKER + 1;
        sean[23] = JOKER + 2;
        sean[24] = card(C, 13);
        sean[25] = card(C, 10);
        game.hands[2] = new byte[][] {sean};
        final Set<String> said = new HashSet<String>();
        // This polls sayText without pausing because each message is soon replaced. Text from a
        // space and a capital onward is cut, so "Discarding" plus a card name is stored as
        // "Discarding ".
        Thread listener = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    String text = Main.game.sayText;
                    synchronized (said) {
                        if (text != null)
                            said.add(text.replaceAll(" [A-Z].*", " "));
                    }
                }
            }
        };
        // Phone.start sets the pauses to 0. A value of 3 keeps each message up long enough for the
        // listener to catch it.
        for (int i = 0; i < 3; i++)
            game.speedDelays[i] = 3;
        listener.start();
        // you draw and discard the drawn card
        game.deckCards[game.deckCards.length - 1] = card(C, 3);
        Phone.keys(SELECT, LEFT, SELECT);
        listener.interrupt();
        listener.join();
        // Ann has laid at least one row, and melding her five diamonds leaves her at most 10
        // cards.
        assertTrue(game.hands[1].length > 1);
        assertTrue(game.hands[1][0].length <= 10);
        assertTrue(said.toString(), said.contains("Melding"));
        assertTrue(said.toString(), said.contains("I draw") || said.contains("Taking "));
        assertTrue(said.toString(), said.contains("Discarding "));
        assertTrue(said.toString(), said.contains("Well..."));
    }

    @Test
    public void drawHintRefusalAndTakingTheDiscard() throws Exception {
        RommeGame game = yourTurn();
        Phone.keys(LEFT);
        assertEquals("Draw a card...", game.sayText);
        // a picked card laid at another player's row before the draw
        Phone.keys(DOWN, SELECT, UP, UP, SELECT);
        // The refusal is spoken by player 2, Sean.
        assertEquals(2, game.sayPlayer);
        assertEquals("Draw a card!", game.sayText);
        // The picked card has left the hand and is held as pending.
        assertEquals(12, game.hands[3][0].length);
        // back to the hand, the card put back, up to the talon and left onto the discard pile
        Phone.keys(DOWN, DOWN, DOWN, UP, LEFT);
        assertEquals(13, game.hands[3][0].length);
        byte top = game.discardPile[game.discardPile.length - 1];
        int deck = game.deckCards.length;
        Phone.keys(SELECT);
        // Taking the discard makes it the pending card and leaves the deck alone.
        assertArrayEquals(new byte[] {top}, game.pendingCards);
        assertEquals(deck, game.deckCards.length);
        assertTrue(game.hasDrawn);
    }

    @Test
    public void meldFromTheHand() throws Exception {
        RommeGame game = yourTurn();
        game.targetScore = 40;
        // The heart run is worth 10 + 10 + 10 + 10 + 11 = 51, enough for targetScore 40.
        table(game, new byte[] {card(H, 10), card(H, 11), card(H, 12), card(H, 13), card(H, 14), card(S, 3), card(C, 9)}, card(D, 5),
                cards(S, 5, 6, 7));
        int deck = game.deckCards.length;
        Phone.keys(SELECT);
        assertEquals(deck - 1, game.deckCards.length);
        assertArrayEquals(new byte[] {card(D, 5)}, game.pendingCards);
        // down into the hand, the drawn card put back after the last card
        Phone.keys(DOWN, DOWN);
        assertEquals(0, game.pendingCards.length);
        // Index 7 follows the seven dealt cards.
        assertEquals(card(D, 5), game.hands[3][0][7]);
        // before the initial meld, a card laid at Sean's row is refused
        Phone.keys(SELECT, UP, UP, UP, SELECT);
        assertEquals("Meld first!", game.sayText);
        assertEquals(1, game.pendingCards.length);
        Phone.keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals(8, game.hands[3][0].length);
        // Seven lefts reach the first card, five selects pick the hearts, and up then select lays
        // them as a new row.
        Phone.keys(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, SELECT, SELECT, SELECT, SELECT, SELECT, UP, SELECT);
        assertEquals(2, game.hands[3].length);
        assertArrayEquals(cards(H, 10, 11, 12, 13, 14), game.hands[3][1]);
        assertTrue(game.hasOpened);
        // 8 cards less the 5 melded leaves 3.
        assertEquals(3, game.hands[3][0].length);
    }

    @Test
    public void layOffAndSwapAJokerThatIsPlayedTheSameTurn() throws Exception {
        RommeGame game = yourTurn();
        // Opening is taken as done, so laying off is allowed at once.
        game.hasOpened = true;
        table(game, new byte[] {card(C, 4), card(C, 8), card(H, 9), card(D, 6)}, card(D, 5), cards(C, 5, 6, 7),
                new byte[] {card(H, 8), JOKER, card(H, 10)});
        game.hands[1] = new byte[][] {cards(D, 7, 8)};
        // draw and put the card back; the 4 of clubs goes before Sean's first row
        Phone.keys(SELECT, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, SELECT, UP, UP, UP, UP, SELECT);
        assertEquals(0, game.pendingCards.length);
        assertArrayEquals(cards(C, 4, 5, 6, 7), game.hands[2][1]);
        // Bit 8 marks player 3, you, as having laid off.
        assertEquals(8, game.layOffFlags & 8);
        // the 8 of clubs goes after it
        Phone.keys(DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, SELECT, UP, UP, UP, UP, SELECT);
        assertArrayEquals(cards(C, 4, 5, 6, 7, 8), game.hands[2][1]);
        // the 9 of hearts takes the joker's place in the second row
        Phone.keys(DOWN, DOWN, DOWN, LEFT, LEFT, SELECT, UP, UP, UP, SELECT);
        assertArrayEquals(cards(H, 8, 9, 10), game.hands[2][2]);
        assertArrayEquals(new byte[] {JOKER}, game.pendingCards);
        // The joker taken from the row is counted until it is played again.
        assertEquals(1, game.swappedJokers);
        // the joker back in the hand, a discard is refused until the joker is played
        Phone.keys(DOWN, DOWN, DOWN, DOWN, LEFT, SELECT, UP, SELECT);
        assertEquals("All swapped Jokers have to be played in the same turn.", game.popupText);
        Phone.keys(SELECT, DOWN, DOWN, LEFT, SELECT, UP, UP, UP, UP, SELECT);
        // The joker extends the clubs run past the 8.
        assertArrayEquals(new byte[] {card(C, 4), card(C, 5), card(C, 6), card(C, 7), card(C, 8), JOKER}, game.hands[2][1]);
        assertEquals(0, game.swappedJokers);
        // Ann has laid no row: the 6 of diamonds stays out of her hand
        Phone.keys(DOWN, DOWN, DOWN, LEFT, SELECT, UP, UP, UP, UP, UP, SELECT);
        // With no row of Ann's to lay at, the cursor stays in her area and the card remains
        // pending.
        assertEquals(1, game.cursorArea);
        assertArrayEquals(cards(D, 7, 8), game.hands[1][0]);
        assertArrayEquals(new byte[] {card(D, 6)}, game.pendingCards);
    }

    @Test
    public void discardEndsTheTurnButNotWithAJoker() throws Exception {
        RommeGame game = yourTurn();
        table(game, new byte[] {card(S, 2), card(S, 3), card(S, 4), card(C, 9)}, JOKER);
        Phone.keys(SELECT, RIGHT, SELECT);
        assertEquals("Jokers can't be discarded.", game.popupText);
        Phone.keys(SELECT);
        assertNull(game.popupText);
        assertEquals(3, game.currentPlayer);
        // the joker put back, the 9 of clubs discarded: the turn passes on
        Phone.keys(DOWN, DOWN, LEFT, SELECT, UP, SELECT);
        // Either the turn has moved on, or a new turn of yours has begun undrawn.
        assertFalse(game.currentPlayer == 3 && game.hasDrawn);
        assertArrayEquals(new byte[] {card(S, 2), card(S, 3), card(S, 4), JOKER}, game.hands[3][0]);
        // Your bit stays clear because you had not melded before discarding.
        assertEquals(0, game.discardFlags & 8);
    }

    @Test
    public void aShortMeldIsRefusedAndTakenBack() throws Exception {
        RommeGame game = yourTurn();
        game.targetScore = 40;
        table(game, new byte[] {card(S, 2), card(S, 3), card(S, 4), card(C, 9)}, card(D, 5));
        // the 2-3-4 of spades melded: 9 points, under the minimum
        Phone.keys(SELECT, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, SELECT, SELECT, SELECT, UP, SELECT);
        assertArrayEquals(cards(S, 2, 3, 4), game.hands[3][1]);
        assertFalse(game.hasOpened);
        // The discard is what checks the minimum, so the short row is refused only now.
        Phone.keys(DOWN, SELECT, UP, SELECT);
        assertEquals("Not enough points for initial meld.", game.popupText);
        // the card put back, select on your row takes it back
        Phone.keys(SELECT, DOWN, DOWN, UP, SELECT);
        assertEquals(1, game.hands[3].length);
        assertArrayEquals(cards(S, 2, 3, 4), game.pendingCards);
    }

    @Test
    public void onlyJokersLeftSetTheTableBack() throws Exception {
        RommeGame game = yourTurn();
        table(game, new byte[] {card(S, 7), card(H, 7), card(D, 7), JOKER}, (byte) (JOKER + 1));
        // the drawn joker melded with the three sevens leaves only a joker
        Phone.keys(SELECT, DOWN, LEFT, LEFT, LEFT, SELECT, SELECT, SELECT, UP, SELECT);
        assertEquals("You can't discard a card, therefore the table will be set to the last valid position.", game.popupText);
        Phone.keys(SELECT);
        assertEquals(1, game.hands[3].length);
        // Both jokers return to the hand in the order held.
        assertArrayEquals(new byte[] {card(S, 7), card(H, 7), card(D, 7), JOKER, JOKER + 1}, game.hands[3][0]);
    }

    @Test
    public void sortByKeysAndMenu() throws Exception {
        RommeGame game = yourTurn();
        byte[] hand = {card(S, 5), JOKER, card(H, 14), card(D, 5), card(H, 2)};
        byte[] bySuit = {card(D, 5), card(H, 2), card(H, 14), card(S, 5), JOKER};
        // By rank, equal ranks follow suit order (D5 before S5). Jokers come last in both orders.
        byte[] byRank = {card(H, 2), card(D, 5), card(S, 5), card(H, 14), JOKER};
        game.hands[3][0] = hand.clone();
        Phone.keys(THREE);
        assertArrayEquals(byRank, game.hands[3][0]);
        Phone.keys(ONE);
        assertArrayEquals(bySuit, game.hands[3][0]);
        Phone.keys(MENU, DOWN, SELECT);
        assertArrayEquals(byRank, game.hands[3][0]);
        Phone.keys(MENU, SELECT);
        assertArrayEquals(bySuit, game.hands[3][0]);
        // -1 means the menu is closed.
        assertEquals(-1, game.menuIndex);
    }

    @Test
    public void reverseSetsTheTableBackToTheDraw() throws Exception {
        RommeGame game = yourTurn();
        table(game, new byte[] {card(H, 10), card(H, 11), card(H, 12), card(H, 13), card(H, 14), card(S, 9)}, card(D, 5),
                new byte[] {card(S, 8), JOKER, card(S, 10)});
        // draw, meld the run of hearts, swap Sean's joker with the 9 of spades
        Phone.keys(SELECT, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, SELECT, SELECT, SELECT, SELECT, SELECT, UP, SELECT);
        assertTrue(game.hasOpened);
        Phone.keys(DOWN, LEFT, SELECT, UP, UP, UP, SELECT);
        assertEquals(1, game.swappedJokers);
        Phone.keys(MENU, DOWN, DOWN, SELECT);
        assertEquals("The table is set to the last valid position.", game.popupText);
        Phone.keys(SELECT);
        assertEquals(1, game.hands[3].length);
        // The drawn card stays in the hand at the end, so hasDrawn remains true while the meld and
        // the swap are undone.
        assertArrayEquals(new byte[] {card(H, 10), card(H, 11), card(H, 12), card(H, 13), card(H, 14), card(S, 9), card(D, 5)},
                game.hands[3][0]);
        assertArrayEquals(new byte[] {card(S, 8), JOKER, card(S, 10)}, game.hands[2][1]);
        assertEquals(0, game.pendingCards.length);
        assertTrue(game.hasDrawn);
        assertFalse(game.hasOpened);
        assertEquals(0, game.swappedJokers);
    }

    @Test
    public void cancelLeavesTheGameUnscored() throws Exception {
        RommeGame game = yourTurn();
        Phone.keys(MENU, DOWN, DOWN, DOWN, SELECT);
        assertFalse(Phone.waitingIn("playGame"));
        assertTrue(Phone.waitingIn("runMenu"));
        // A cancelled game is neither counted nor stored.
        assertEquals(0, game.gamesPlayed);
        assertEquals(0, RecordStore.openRecordStore("gamelist", false).getNumRecords());
    }

    @Test
    public void theDeckRunOutEndsTheGame() throws Exception {
        RommeGame game = yourTurn();
        game.deckCards = new byte[] {card(D, 5)};
        Phone.keys(SELECT, LEFT, SELECT);
        assertEquals("Out of cards!", game.sayText);
        // The next player, Mary, finds the deck empty.
        assertEquals(0, game.sayPlayer);
        Phone.keys(SELECT);
        assertEquals(1, game.gamesPlayed);
        assertTrue(Phone.waitingIn("showScoreTable"));
    }

    @Test
    public void goingOutEndsTheGameAndScoresIt() throws Exception {
        RommeGame game = yourTurn();
        game.hasOpened = true;
        game.discardFlags = 1;
        game.layOffFlags = 0;
        table(game, new byte[] {card(C, 6)}, card(H, 2), cards(C, 7, 8, 9));
        game.hands[3] = new byte[][] {game.hands[3][0], cards(S, 11, 12, 13, 14)};
        game.hands[0][0] = cards(D, 2, 3);
        game.hands[1][0] = cards(D, 12, 13);
        game.hands[2][0] = new byte[] {card(S, 14), card(S, 13), card(S, 12), card(H, 14)};
        // draw, lay the 6 of clubs off at Sean's row, discard the drawn card
        Phone.keys(SELECT, DOWN, DOWN, LEFT, SELECT, UP, UP, UP, SELECT, DOWN, DOWN, SELECT, UP, SELECT);
        assertEquals("Rummy!", game.sayText);
        Phone.keys(SELECT);
        assertTrue(Phone.waitingIn("showScoreTable"));
        assertEquals(1, game.gamesPlayed);
        // card points 5, 20 and 42 are worth 3, 2 and 0; going out after laying off is worth 8
        assertArrayEquals(new int[] {25, 0, -42, 80}, game.playerScores);
        byte[] saved = RecordStore.openRecordStore("gamelist", false).getRecord(1);
        // The record holds 17 ints of 4 bytes each, then 2 bytes for each of 4 players and 12
        // games: 68 + 96 = 164.
        assertEquals(164, saved.length);
        assertEquals(1, saved[0]);
        // Ints are stored low byte first, so the byte at 4 + 4p is the low byte of player p's
        // score.
        assertEquals(25, saved[4]);
        assertEquals(-42, saved[12]);
        assertEquals(80, saved[16]);
        assertEquals(8, game.rowValues[3][0]);
        // rowResults keeps card points less 100, so going out with 0 points gives -100.
        assertEquals(-100, game.rowResults[3][0]);
    }
}
