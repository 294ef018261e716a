import static org.junit.Assert.assertTrue;

/** Drives a battle through the keys: starts missions and maps, moves the cursor, picks actions. */
public class Battle {
    /**
     * Action codes as stored in submenuActions. choose looks them up by value, not by menu
     * position.
     */
    public static final int FIRE = 0, MOVE = 1, WAIT = 2, GUARD = 3, HEAL = 4, USE = 5, CANCEL = 6;

    /** Starts campaign mission m from mission select (unlocking up to it) and shows its map. */
    public static GameScreen mission(int m) {
        GameScreen s = Phone.toMainMenu();
        Phone.open(s, 0, 5);
        // Opening Single Player resets progress to 0, so the unlock goes in only after it opens.
        s.campaignProgress = (byte) m;
        Phone.waitFor(() -> s.panelState == 1, 3000);
        // The list starts at mission 0, one Down per mission.
        for (int i = 0; i < m; i++) Phone.press(Phone.DOWN);
        // The first Select opens the HQ menu, and the second picks its first item.
        Phone.press(Phone.SELECT, Phone.SELECT);
        // Battle view 1 is the briefing, which the next Select closes.
        assertTrue(Phone.waitFor(() -> s.screenState == 4 && s.battleView == 1 && s.screenReady, 6000));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.battleView == 0, 3000));
        return s;
    }

    /** Presses select until no message or script is running and the player may act. */
    public static void settle(GameScreen s) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // State 12 with a message shown is a page waiting for Select.
            if (s.battleState == 12 && s.messageShown) {
                Phone.press(Phone.SELECT);
            } else if ((s.battleState == 0 || s.battleState == 11) && !s.scriptRunning && s.controlMode == 0 && s.canAct()) {
                return;
            }
            // Between checks the pause gives the game loop time to run.
            Phone.pause(60);
        }
        throw new AssertionError("battle did not settle: state " + s.battleState + " busy " + s.scriptRunning + " mode " + s.controlMode);
    }

    /** Moves the map cursor cell by cell with the direction keys. */
    public static void cursorTo(GameScreen s, int row, int col) {
        // Rows first, then columns. The 60-step cap ends a cursor that cannot reach the cell.
        for (int i = 0; i < 60 && (s.cursorRow != row || s.cursorCol != col); i++) {
            int key = s.cursorRow > row ? Phone.UP : s.cursorRow < row ? Phone.DOWN : s.cursorCol > col ? Phone.LEFT : Phone.RIGHT;
            Phone.press(key);
            // The next key waits until the cursor has stopped sliding, so its position is read
            // settled.
            Phone.waitFor(() -> !s.cursorMoving, 1000);
        }
        assertTrue("cursor at " + row + "," + col, s.cursorRow == row && s.cursorCol == col);
    }

    /** Selects the unit under the cursor and waits for its action menu. */
    public static void select(GameScreen s, int row, int col) {
        // An action menu still open from an earlier select is closed first, or Select would pick
        // one of its items.
        if (s.battleState == 11) {
            choose(s, CANCEL);
            Phone.waitFor(() -> s.battleState == 0, 2000);
        }
        cursorTo(s, row, col);
        Phone.press(Phone.SELECT);
        assertTrue("action menu", Phone.waitFor(() -> s.battleState == 11, 3000));
    }

    public static boolean offers(GameScreen s, int action) {
        for (int i = 0; i < s.submenuItemCount; i++) {
            if (s.submenuActions[i] == action) return true;
        }
        return false;
    }

    /** Picks an action from the open action menu. */
    public static void choose(GameScreen s, int action) {
        assertTrue("menu offers " + action, offers(s, action));
        while (s.submenuActions[s.submenuCursor] != action) Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
    }

    /** Runs a script event the way a mission's trigger does: event 29 places a unit. */
    public static Fighter spawn(GameScreen s, int army, int hp, int ap, int row, int col, int weapon) {
        ParamTable e = new ParamTable();
        e.type = 29;
        // The army sits in the top three bits of the first byte, so it must stay below 8. Health,
        // points, row, column and weapon follow.
        e.data = new byte[]{(byte) (army << 5), (byte) hp, (byte) ap, (byte) row, (byte) col, 1, (byte) weapon};
        s.applyEvent(e, false);
        // Null when nothing was placed at that cell.
        return unitAt(s, row, col);
    }

    /** Waits until it is army's turn again and the player may act, answering messages. */
    public static void untilTurnOf(GameScreen s, int army) {
        long end = System.currentTimeMillis() + 30000;
        // The loop also ends on the timeout, and the assert below then fails unless the army
        // matches.
        while (System.currentTimeMillis() < end && !(s.armyIndex == army && s.battleState != 12 && s.controlMode == 0 && !s.scriptRunning)) {
            if (s.battleState == 12 && s.messageShown) Phone.press(Phone.SELECT);
            Phone.pause(100);
        }
        assertTrue("turn of army " + army, s.armyIndex == army);
    }

    /** Selects the unit at a cell, chooses Move and picks the destination. */
    public static void move(GameScreen s, int row, int col, int toRow, int toCol) {
        select(s, row, col);
        choose(s, MOVE);
        Phone.waitFor(() -> s.battleState == 3, 2000);
        cursorTo(s, toRow, toCol);
        Phone.press(Phone.SELECT);
    }

    /** Removes every unit of an army, the way units leave when they die. */
    public static void wipeOut(GameScreen s, int army) {
        while (s.armies[army].units.size() > 0) {
            // removeUnit shrinks the list, so the loop always takes element 0 until the army is
            // empty.
            s.removeUnit((Fighter) s.armies[army].units.elementAt(0));
        }
    }

    public static Fighter unitAt(GameScreen s, int row, int col) {
        Structure o = s.getCellObject(row, col);
        // Null for an empty cell and for anything that is not a unit.
        return o instanceof Fighter ? (Fighter) o : null;
    }
}
