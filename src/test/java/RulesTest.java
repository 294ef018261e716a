/*
 * Battle rules are checked on one running battle of mission 0, started once before the class and
 * quit after it. Every test shares that screen, so units spawned by one test stay on the map for
 * the next. unit builds a Fighter that is never placed on the map, for direct attack calls, while
 * Battle.spawn places units through the same event a trigger uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules battles rest on, checked on a running battle: hits, blasts, triggers, the AI. */
public class RulesTest {
    static GameScreen s;

    @BeforeClass
    public static void battle() {
        s = Battle.mission(0);
        Battle.settle(s);
    }

    @AfterClass
    public static void quit() {
        Main.quit();
    }

    /**
     * setPosition takes pixels, x first: the column and row times 16. The unit gets 20 health, 8
     * points, the weapon in slot 0 and armour in slot 1 only when armour is 0 or more.
     */
    static Fighter unit(int army, int row, int col, int weapon, int armour) {
        Fighter f = new Fighter(s.humanSheet);
        f.armyId = (byte) army;
        f.setPosition(col << 4, row << 4);
        f.setMaxHealth((byte) 20);
        f.resetActionPoints((byte) 8);
        f.setSlot((byte) 0, (byte) weapon);
        if (armour >= 0) f.setSlot((byte) 1, (byte) armour);
        return f;
    }

    @Test
    public void aCloseShotAlwaysHitsArmourSoftensItAndTheBackDoublesIt() {
        Fighter shooter = unit(0, 2, 2, 0, -1);
        Fighter target = unit(1, 3, 2, 0, 2);
        shooter.setState(1);
        // The target in state 0 takes the plain hit; the same shot at state 1 is the one counted
        // from behind.
        target.setState(0);
        assertEquals("pistol 2 less armour 3 still deals 1", 1, shooter.attack(target));
        // Damage does not fall below 1, so 20 health becomes 19.
        assertEquals(19, target.health);
        target.setState(1);
        assertEquals("from behind", 2, shooter.attack(target));
        assertEquals(12 - 2, shooter.ammoLeft);
        // Two shots used 2 of 12 rounds and 2 points each from 8.
        assertEquals(8 - 2 * 2, shooter.actionPoints);
        Fighter unarmed = new Fighter(s.humanSheet);
        unarmed.resetActionPoints((byte) 8);
        // -1 marks a refused attack, and no points are spent.
        assertEquals("no weapon, no shot", -1, unarmed.attack(target));
        assertEquals(8, unarmed.actionPoints);
    }

    @Test
    public void aBlastHitsHarderAwayFromItsCentreAndStopsAtItsRadius() {
        Fighter centre = Battle.spawn(s, 1, 20, 5, 9, 6, 0);
        Fighter next = Battle.spawn(s, 1, 20, 5, 9, 7, 0);
        Fighter far = Battle.spawn(s, 1, 20, 5, 9, 10, 0);
        // The blast centres on row 9, column 6: the unit there loses 3, the one a column away
        // loses 6, and the one four columns away is outside it.
        s.detonateAt(7, 9, 6);
        assertEquals("power 6 over radius 2", 20 - 3, centre.health);
        assertEquals(20 - 6, next.health);
        assertEquals(20, far.health);
    }

    @Test
    public void anAreaTriggerOfKindTwoWaitsForTheWholeSquad() {
        // Crash Site has no kind 2 trigger: its win trigger becomes one around the squad
        Scenario all = s.missionTriggers[2];
        all.kind = 2;
        all.army = 0;
        all.row = 0;
        all.col = 0;
        all.endRow = 2;
        // Rows 0 to 2 and columns 0 to 9 leave out Reyes at column 10, so the trigger must not
        // start; widening to column 12 takes in the whole squad.
        all.endCol = 9;
        s.checkTrigger(2);
        assertFalse("Reyes stands at column 10", s.scriptRunning);
        all.endCol = 12;
        s.checkTrigger(2);
        assertTrue(s.scriptRunning);
        assertEquals(2, s.activeTriggerIndex);
    }

    @Test
    public void theAiShootsAnEnemyBesideIt() {
        // The alien at 3,3 stands directly below Hayes at 2,3.
        Fighter alien = Battle.spawn(s, 1, 9, 5, 3, 3, 0);
        // Visibility is refreshed so the planner can see the alien just added.
        s.refreshVisibility();
        ParamTable move = s.armies[1].planTurn();
        // planTurn plans for one unit per call, named by value 0; up to eight more calls are made
        // until the plan is this alien's.
        for (int i = 0; i < 8 && move.getValue(0) != alien.unitNumber; i++) {
            move = s.armies[1].planTurn();
        }
        assertEquals("attack", 3, move.type);
        // Value 1 and group 1 of the plan name the target, which must be Hayes.
        assertEquals(Battle.unitAt(s, 2, 3), s.getUnit(move.getValue(1), move.getGroup(1)));

        Fighter hayes = Battle.unitAt(s, 2, 3);
        move = s.armies[0].planTurn();
        for (int i = 0; i < 8 && move.getValue(0) != hayes.unitNumber; i++) {
            move = s.armies[0].planTurn();
        }
        assertEquals("the humans' side aims at the alien too", 3, move.type);
        assertEquals(alien, s.getUnit(move.getValue(1), move.getGroup(1)));
    }
}
