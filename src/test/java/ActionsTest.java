/*
 * Each test enters a campaign mission through the keys with Battle.mission, waits with
 * Battle.settle until the player may act, then selects a unit by row and column, chooses an action
 * from its menu and polls the game's fields until the result shows. Units added with Battle.spawn
 * take, in order, army, health, action points, row, column and weapon. The method run after each
 * test quits the MIDlet, so the next Phone.toMainMenu starts a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The battle actions besides moving and firing, and the mission events they set off. */
public class ActionsTest {

    @After
    public void quit() {
        // A test may leave no MIDlet running, and Phone.toMainMenu only starts a new one when
        // canvas is null.
        if (Main.canvas != null) Main.quit();
    }

    @Test
    public void waitBanksAnActionAndGuardKeepsTwoPoints() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter hayes = Battle.unitAt(s, 2, 3);
        Battle.select(s, 2, 3);
        assertFalse("the rifle costs 3, too much to guard", Battle.offers(s, Battle.GUARD));
        Battle.choose(s, Battle.WAIT);
        // Waiting is expected to use up every remaining point and bank exactly one as a bonus
        // point for later.
        assertTrue(Phone.waitFor(() -> hayes.actionPoints == 0, 2000));
        assertEquals(1, hayes.bonusActionPoints);
        Fighter reyes = Battle.unitAt(s, 2, 10);
        // Settle again before the next selection; select also cancels an action menu still open in
        // state 11 before it moves the cursor.
        Battle.settle(s);
        Battle.select(s, 2, 10);
        Battle.choose(s, Battle.GUARD);
        assertTrue(Phone.waitFor(() -> reyes.status == 1, 2000));
        // Reyes starts a turn with 6 points, as the heal test shows, so guarding leaves 2 of them
        // in hand.
        assertEquals(2, reyes.actionPoints);
    }

    @Test
    public void aGuardFiresBackWhenAnEnemyActsInRange() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter reyes = Battle.unitAt(s, 2, 10);
        // The alien, with 20 health and 6 points, stands at row 7 in the same column as the guard
        // at 2,10, five rows away.
        Fighter alien = Battle.spawn(s, 1, 20, 6, 7, 10, 0);
        Battle.select(s, 2, 10);
        Battle.choose(s, Battle.GUARD);
        Phone.waitFor(() -> reyes.status == 1, 2000);
        Battle.settle(s);
        // Ending the turn hands control to army 1; untilTurnOf answers messages until army 0 may
        // act again, so the whole alien turn has run.
        Phone.press(Phone.END_TURN);
        Battle.untilTurnOf(s, 0);
        // Reyes starts with 12 rounds; exactly one reaction shot during the alien turn leaves 11.
        assertEquals("one shot back", 12 - 1, reyes.ammoLeft);
        assertTrue(alien.health < 20);
    }

    @Test
    public void healRestoresAWoundedNeighbour() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter reyes = Battle.unitAt(s, 2, 10);
        // The wounded human has 10 health and stands at 3,10, directly below Reyes at 2,10, so it
        // is a neighbour.
        Fighter wounded = Battle.spawn(s, 0, 10, 6, 3, 10, 0);
        wounded.takeDamage(5);
        Battle.select(s, 2, 10);
        Battle.choose(s, Battle.HEAL);
        // State 5 is where the heal action waits for a target cell.
        assertTrue(Phone.waitFor(() -> s.battleState == 5, 2000));
        Battle.cursorTo(s, 3, 10);
        Phone.press(Phone.SELECT);
        // 10 health minus the 5 taken leaves 5, and bandages add 3 for 8.
        assertTrue("bandages heal 3", Phone.waitFor(() -> wounded.health == 5 + 3, 3000));
        assertEquals(6 - 2, reyes.actionPoints);
    }

    @Test
    public void usingALockedDoorOpensItAndFiresItsTrigger() {
        GameScreen s = Battle.mission(1);
        Battle.settle(s);
        // The unit moves from 4,6 to 5,6, next to the door at 6,6 that the last check expects to
        // be passable.
        Battle.move(s, 4, 6, 5, 6);
        Battle.settle(s);
        Battle.select(s, 5, 6);
        Battle.choose(s, Battle.USE);
        // The five-second wait covers the walk, the door opening and the trigger's script up to
        // its message.
        assertTrue(Phone.waitFor(() -> s.messageShown && s.messagePages[0].toString().equals("Something moves inside."), 5000));
        assertEquals("open", 1, s.getDoorPhase(s.doorStates[0]));
        assertFalse("unlocked", s.isDoorLocked(s.doorStates[0]));
        // The door's cell only becomes passable once the door is open.
        assertTrue(GameScreen.isPassable(s.cells[6][6]));
    }

    @Test
    public void aSupplyCrateGivesItsReward() {
        GameScreen s = Battle.mission(2);
        Battle.settle(s);
        // The unit walks from 1,6 to 4,7, beside the crate at 4,6.
        Battle.move(s, 1, 6, 4, 7);
        Battle.settle(s);
        // The crate is fetched before it is used so its level can be read afterwards; level 1
        // marks it opened.
        Structure crate = s.getCellObject(4, 6);
        Battle.select(s, 4, 7);
        Battle.choose(s, Battle.USE);
        assertTrue(Phone.waitFor(() -> s.battleState == 12 && s.messageShown, 5000));
        assertEquals("opened", 1, crate.level);
        boolean reward = false;
        // The loop ORs every comparison, so the page passes if it equals any one of the mission's
        // reward texts.
        for (StringBuffer text : s.rewardMessages) reward |= text.toString().equals(s.messagePages[0].toString());
        assertTrue(reward);
    }

    @Test
    public void aShotBarrelExplodesDamagesAroundAndSetsOffItsNeighbour() {
        GameScreen s = Battle.mission(3);
        Battle.settle(s);
        // The shooter at 4,6 and an alien with only 3 health at 8,6 stand two rows either side of
        // the barrel at 6,6, both inside its blast.
        Fighter shooter = Battle.spawn(s, 0, 10, 6, 4, 6, 0);
        Fighter alien = Battle.spawn(s, 1, 3, 5, 8, 6, 0);
        Battle.select(s, 4, 6);
        Battle.choose(s, Battle.FIRE);
        assertTrue(Phone.waitFor(() -> s.battleState == 4, 2000));
        Battle.cursorTo(s, 6, 6);
        Phone.press(Phone.SELECT);
        // Waiting for 7,7 to empty waits for the chain to reach the neighbouring barrel; 11,6 is
        // expected to stay untouched.
        assertTrue(Phone.waitFor(() -> s.getCellObject(7, 7) == null, 5000));
        assertNull("the first barrel is gone", s.getCellObject(6, 6));
        assertNotNull("the far barrel stays", s.getCellObject(11, 6));
        assertTrue("the shooter stood in the blast", shooter.health < 10);
        assertFalse("an alien at 0 health is removed", s.armies[1].units.contains(alien));
    }

    @Test
    public void creatureNestsSpawnAliensAtTheEndOfTheRound() {
        GameScreen s = Battle.mission(4);
        GameScreen.difficulty = 3;                 // after the start, which reads the settings
        Battle.settle(s);
        int aliens = s.armies[1].units.size();
        Phone.press(Phone.END_TURN);
        Battle.untilTurnOf(s, 0);
        // The count was taken before the turn ended, so any unit added during the alien turn or
        // the end of the round makes it larger.
        assertTrue(s.armies[1].units.size() > aliens);
    }

    @Test
    public void theTurnLimitLosesTheMission() {
        GameScreen s = Battle.mission(3);
        Battle.settle(s);
        // A turn count of 12 puts the mission at its turn limit, so the next end of turn loses it.
        s.turnCount = 12;
        Phone.press(Phone.END_TURN);
        // The long wait covers the whole alien turn that runs before the limit message.
        assertTrue(Phone.waitFor(() -> s.messageShown && s.messagePages[0].toString().startsWith("Too late"), 20000));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.messageShown && s.messagePages[0].toString().startsWith("You have lost"), 3000));
    }

    @Test
    public void enteringTheAmbushAreaSpawnsAliens() {
        GameScreen s = Battle.mission(5);
        Battle.settle(s);
        int aliens = s.armies[1].units.size();
        Battle.spawn(s, 0, 10, 6, 8, 10, 0);
        // Stepping from 8,10 to 7,10 enters the ambush area; the two aliens appear only after its
        // message is answered with select.
        Battle.move(s, 8, 10, 7, 10);
        assertTrue(Phone.waitFor(() -> s.messageShown && s.messagePages[0].toString().equals("Ambush!"), 5000));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.armies[1].units.size() == aliens + 2, 3000));
    }
}
