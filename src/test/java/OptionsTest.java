/*
 * Drives the Options menus with key presses and checks the resulting fields, labels, popups and
 * record stores: players toggled on and off, the initial meld and joker rules, display speed and
 * music, persistence across a restart with file record stores, and the defaults of a fresh start.
 * The last test calls the canvas's store helpers directly; each returns true when it fails and
 * false when it succeeds.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 15 to 18: the options, and the record stores they are kept in. */
public class OptionsTest {
    static final int SELECT = 1, UP = 7, DOWN = 8;

    /**
     * Runs the game's private optionLabel through reflection; a chosen option comes back wrapped
     * as "` label ^", any other as the bare text.
     */
    static String label(RommeGame game, String text) throws Exception {
        return (String) Phone.call(game, "optionLabel", text);
    }

    @Test
    public void playersNeedAnotherAndPlayWithoutYou() throws Exception {
        RommeGame game = Phone.start();
        // Options > Players: Mary, Ann and Sean off, then Back
        Phone.keys(DOWN, DOWN, SELECT, SELECT, SELECT, DOWN, SELECT, DOWN, SELECT, DOWN, DOWN, SELECT);
        // optionBits holds one bit per player, and 15 means all four. With Mary, Ann and Sean off,
        // only bit 3 (you) is left, giving 8, so Back is refused with a popup.
        assertEquals(8, game.optionBits);
        assertEquals("Choose at least one player.", game.popupText);
        // Ann and Sean on, you off, Back twice and New Game
        Phone.keys(SELECT, UP, UP, UP, SELECT, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT, UP, SELECT, UP, UP, SELECT);
        // 6 is bits 1 and 2, Ann and Sean. Mary and you, left out, hold empty hands, and with no
        // human player the game runs on until its end waits for a key.
        assertEquals(6, game.optionBits);
        // Ann and Sean play the game to its end, which waits for a key
        assertTrue(game.sayText, "Rummy!".equals(game.sayText) || "Out of cards!".equals(game.sayText));
        assertEquals(0, game.hands[0][0].length);
        assertEquals(0, game.hands[3][0].length);
        assertTrue(game.currentPlayer == 1 || game.currentPlayer == 2);
    }

    @Test
    public void rulesAreMarkedAndAChangeDeletesStoredScores() throws Exception {
        // Starts with two stored games so that a rule change has scores to delete; the record's
        // first byte is the game count, which is 0 afterwards.
        RommeGame game = Phone.startWithGames(2, 50, -20, 0, 130);
        assertEquals("` At least 40 ^", label(game, game.atLeast40Label));
        assertEquals("At least 30", label(game, game.atLeast30Label));
        // Options > Initial Meld > At least 30
        Phone.keys(DOWN, DOWN, SELECT, DOWN, SELECT, SELECT);
        assertEquals(30, game.targetScore);
        assertEquals("The scores have been deleted.", game.popupText);
        assertEquals(0, game.gamesPlayed);
        assertArrayEquals(new int[4], game.playerScores);
        assertEquals(0, RecordStore.openRecordStore("gamelist", false).getRecord(1)[0]);
        assertEquals("` At least 30 ^", label(game, game.atLeast30Label));
        assertEquals("At least 40", label(game, game.atLeast40Label));
        // Back, Number of Jokers > 4 Jokers: no games are left to delete
        Phone.keys(SELECT, UP, SELECT, DOWN, SELECT, DOWN, SELECT);
        assertEquals(4, game.jokerCount);
        assertNull(game.popupText);
        assertEquals("` 4 Jokers ^", label(game, game.fourJokersLabel));
    }

    @Test
    public void displaySetsTheSpeedAndTheMusic() throws Exception {
        RommeGame game = Phone.start();
        // Options > Display > Slow, then Fast
        Phone.keys(DOWN, DOWN, SELECT, UP, UP, SELECT, SELECT);
        // speedIndex is 0 for Slow and 2 for Fast; a fresh start uses 1.
        assertEquals(0, game.speedIndex);
        Phone.keys(DOWN, DOWN, SELECT);
        assertEquals(2, game.speedIndex);
        Phone.keys(DOWN, SELECT);
        // Turning sound on creates a started music player; turning it off again sets the player to
        // null.
        assertEquals(1, game.soundOn);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        Phone.keys(SELECT);
        assertEquals(0, game.soundOn);
        assertNull(game.musicPlayer);
    }

    @Test
    public void optionsAreKeptForTheNextStart() throws Exception {
        // "--rms file" keeps record stores in files under the temporary user.home that Phone sets,
        // so the second start reads what the first one wrote.
        RommeGame game = Phone.start("--rms", "file");
        // Options > Initial Meld > At least 35, Back, Display > Fast, Back, Back
        Phone.keys(DOWN, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT, UP, UP, SELECT, DOWN, DOWN, SELECT, DOWN, DOWN, SELECT, DOWN, DOWN,
                SELECT, DOWN, SELECT);
        assertTrue(Phone.waitingIn("runMenu"));
        assertFalse(Phone.waitingIn("handleMenu"));
        game = Phone.start("--rms", "file");
        assertEquals(35, game.targetScore);
        assertEquals(2, game.speedIndex);
        assertEquals(6, game.jokerCount);
        assertEquals(15, game.optionBits);
    }

    @Test
    public void defaultsOnAFirstStart() throws Exception {
        RommeGame game = Phone.start();
        assertEquals(15, game.optionBits);
        assertEquals(40, game.targetScore);
        assertEquals(6, game.jokerCount);
        assertEquals(1, game.speedIndex);
        assertEquals(0, game.soundOn);
        assertNull(game.musicPlayer);
    }

    @Test
    public void recordStoreHelpersFail() throws Exception {
        Phone.start();
        RecordStore store = RummyCanvas.openStore("helpers");
        byte[] buffer = new byte[2];
        assertTrue("no record yet", RummyCanvas.readRecord(store, 0, buffer));
        // Writing index 1 fails while no record 0 exists. Writing index 0 creates the record, and
        // a second write replaces it, leaving one record.
        assertTrue("out of order", RummyCanvas.writeRecord(store, 1, new byte[] {1, 2}));
        assertFalse(RummyCanvas.writeRecord(store, 0, new byte[] {1, 2}));
        assertFalse(RummyCanvas.writeRecord(store, 0, new byte[] {3, 4}));
        assertEquals(1, store.getNumRecords());
        assertFalse(RummyCanvas.readRecord(store, 0, buffer));
        assertArrayEquals(new byte[] {3, 4}, buffer);
        // A buffer shorter than the record makes the read fail; after closing, and with a null
        // store, both helpers fail.
        assertTrue("short buffer", RummyCanvas.readRecord(store, 0, new byte[1]));
        assertNull(RummyCanvas.closeStore(store));
        assertTrue("closed", RummyCanvas.readRecord(store, 0, buffer));
        assertTrue(RummyCanvas.writeRecord(null, 0, buffer));
        assertTrue(RummyCanvas.readRecord(null, 0, buffer));
    }
}
