/*
 * The main menu and the screens it opens are worked through Phone's key presses, checking the
 * fields they change. No method quits the MIDlet between tests, so each one reuses the running
 * canvas, and the record-store folder Phone sets up lasts for the whole JVM. Tests run in name
 * order: the options test runs before the exit test changes the level, and the exit test, named to
 * sort last, ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, options, keys, credits and exit, used through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void menuStopsAtItsFirstAndLastItems() {
        GameScreen s = Phone.toMainMenu();
        // Two presses up from item 0 stay at 0; eight presses down run past the end and stop at
        // the last item.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(0, s.menuIndex);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(GameScreen.MAIN_MENU_ITEMS.length - 1, s.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(GameScreen.MAIN_MENU_ITEMS.length - 2, s.menuIndex);
    }

    @Test
    public void keysAndCreditsReturnToTheMenuOnBack() {
        GameScreen s = Phone.toMainMenu();
        // Item 4 opens the keys screen, screenState 7, and item 5 the credits, screenState 9.
        Phone.open(s, 4, 7);
        assertTrue(s.keysText.toString().contains("End turn"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.screenState == 1, 4000));

        Phone.open(s, 5, 9);
        int y = s.creditY;
        // creditY falls as the credits scroll up the screen.
        assertTrue("credits scroll", Phone.waitFor(() -> s.creditY < y - 5, 2000));
        Phone.press(Phone.SELECT);
        assertEquals("only Back leaves the credits", 9, s.screenState);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.screenState == 1, 4000));

        Phone.open(s, 5, 9);
        // Setting creditY below minus the text height and one font line puts the credits past
        // their end at once.
        s.creditY = -s.creditHeight - s.fontHeight - 1;
        assertTrue("the credits end on their own", Phone.waitFor(() -> s.screenState == 1, 4000));
    }

    @Test
    public void theIntroRunsAgainUntilAKeyIsPressed() {
        // The intro only shows on a fresh start, so a running MIDlet is ended first.
        if (Main.canvas != null) Main.quit();
        GameScreen t = Phone.start();
        Phone.waitFor(() -> t.screenState == 0, 2000);
        while (t.screenState == 0) Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> t.screenState == 9 && t.screenReady, 4000));
        int y = t.creditY;
        t.creditY = -t.creditHeight - t.fontHeight - 1;
        // When the intro text has scrolled past its end, it starts again from below, so creditY
        // rises above its earlier value.
        assertTrue("the intro starts again", Phone.waitFor(() -> t.creditY > y, 2000));
        assertEquals(9, t.screenState);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> t.screenState == 1, 4000));
    }

    /**
     * Options toggle and cycle (the level wraps both ways), Back saves them to the record store,
     * and a restarted MIDlet reads them back; the first start has the defaults.
     */
    @Test
    public void optionsAreSavedAndLoadedAgainAfterARestart() {
        GameScreen s = Phone.toMainMenu();
        assertTrue(GameScreen.musicOn);
        assertTrue(GameScreen.vibrateOn);
        assertEquals(1, GameScreen.difficulty);

        Phone.open(s, 3, 3);
        Phone.press(Phone.SELECT);
        assertFalse(GameScreen.musicOn);
        // Down moves to the vibration line, where RIGHT toggles it just as SELECT toggled music.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertFalse(GameScreen.vibrateOn);
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(0, GameScreen.difficulty);
        Phone.press(Phone.LEFT);
        assertEquals(3, GameScreen.difficulty);
        Phone.press(Phone.RIGHT);
        // Level 0 goes left to 3 and right back to 0, so the level wraps at both ends of 0 to 3.
        assertEquals(0, GameScreen.difficulty);
        // Two selects step the level forward from 0 to 2, labelled Hard.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(2, GameScreen.difficulty);
        assertEquals("Level: Hard", s.menuLabels[2]);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.screenState == 1, 4000));

        Main.quit();
        GameScreen.musicOn = true;
        GameScreen.vibrateOn = true;
        // The fields are put back to their defaults so the checks after the restart can pass only
        // if the saved values are loaded.
        GameScreen.difficulty = 1;
        Phone.toMainMenu();
        assertFalse(GameScreen.musicOn);
        assertFalse(GameScreen.vibrateOn);
        assertEquals(2, GameScreen.difficulty);
    }

    @Test
    public void zExitEndsTheMidletAndSavesTheSettings() throws Exception {
        GameScreen s = Phone.toMainMenu();
        GameScreen.difficulty = 3;
        // Six presses down from item 0 reach Exit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Main.instance == null, 2000));
        assertNull(Main.canvas);
        assertNull(s.music);
        // The level is zeroed so a 3 after the restart must come from what exit saved.
        GameScreen.difficulty = 0;
        Phone.toMainMenu();
        assertEquals(3, GameScreen.difficulty);
    }
}
