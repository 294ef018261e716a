import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, in this JVM, and presses its keys. Record stores are
 * files under a home folder of this JVM's own, so they outlive a restart of the MIDlet.
 */
public class Phone {
    /**
     * The numbers are MIDP keypad codes: 2, 8, 4, 6 and 5 steer and select, 0 ends the turn, *
     * picks the next unit and # opens the team.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, BACK = -4;
    public static final int END_TURN = 48, NEXT_UNIT = 42, TEAM = 35;

    static {
        // user.home is set before the emulator starts. A fresh folder per JVM means the first
        // start finds no saved settings.
        File home = new File("target/phone-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
    }

    public static GameScreen start() {
        // With the system class loader, Main and GameScreen here are the classes the MIDlet runs,
        // so their statics can be read and set.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Main"});
        // On a timeout this returns null, and the caller fails on it.
        waitFor(() -> Main.canvas != null, 5000);
        return Main.canvas;
    }

    /** Starts the MIDlet unless it runs, skips the splash pictures and the intro text. */
    public static GameScreen toMainMenu() {
        GameScreen screen = Main.canvas != null ? Main.canvas : start();
        long end = System.currentTimeMillis() + 30000;
        while (screen.screenState != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu, at screen " + screen.screenState);
            }
            // only the splash pictures and the intro text or credits take a key (Back closes
            // both); the wipe after them does not
            if (screen.screenState == 0 || screen.screenState == 9) {
                press(BACK);
            }
            waitFor(() -> screen.screenState == 1, 1000);
        }
        waitFor(() -> screen.screenReady, 1000);
        return screen;
    }

    /** Moves the main menu to an item and selects it; waits until the screen it opens is ready. */
    public static void open(GameScreen s, int menuItem, int screen) {
        // the menu resets its cursor while it is set up, and keys wait until that is done
        waitFor(() -> s.screenReady, 4000);
        while (s.menuIndex > menuItem) press(UP);
        while (s.menuIndex < menuItem) press(DOWN);
        press(SELECT);
        if (!waitFor(() -> s.screenState == screen && s.screenReady, 4000)) {
            throw new AssertionError("screen " + screen + " did not open, at " + s.screenState);
        }
    }

    /** Picks a line of the open message box or menu. */
    public static void pick(GameScreen s, int line) {
        while (s.menuCursor > line) press(UP);
        while (s.menuCursor < line) press(DOWN);
        press(SELECT);
    }

    public static void press(int key) {
        GameScreen canvas = Main.canvas;
        canvas.keyPressed(key);
        // Each press and release gets 120 ms, so the game loop sees repeated keys as separate
        // presses.
        pause(120);
        canvas.keyReleased(key);
        pause(120);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Returns false on a timeout rather than throwing, so callers decide whether it must hold.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
