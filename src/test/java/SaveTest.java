/*
 * Plays the game through the Phone key helpers and checks GameScreen's save slot fields after each
 * step. One test saves the campaign progress from the HQ menu and loads it back. The other saves a
 * battle from its pause menu, then restores it from the pause menu and, after a restart, from the
 * main menu. Each step waits on screenState, screenReady, battleView or panelState before the next
 * key is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The three save slots, opened from the HQ menu, the battle's pause menu and the main menu. */
public class SaveTest {

    @After
    public void quit() {
        // The null check lets this teardown pass when no canvas exists, such as after a test that
        // failed early.
        if (Main.canvas != null) Main.quit();
    }

    static void slot(GameScreen s, int n) {
        // Waits for the ready slot screen (state 6). The DOWN presses below stop only once
        // currentSlot reaches n, so n must name a real slot.
        assertTrue(Phone.waitFor(() -> s.screenState == 6 && s.screenReady, 4000));
        while (s.currentSlot < n) Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
    }

    static void pause(GameScreen s, int item) {
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.battleView == 6, 2000));
        Phone.pick(s, item);
    }

    @Test
    public void theHqSavesAndLoadsTheCampaignProgress() {
        GameScreen s = Phone.toMainMenu();
        Phone.open(s, 0, 5);
        // Set straight on the screen so the save carries a known value, 3, which
        // missionsCompleted[0] must then show.
        s.campaignProgress = 3;
        Phone.waitFor(() -> s.panelState == 1, 3000);
        Phone.press(Phone.SELECT);
        Phone.pick(s, 2);                                            // Save Game
        slot(s, 0);
        assertEquals("an empty slot is written at once", 3, s.slotDialogState);
        assertEquals("Saved", s.msgTitle);
        Phone.press(Phone.SELECT);
        // saveModes reads -1 for this HQ save, while the battle save in the other test reads 0.
        assertTrue(s.saveTimes[0] != -1 && s.saveModes[0] == -1 && s.missionsCompleted[0] == 3);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.screenState == 5 && s.screenReady, 4000));

        // Cleared to 0 so that only the load can bring back the 3.
        s.campaignProgress = 0;
        Phone.waitFor(() -> s.panelState == 1, 3000);
        Phone.press(Phone.SELECT);
        Phone.pick(s, 3);                                            // Load Game
        slot(s, 2);
        assertEquals("an empty slot is not loaded", 0, s.slotDialogState);
        // The refused load leaves the cursor on slot 2, so two UP presses go back to the saved
        // slot 0.
        Phone.press(Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals("Really load?", s.msgTitle);
        Phone.pick(s, 1);
        assertEquals("Loaded", s.msgTitle);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 5 && s.screenReady, 4000));
        assertEquals(3, s.campaignProgress);
    }

    @Test
    public void aBattleSavedFromThePauseMenuComesBackFromThePauseMenuAndTheMainMenu() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter hayes = Battle.unitAt(s, 2, 3);
        Battle.move(s, 2, 3, 4, 2);
        Phone.waitFor(() -> Battle.unitAt(s, 4, 2) == hayes, 5000);
        Battle.settle(s);
        Battle.unitAt(s, 2, 7).takeDamage(5);

        pause(s, 6);                                           // Save Game
        slot(s, 1);
        assertEquals("Saved", s.msgTitle);
        Phone.press(Phone.SELECT);
        assertEquals(0, s.saveModes[1]);
        // The cursor still sits on slot 1, so this second save hits a used slot.
        Phone.press(Phone.SELECT);
        assertEquals("a used slot asks first", "Overwrite?", s.msgTitle);
        Phone.pick(s, 1);
        assertEquals("Saved", s.msgTitle);
        Phone.press(Phone.SELECT, Phone.BACK);
        assertTrue("back into the pause menu", Phone.waitFor(() -> s.screenState == 4 && s.battleView == 6, 4000));
        Phone.pick(s, 0);                                            // Resume

        Battle.settle(s);
        // Removing the damaged unit makes the load prove it restores units: three in army 0 again,
        // with health 12 - 5.
        s.removeUnit(Battle.unitAt(s, 2, 7));
        pause(s, 5);                                           // Load Game
        slot(s, 1);
        Phone.pick(s, 1);
        assertTrue(Phone.waitFor(() -> s.screenState == 4 && s.screenReady, 6000));
        assertEquals(3, s.armies[0].units.size());
        assertEquals(12 - 5, Battle.unitAt(s, 2, 7).health);
        assertEquals(3, Battle.unitAt(s, 4, 2).actionPoints);

        // A new GameScreen from the main menu must read the same slot 1 and rebuild the same
        // battle.
        Main.quit();
        GameScreen t = Phone.toMainMenu();
        Phone.open(t, 2, 6);                                   // main menu: Load Game
        slot(t, 1);
        Phone.pick(t, 1);
        assertTrue(Phone.waitFor(() -> t.screenState == 4 && t.screenReady, 6000));
        assertEquals(12 - 5, Battle.unitAt(t, 2, 7).health);
        // Matching labels show the unit at (4, 2) is the one moved before the save.
        assertEquals(hayes.label.toString(), Battle.unitAt(t, 4, 2).label.toString());
    }
}
