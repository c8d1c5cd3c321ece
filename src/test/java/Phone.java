import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator's headless host runs it, with the test's class loader
 * and a new in-memory record store, and sends it keys by the game's own key ids.
 */
public final class Phone {
    private Phone() {
    }

    /** Starts a new MIDlet and waits for its main menu; the game's pauses are cut to nothing. */
    public static RommeGame start(String... hostArgs) throws Exception {
        Main.game = null;
        Main.gameThread = null;
        String[] args = new String[hostArgs.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(hostArgs, 0, args, 1, hostArgs.length);
        args[args.length - 1] = "Main";
        Headless.main(args);
        while (Main.game == null)
            Thread.sleep(5);
        for (int i = 0; i < Main.game.speedDelays.length; i++)
            Main.game.speedDelays[i] = 0;
        idle();
        return Main.game;
    }

    /** Waits until the game thread waits in pollKey with no key queued. */
    public static void idle() throws Exception {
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
            idle();
            Main.game.recordKey(0, id);
            idle();
        }
    }
}
