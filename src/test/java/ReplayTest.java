import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14, replay: selecting a game's row in the results table deals it again from its stored seed. */
public class ReplayTest {
    @Test
    public void aSelectedRowDealsFromThatGamesSeed() throws Exception {
        RommeGame game = Phone.start();
        for (int slot = 0; slot < 12; slot++)
            game.seeds[slot] = 1000 + slot;
        // 13 games stored: game 12, the newest, sits in slot 11, one row up from the totals
        game.gamesPlayed = 13;
        // Down to Scores, select, then up from the totals to the newest row. Game 12 sits in slot
        // 12 % 12 = 0 plus 11 rows of history, which is slot 11.
        Phone.keys(8, 1, 7, 1);
        assertEquals(1011, game.seedValue);
        assertEquals(13, game.gamesPlayed);
        // the in-game menu's Cancel goes back to the main menu, where Scores is still selected
        Phone.keys(3, 8, 8, 8, 1);
        // 24 games stored: the oldest row shown is game 12, in slot 0
        game.gamesPlayed = 24;
        // Twelve ups from the totals reach the oldest of the 12 rows shown, game 12, in slot 0.
        Phone.keys(1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 1);
        assertEquals(1000, game.seedValue);
    }
}
