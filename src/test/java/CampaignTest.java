/*
 * The single-player campaign is played through the keys: mission select and the HQ menu, the
 * opening of a mission, a move, a shot, a full alien turn, and the win and loss that end a battle.
 * Most tests enter a battle with Battle.mission, which sets campaignProgress so every mission up
 * to the chosen one is unlocked, and the method run after each test quits the MIDlet. Fields such
 * as screenState, panelState and battleState are numeric codes of GameScreen; each assertion names
 * the code that step is expected to reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Single Player: mission select, the HQ menu and battles played through the keys. */
public class CampaignTest {

    @After
    public void quit() {
        if (Main.canvas != null) Main.quit();
    }

    @Test
    public void missionSelectStopsAtTheLastUnlockedMissionAndTheHqMenuLeadsBack() {
        GameScreen s = Phone.toMainMenu();
        Phone.open(s, 0, 5);
        assertEquals("Single Player starts a new campaign", 0, s.campaignProgress);
        // Progress 2 unlocks missions 0 to 2.
        s.campaignProgress = 2;
        Phone.waitFor(() -> s.panelState == 1, 3000);
        // Four presses down from mission 0 still stop at mission 2, the last one unlocked.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, s.selectedMission);
        Phone.press(Phone.SELECT);
        assertEquals("HQ menu", 2, s.panelState);
        // Four presses down reach To Main Menu, which opens a confirmation in panelState 3 instead
        // of leaving at once.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("To Main Menu asks first", 3, s.panelState);
        // Down moves to the confirmation's second answer, which returns to the main menu,
        // screenState 1.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 1, 4000));
    }

    @Test
    public void aMissionStartsWithItsBriefingThenItsMessageThenTheFirstTurn() {
        GameScreen s = Battle.mission(0);
        // Right after the map is shown the opening script runs, holding the battle in message
        // state 12, the state settle answers with select.
        assertTrue(s.scriptRunning);
        assertEquals(12, s.battleState);
        assertEquals("Crash site, 2187.", s.messagePages[0].toString());
        // Two presses page past the briefing to the turn banner naming the human side.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.battleState == 12 && s.messagePages[0].toString().contains("Humans ::."), 3000));
        Battle.settle(s);
        assertEquals(0, s.armyIndex);
    }

