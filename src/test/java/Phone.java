import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, in this JVM, and presses its keys. */
public class Phone {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, BACK = -4;
    public static final int END_TURN = 48, NEXT_UNIT = 42, TEAM = 35;

    public static GameScreen start() {
        Headless.main(new String[]{"--usesystemclassloader", "Main"});
        waitFor(() -> Main.canvas != null, 5000);
        return Main.canvas;
    }

    /** Starts the MIDlet and skips the splash pictures and the intro text. */
    public static GameScreen toMainMenu() {
        GameScreen screen = start();
        while (screen.screenState != 1) {
            // only the splash pictures and the intro text take a key; the wipe after them does not
            if (screen.screenState == 0 || screen.screenState == 9) {
                press(SELECT);
            }
            waitFor(() -> screen.screenState == 1, 1000);
        }
        waitFor(() -> screen.redrawPending, 1000);
        return screen;
    }

    public static void press(int key) {
        Main.canvas.keyPressed(key);
        pause(120);
        Main.canvas.keyReleased(key);
        pause(120);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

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
            Thread.currentThread().interrupt();
        }
    }
}
