/*
 * The pause menu of a running battle is opened and its lines are picked with Phone.pick: resume,
 * end turn, team, map, briefing and exit. Each campaign test starts from paused, which settles a
 * mission, presses Back and waits for battleView 6 with the game paused. The method run after each
 * test quits the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Back in a battle opens the pause menu; each of its items, and pausing on hide. */
public class PauseTest {

    @After
    public void quit() {
        if (Main.canvas != null) Main.quit();
    }

    static GameScreen paused(int mission) {
        GameScreen s = Battle.mission(mission);
        Battle.settle(s);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.battleView == 6 && s.gamePaused, 2000));
        return s;
    }

    @Test
    public void resumeAndPauseOnHideWithEndTurnOnlyOnThePlayersTurn() {
        GameScreen s = paused(0);
        assertEquals("Pause", s.msgTitle);
        assertTrue(s.menuEnabled[1]);
        Phone.pick(s, 0);
        assertEquals(0, s.battleView);
        assertFalse(s.gamePaused);
        Phone.press(Phone.END_TURN);
        assertTrue(Phone.waitFor(() -> s.armyIndex == 1, 3000));
        // Hiding the canvas during the aliens' turn opens the pause menu by itself, and End Turn
        // is then disabled.
        s.hideNotify();
        assertEquals(6, s.battleView);
        assertFalse("not during the aliens' turn", s.menuEnabled[1]);
        Phone.pick(s, 0);
        s.showNotify();
        assertEquals(6, s.battleView);
    }

    @Test
    public void theTeamMenuStepsThroughUnitsAndTabs() {
        GameScreen s = paused(0);
        Phone.pick(s, 2);
        assertTrue(Phone.waitFor(() -> s.battleView == 2, 2000));
        Fighter first = s.activeUnit;
        Phone.press(Phone.DOWN);
        assertNotSame(first, s.activeUnit);
        Phone.press(Phone.RIGHT);
        assertEquals("Items", 1, s.infoTab);
        Phone.press(Phone.LEFT);
        assertEquals("Weapon", 0, s.infoTab);
        Phone.press(Phone.TEAM);
        assertEquals(0, s.battleView);
    }

    @Test
    public void theMapAndTheBriefingCloseOnAnyKey() {
        GameScreen s = paused(0);
        Phone.pick(s, 3);
        assertEquals("Show Map", 3, s.battleView);
        // Any key closes the map view, Up included.
        Phone.press(Phone.UP);
        assertEquals(0, s.battleView);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> s.battleView == 6, 2000);
        assertTrue(s.menuEnabled[4]);
        Phone.pick(s, 4);
        assertEquals("Briefing", 4, s.battleView);
        Phone.press(Phone.SELECT);
        assertEquals(0, s.battleView);
    }

    @Test
    public void exitAsksThenLeavesForMissionSelect() {
        GameScreen s = paused(0);
        Phone.pick(s, 7);
        assertEquals("Really exit?", s.msgTitle);
        Phone.pick(s, 0);
        assertEquals("No returns to the menu", 6, s.battleView);
        Phone.pick(s, 7);
        Phone.pick(s, 1);
        // A campaign battle exits to mission select, screenState 5, while a match exits to the
        // main menu, screenState 1.
        assertTrue(Phone.waitFor(() -> s.screenState == 5, 4000));
    }

    @Test
    public void aMatchHasNoBriefingAndItsExitLeavesForTheMainMenu() {
        GameScreen s = Phone.toMainMenu();
        Phone.open(s, 1, 2);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 4 && s.messageShown, 6000));
        Battle.settle(s);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.battleView == 6, 2000));
        assertFalse(s.menuEnabled[4]);
        Phone.pick(s, 7);
        Phone.pick(s, 1);
        assertTrue(Phone.waitFor(() -> s.screenState == 1, 4000));
    }
}
