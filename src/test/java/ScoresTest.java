import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: the results table of the stored games; the replay of a row is in ReplayTest. */
public class ScoresTest {
    /**
     * Key codes as passed to Phone.keys; only these three are needed to walk the table and its
     * popup.
     */
    static final int SELECT = 1, LEFT = 5, DOWN = 8;

    @Test
    public void theTableDeletesTheScoresWhenConfirmedAndLeadsBackToTheMainMenu() throws Exception {
        // Thirteen games played and the four player scores; the asserts below pin the preset table
        // before anything is deleted.
        RommeGame game = Phone.startWithGames(13, 50, -20, 0, 130);
        assertEquals(13, game.gamesPlayed);
        assertArrayEquals(new int[] {50, -20, 0, 130}, game.playerScores);
        assertEquals(1011, game.seeds[11]);
        assertEquals(-90, game.rowResults[2][5]);
        assertEquals(2, game.rowValues[2][5]);
        // the cursor starts on the totals under the last 12 games; two rows down is "Delete scores"
        Phone.keys(DOWN, SELECT);
        assertEquals(12, game.rowIndex);
        Phone.keys(DOWN, DOWN, SELECT);
        assertEquals("Really delete scores?", game.popupText);
        // The other popup answer leaves all 13 games in place.
        Phone.keys(LEFT, SELECT);
        assertEquals(13, game.gamesPlayed);
        // Selecting the row again and confirming clears the count and every score.
        Phone.keys(SELECT, SELECT);
        assertEquals(0, game.gamesPlayed);
        assertArrayEquals(new int[4], game.playerScores);
        // The deletion must reach the "gamelist" record store, not only the fields in memory.
        byte[] saved = RecordStore.openRecordStore("gamelist", false).getRecord(1);
        assertArrayEquals(new byte[20], java.util.Arrays.copyOf(saved, 20));
        // the cursor is on "Start 1st game"; two rows down, "Main menu"
        Phone.keys(DOWN, DOWN, SELECT);
        assertTrue(Phone.waitingIn("runMenu"));
        assertFalse(Phone.waitingIn("handleMenu"));
    }

    @Test
    public void theRowBelowTheTotalsStartsTheNextGame() throws Exception {
        RommeGame game = Phone.startWithGames(13, 50, -20, 0, 130);
        Phone.keys(DOWN, SELECT, DOWN, SELECT);
        // game 13 of four players is dealt by Ann from a new seed
        assertEquals(1, game.startPlayer);
        // The new seed must differ from every stored seed.
        for (int seed : game.seeds)
            assertNotEquals(seed, game.seedValue);
    }

    @Test
    public void ordinalsAndPlurals() {
        // 11, 12, 13 and 111 take "th" even though they end in 1, 2 or 3.
        assertEquals("Start 1st game", RummyCanvas.gameOrdinal(1));
        assertEquals("Start 2nd game", RummyCanvas.gameOrdinal(2));
        assertEquals("Start 3rd game", RummyCanvas.gameOrdinal(3));
        assertEquals("Start 4th game", RummyCanvas.gameOrdinal(4));
        assertEquals("Start 11th game", RummyCanvas.gameOrdinal(11));
        assertEquals("Start 12th game", RummyCanvas.gameOrdinal(12));
        assertEquals("Start 13th game", RummyCanvas.gameOrdinal(13));
        assertEquals("Start 21st game", RummyCanvas.gameOrdinal(21));
        assertEquals("Start 102nd game", RummyCanvas.gameOrdinal(102));
        assertEquals("Start 111th game", RummyCanvas.gameOrdinal(111));
        // Only plus or minus one is singular; zero is plural.
        assertEquals("point", RummyCanvas.pluralPoints(1));
        assertEquals("point", RummyCanvas.pluralPoints(-1));
        assertEquals("points", RummyCanvas.pluralPoints(0));
        assertEquals("points", RummyCanvas.pluralPoints(-2));
        assertEquals("points", RummyCanvas.pluralPoints(15));
    }
}
