/*
 * Opens each of the three help pages from the main menu's Help entry and compares snapshots of the
 * rendered back buffer. Scrolling up at the top must leave the pixels as they were, down must
 * change them, and up must restore them. The three pages must differ from one another. Two Back
 * steps then leave the help menu for the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 19: the three help texts, scrolled with up and down. */
public class HelpTest {
    static final int SELECT = 1, UP = 7, DOWN = 8;

    /**
     * Copies the whole back buffer, row by row, into one int array, so two snapshots can be
     * compared with Arrays.equals.
     */
    static int[] screen(RommeGame game) {
        int[] pixels = new int[game.screenWidth * game.screenHeight];
        game.backBuffer.getRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        return pixels;
    }

    @Test
    public void helpTextsScrollAndGoBack() throws Exception {
        RommeGame game = Phone.start();
        // Help > Game Rules
        Phone.keys(UP, UP, SELECT, SELECT);
        assertTrue(Phone.waitingIn("showInfo"));
        int[] rules = screen(game);
        Phone.keys(UP);
        assertArrayEquals("the top stays", rules, screen(game));
        Phone.keys(DOWN);
        assertFalse(Arrays.equals(rules, screen(game)));
        Phone.keys(UP);
        assertArrayEquals(rules, screen(game));
        // Back, Controls
        Phone.keys(SELECT);
        assertFalse(Phone.waitingIn("showInfo"));
        Phone.keys(DOWN, SELECT);
        int[] controls = screen(game);
        assertFalse(Arrays.equals(rules, controls));
        // Back, Info
        Phone.keys(SELECT, DOWN, SELECT);
        assertTrue(Phone.waitingIn("showInfo"));
        assertFalse(Arrays.equals(controls, screen(game)));
        assertFalse(Arrays.equals(rules, screen(game)));
        // Back, and Back to the main menu
        Phone.keys(SELECT, DOWN, SELECT);
        assertFalse(Phone.waitingIn("handleMenu"));
        assertTrue(Phone.waitingIn("runMenu"));
    }
}
