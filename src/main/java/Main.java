/*
 * MIDlet entry point: the constructor gets the Display and builds the single RommeGame canvas, and
 * startApp shows it and runs it on one background thread. The thread starts only on the first
 * call, so resuming after a pause starts no second game loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance;
    public static RommeGame game;
    public static Display display;
    public static Thread gameThread;

    static {
        System.currentTimeMillis();
    }

    public Main() {
        display = Display.getDisplay(this);
        Runtime.getRuntime();
        instance = this;
        game = new RommeGame();
    }

    public void startApp() {
        display.setCurrent(game);
        if (gameThread == null) {
            gameThread = new Thread(game);
            gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (gameThread != null) {
            gameThread = null;
        }

        notifyDestroyed();
    }
}
