import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the shipped data files the MIDlet starts in MicroEmulator, passes the splash pictures and
 * the intro text, reaches the main menu, and each screen the menu leads to opens.
 */
public class ScreensTest {

    static void back(GameScreen s) {
        Phone.press(Phone.BACK);
        // screenState 1 is the main menu, and every opened screen must return there.
        assertTrue(Phone.waitFor(() -> s.screenState == 1 && s.screenReady, 4000));
    }

    @Test
    public void menuScreensAndABattleOpen() {
        GameScreen s = Phone.toMainMenu();
        // Eight titles, the length of Texts.MISSION_TITLES written into res0.dat.
        assertEquals(8, s.missionTitles.length);
        assertNotNull(GameScreen.fontSheet);

        Phone.open(s, 3, 3);                       // options
        assertEquals("Options", s.msgTitle);
        back(s);
        Phone.open(s, 4, 7);                       // keys
        assertTrue(s.keysText.length() > 0);
        back(s);
        Phone.open(s, 5, 9);                       // credits
        assertTrue(s.creditLines.length > 0);
        back(s);
        Phone.open(s, 2, 6);                       // slot screen, for loading
        assertEquals(3, s.saveTimes.length);
        back(s);
        Phone.open(s, 1, 2);                       // multiplayer list: the maps and Back
        // One entry per multiplayer map, plus Back.
        assertEquals(s.multiplayerNames.length + 1, s.menuLabels.length);
        back(s);

        Phone.open(s, 0, 5);                       // mission select, then the HQ menu's Start Mission
        Phone.waitFor(() -> s.panelState == 1, 3000);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 4 && s.screenReady, 5000));
        assertEquals(1, s.battleView);       // the briefing and "Press a key to start..."
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.battleView == 0, 3000));
        // The first layout in Maps.LAYOUTS has 16 rows, and the mission 0 script places three
        // units per army.
        assertEquals(16, s.cells.length);
        assertEquals(3, s.armies[0].units.size());
        assertEquals(3, s.armies[1].units.size());
    }
}
