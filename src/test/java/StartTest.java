/*
 * Starts the MIDlet through the emulator host with the Phone helper, and each test then checks
 * state on the returned RommeGame and on Main. The first test checks the main menu items, both
 * record stores, every public Image field, and the card, font and screen sizes. The second sends
 * key codes and joins the game thread. The third feeds keypad characters to the host's
 * DisplayAccess. Menu state is checked with Phone.waitingIn on method names such as runMenu.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the host starts the MIDlet to its main menu, and Exit ends it. */
public class StartTest {
    @Test
    public void startLoadsStoresAndImagesAndShowsTheMainMenu() throws Exception {
        RommeGame game = Phone.start();
        assertTrue(Phone.waitingIn("runMenu"));
        assertFalse(Phone.waitingIn("handleMenu"));
        assertSame(game, Main.game);
        assertSame(Main.instance, MIDletBridge.getCurrentMIDlet());
        assertArrayEquals(new String[] {"New Game", "Scores", "Options", "Help", "Exit"}, game.mainMenuItems);
        String stores = String.join(",", RecordStore.listRecordStores());
        assertTrue(stores, stores.contains("options") && stores.contains("gamelist"));
        // getFields returns only public fields, inherited ones included, so each public Image
        // field of RommeGame must be loaded by the time the menu shows; the field name is the
        // failure message.
        for (java.lang.reflect.Field field : RommeGame.class.getFields())
            if (field.getType() == Image.class)
                assertNotNull(field.getName(), field.get(game));
        for (int p = 0; p < 4; p++)
            assertEquals(64, game.playerFaceImages[p].getWidth());
        assertEquals(14 * 18, game.blackFont.getWidth());
        assertEquals(32, game.cardWidth);
        assertEquals(44, game.cardHeight);
        assertEquals(12, game.cardSpacing);
        assertEquals(game.getWidth(), game.screenWidth);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        RommeGame game = Phone.start();
        Thread thread = Main.gameThread;
        Phone.keys(7);
        game.recordKey(0, 1);
        // The ten-second timeout keeps a hung game thread from blocking the suite, and isAlive
        // then tells whether it ended.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertNull(Main.gameThread);
        assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void keypadKeysMoveAndSelectAsTheControlsTextSays() throws Exception {
        Phone.start();
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // '8' down twice to Options, '2' back up to Scores, '5' selects it
        for (char key : "8825".toCharArray()) {
            // Raw keypad characters go to the host here rather than through Phone.keys, so the
            // MIDlet's own key mapping must turn them into moves and a selection.
            host.keyPressed(key);
            // the host hands keys on in its event thread; this waits until it has handed this one on
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(Main.instance).callSerially(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            Phone.idle();
        }
        assertTrue(Phone.waitingIn("showScoreTable"));
    }
}
