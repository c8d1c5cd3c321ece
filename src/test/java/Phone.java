import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator's headless host runs it, with the test's class loader
 * and a new in-memory record store (or the host's arguments given), and sends it keys by the
 * game's own key ids.
 */
public final class Phone {
    private Phone() {
    }

    static {
        // MicroEmulator keeps its settings and its file record stores ("--rms file") under user.home
        try {
            // A fresh home per test run keeps earlier stored options and games out.
            System.setProperty("user.home", Files.createTempDirectory("rummy").toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts a new MIDlet and waits for its main menu; the game's pauses are cut to nothing. */
    public static RommeGame start(String... hostArgs) throws Exception {
        // These are cleared so the wait below sees the new MIDlet's game and not the last one's.
        Main.game = null;
        Main.gameThread = null;
        String[] args = new String[hostArgs.length + 2];
        // The MIDlet loads through the test's class loader, so Main.game is the same static field
        // the test reads.
        args[0] = "--usesystemclassloader";
        System.arraycopy(hostArgs, 0, args, 1, hostArgs.length);
        args[args.length - 1] = "Main";
        Headless.main(args);
        while (Main.game == null)
            Thread.sleep(5);
        // Pauses are zeroed after the game exists, but before the first idle wait.
        for (int i = 0; i < Main.game.speedDelays.length; i++)
            Main.game.speedDelays[i] = 0;
        idle();
        return Main.game;
    }

    /**
     * Stores the games in "gamelist" in the layout saveGames writes, then starts the MIDlet anew to
     * load them: game slot g has seed 1000+g, and player p has p points of value and 10 card points.
     */
    public static RommeGame startWithGames(int games, int... scores) throws Exception {
        // A first start is needed so the file store exists before it is written, and a second
        // start then loads it.
        start("--rms", "file");
        byte[] record = new byte[164];
        int[] ints = new int[17];
        ints[0] = games;
        System.arraycopy(scores, 0, ints, 1, 4);
        for (int g = 0; g < 12; g++)
            ints[5 + g] = 1000 + g;
        for (int i = 0; i < ints.length; i++)
            for (int b = 0; b < 4; b++)
                record[4 * i + b] = (byte) (ints[i] >> 8 * b);
        for (int p = 0; p < 4; p++)
            for (int g = 0; g < 12; g++) {
                // The first byte holds card points less 100, so 10 points is stored as -90. The
                // second byte holds the value, p.
                record[68 + 24 * p + 2 * g] = 10 - 100;
                record[69 + 24 * p + 2 * g] = (byte) p;
            }
        RecordStore store = RummyCanvas.openStore("gamelist");
        RummyCanvas.writeRecord(store, 0, record);
        RummyCanvas.closeStore(store);
        return start("--rms", "file");
    }

    /** Waits until the game thread waits in pollKey with no key queued. */
    public static void idle() throws Exception {
        // Waits longer than 60 s count as a hung game.
        long end = System.currentTimeMillis() + 60000;
        while (!waitingIn("pollKey")) {
            if (Main.gameThread == null || !Main.gameThread.isAlive())
                throw new AssertionError("the game thread has ended");
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game does not wait for a key");
            Thread.sleep(5);
        }
    }

    /** True when the game thread waits with no key queued and the method is on its stack. */
    public static boolean waitingIn(String method) {
        Thread thread = Main.gameThread;
        // Only WAITING counts, so a thread in a timed pause is not taken to want a key.
        if (thread == null || !Main.game.keyQueue.isEmpty() || thread.getState() != Thread.State.WAITING)
            return false;
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++)
            if (stack[i].getMethodName().equals(method))
                return true;
        return false;
    }

    /** Sends the keys one after another, each when the game waits for it. */
    public static void keys(int... ids) throws Exception {
        for (int id : ids) {
            // Waiting before and after each key lets its effects finish before the next key or the
            // test's asserts.
            idle();
            Main.game.recordKey(0, id);
            idle();
        }
    }

    /** Calls the game's own method of that name and number of arguments, private ones too. */
    public static Object call(RommeGame game, String name, Object... args) throws Exception {
        // The first declared method with a matching name and argument count is the one called.
        for (Method method : RommeGame.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(game, args);
                } catch (InvocationTargetException e) {
                    // This unwraps the exception so the test sees the game's own one.
                    throw (Exception) e.getCause();
                }
            }
        throw new NoSuchMethodException(name);
    }
}
