/*
 * A two-player match is played from the keys: the Multi Player list and its Back item, then a map
 * where army 1 is not AI-controlled, turns alternating between the sides with a banner for each,
 * until wiping out one side shows the winner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Multi Player: a map from the list, both sides played from the keys, until one side wins. */
public class MultiplayerTest {

    static String message(GameScreen s) {
        return s.messagePages[0].toString();
    }

    @Test
    public void twoPlayersTakeTurnsUntilOneWinsTheMatch() {
        GameScreen s = Phone.toMainMenu();
        Phone.open(s, 1, 2);
        // The map list ends with a Back item, and the Back key leaves the list as well.
        assertEquals("Back", s.menuLabels[s.menuLabels.length - 1]);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> s.screenState == 1 && s.screenReady, 4000));

        Phone.open(s, 1, 2);
        // Down skips the first map, so Crossfire is mission index 1.
        Phone.press(Phone.DOWN, Phone.SELECT);                // Crossfire
        assertTrue(Phone.waitFor(() -> s.screenState == 4 && s.messageShown, 6000));
        assertEquals(1, s.missionIndex);
        assertFalse(s.armies[1].aiControlled);
        assertTrue(message(s).contains("Humans") && message(s).contains("Turn 1"));
        Battle.settle(s);
        Phone.press(Phone.END_TURN);
        assertTrue(Phone.waitFor(() -> s.messageShown && message(s).contains("Aliens"), 3000));
        assertTrue(message(s).contains("Turn 1"));
        Battle.settle(s);
        assertEquals("the aliens are played from the keys", 1, s.armyIndex);
        // Selecting the alien at 13,7 shows the second player can pick its own units.
        Battle.select(s, 13, 7);
        Phone.press(Phone.END_TURN);
        assertTrue(Phone.waitFor(() -> s.messageShown && message(s).contains("Humans") && message(s).contains("Turn 2"), 3000));
        Battle.settle(s);
        // Removing every human ends the match in player 2's favour.
        Battle.wipeOut(s, 0);
        assertTrue(Phone.waitFor(() -> s.messageShown && message(s).equals("Player 2 won the match!\n\n"), 3000));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 1, 5000));
    }
}
