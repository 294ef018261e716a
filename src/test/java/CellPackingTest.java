import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * The MIDlet's classes load against MicroEmulator's MIDP implementation, and a map cell keeps its
 * occupant, lane, owner, door and path-cost fields apart, as the map, the units and the doors rely on.
 */
public class CellPackingTest {

    @Test
    public void classesLoadAndCellFieldsStayApart() throws Exception {
        assertTrue(GameCanvas.class.isAssignableFrom(Class.forName("GameScreen")));
        Class.forName("Main");

        int cell = GameScreen.withCost(0, 15);
        cell = GameScreen.withTeam(cell, 1);
        cell = GameScreen.withBit19(cell, 1);
        cell = GameScreen.withOwner(cell, 31);
        cell = GameScreen.withDirection(GameScreen.setBit25(cell, true), 7);

        assertEquals(15, GameScreen.getCost(cell));
        assertEquals(1, GameScreen.getTeam(cell));
        assertEquals(1, GameScreen.getBit19(cell));
        assertEquals(31, GameScreen.getOwner(cell));
        assertTrue(GameScreen.isBit25(cell));
        assertEquals(7, GameScreen.getDirection(cell));

        cell = GameScreen.withTeam(cell, 0);
        assertEquals(0, GameScreen.getTeam(cell));
        assertEquals(31, GameScreen.getOwner(cell));
        assertEquals(7, GameScreen.getDirection(cell));
    }
}