    @Test
    public void aMoveWalksToTheCellAndSpendsItsCost() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter hayes = Battle.unitAt(s, 2, 3);
        // A move onto the unit's own cell costs nothing, so all 6 points remain.
        Battle.move(s, 2, 3, 2, 3);
        Battle.settle(s);
        assertEquals("a move to its own cell keeps the unit there", hayes, Battle.unitAt(s, 2, 3));
        assertEquals(6, hayes.actionPoints);
        Battle.select(s, 2, 3);
        assertTrue(Battle.offers(s, Battle.MOVE));
        assertFalse("no alien in range", Battle.offers(s, Battle.FIRE));
        Battle.choose(s, Battle.MOVE);
        assertTrue(Phone.waitFor(() -> s.battleState == 3, 2000));
        // Cell 5,3 costs 15, more than the 6 points the unit has, while 4,2 costs 3, so the move
        // there is affordable and leaves 6 - 3 = 3.
        assertEquals(15, GameScreen.getCost(s.cells[5][3]));
        assertEquals(3, GameScreen.getCost(s.cells[4][2]));
        Battle.cursorTo(s, 4, 2);
        Phone.press(Phone.SELECT);
        // The unit walks over several frames, so the wait lasts until it arrives; only then is its
        // old cell empty.
        assertTrue(Phone.waitFor(() -> Battle.unitAt(s, 4, 2) == hayes, 5000));
        assertNull(Battle.unitAt(s, 2, 3));
        assertEquals(6 - 3, hayes.actionPoints);
    }

    @Test
    public void firingAtAnAlienInRangeSpendsApAndAmmoAndHits() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter reyes = Battle.unitAt(s, 2, 10);
        // The alien, with 9 health and 5 points, stands at 4,10, two rows below Reyes at 2,10.
        Fighter alien = Battle.spawn(s, 1, 9, 5, 4, 10, 0);
        Battle.select(s, 2, 10);
        Battle.choose(s, Battle.FIRE);
        assertTrue(Phone.waitFor(() -> s.battleState == 4, 2000));
        Battle.cursorTo(s, 4, 10);
        Phone.press(Phone.SELECT);
        // within half its range a shot always hits: pistol damage 2, doubled in the alien's back
        assertTrue(Phone.waitFor(() -> alien.health == 9 - 2 * 2, 5000));
        // One pistol shot costs 2 of 6 points and one of 12 rounds.
        assertEquals(6 - 2, reyes.actionPoints);
        assertEquals(12 - 1, reyes.ammoLeft);
    }

    @Test
    public void nextUnitAndEndTurnThenTheAliensPlayTheirTurn() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Fighter first = s.selectedUnit;
        Phone.press(Phone.NEXT_UNIT);
        // NEXT_UNIT moves the selection off the unit settle left selected and opens the next
        // unit's action menu, state 11.
        assertTrue(Phone.waitFor(() -> s.selectedUnit != first && s.battleState == 11, 3000));
        int before = 0;
        // posY is the row times 16, as setPosition in RulesTest shows, and the squad starts in the
        // top rows, so a lower sum of the first three aliens' posY after their turn means they
        // moved toward it.
        for (int i = 0; i < 3; i++) before += ((Fighter) s.armies[1].units.elementAt(i)).posY;
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> s.battleView == 6, 2000);
        // Back opens the pause menu, battleView 6, whose second line ends the turn.
        Phone.press(Phone.DOWN, Phone.SELECT);               // pause menu: End Turn
        assertTrue(Phone.waitFor(() -> s.armyIndex == 1, 3000));
        Battle.untilTurnOf(s, 0);
        assertEquals(1, s.turnCount);
        int after = 0;
        for (int i = 0; i < 3; i++) after += ((Fighter) s.armies[1].units.elementAt(i)).posY;
        assertTrue("the aliens came closer", after < before);
    }

    @Test
    public void killingAllAliensWinsAndUnlocksTheNextMission() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        // wipeOut removes every alien the way deaths do, which is enough to set off the win
        // without a shot.
        Battle.wipeOut(s, 1);
        assertTrue(Phone.waitFor(() -> s.battleState == 12 && s.messageShown, 3000));
        assertEquals("Mission Completed!\n\n", s.messagePages[0].toString());
        // The win raises campaignProgress from 0 to 1 before its message is answered.
        assertEquals(1, s.campaignProgress);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 5, 5000));
        assertEquals("mission select opens on the mission just unlocked", 1, s.selectedMission);
    }

    @Test
    public void losingTheSquadLosesTheMission() {
        GameScreen s = Battle.mission(0);
        Battle.settle(s);
        Battle.wipeOut(s, 0);
        assertTrue(Phone.waitFor(() -> s.battleState == 12 && s.messageShown, 3000));
        assertEquals("You have lost!\n\n", s.messagePages[0].toString());
        // A loss leaves campaignProgress at 0.
        assertEquals(0, s.campaignProgress);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 5, 5000));
    }

    @Test
    public void winningTheLastMissionCompletesTheGame() {
        // Mission 7 is the last; its win shows a second message, Game Completed, before mission
        // select, screenState 5, opens.
        GameScreen s = Battle.mission(7);
        Battle.settle(s);
        Battle.wipeOut(s, 1);
        assertTrue(Phone.waitFor(() -> s.battleState == 12 && s.messageShown, 3000));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.messageShown && s.messagePages[0].toString().startsWith("Game Completed"), 3000));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> s.screenState == 5, 5000));
    }
}
