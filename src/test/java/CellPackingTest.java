import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * The MIDlet's classes load against MicroEmulator's MIDP implementation, and a map cell keeps its
 * occupant type, army, occupant id, door and path-cost fields apart, as the map, the units and the
 * doors rely on.
 */
public class CellPackingTest {

    @Test
    public void classesLoadAndCellFieldsStayApart() throws Exception {
        assertTrue(GameCanvas.class.isAssignableFrom(Class.forName("GameScreen")));
        Class.forName("Main");

        // Each with* returns a new cell, so every step must leave the fields set before it alone.
        int cell = GameScreen.withCost(0, 15);
        cell = GameScreen.withOccupantType(cell, 1);
        cell = GameScreen.withUnitArmy(cell, 1);
        cell = GameScreen.withOccupantId(cell, 31);
        cell = GameScreen.withDoorIndex(GameScreen.setDoor(cell, true), 7);

        assertEquals(15, GameScreen.getCost(cell));
        assertEquals(1, GameScreen.getOccupantType(cell));
        assertEquals(1, GameScreen.getUnitArmy(cell));
        assertEquals(31, GameScreen.getOccupantId(cell));
        assertTrue(GameScreen.isDoor(cell));
        assertEquals(7, GameScreen.getDoorIndex(cell));

        // Clearing the occupant type keeps its id and the door index.
        cell = GameScreen.withOccupantType(cell, 0);
        assertEquals(0, GameScreen.getOccupantType(cell));
        assertEquals(31, GameScreen.getOccupantId(cell));
        assertEquals(7, GameScreen.getDoorIndex(cell));
    }
}
