import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static final byte ACTION_SELECT       =  1;
    public static final byte MODE_ATTACK       =  2;
    public static final byte ACTION_CANCEL       =  5;
    
    public boolean active;
    // ========= Constants ================================================
    public static final String LOAD_LABEL = "Load...";
    
    public static final String SAVE_LABEL = "Save...";
    
    public static final StringBuffer MISSION_WON_TEXT = new StringBuffer("Mission Completed!" + "\n\n");
    public static final StringBuffer loseMessage = new StringBuffer("You have lost!" + "\n\n");
    public static final StringBuffer enemyName = new StringBuffer("Enemy");
    public static final StringBuffer PLAYER_NAME = new StringBuffer("Player ");
    
    public final byte cellWidth;
    
    public final byte cellHeight;
    
    public StringBuffer textBuffer;
    
    public final int capacity;
    
    public final byte cellLimitY;
    
    // ========= Gameplay config ===========================================
    public static byte difficulty;
    /** Highest mission reached in the campaign. */
    public byte unlockedMissions;
    public int tickCount;
    
    // ========= Resources / cached assets ================================
    /** Sprites used for the player's units. */
    public SpriteSet playerSheet;
    /** Sprites used for enemy units. */
    public SpriteSet cursorSprites;
    public SpriteSet dialogPanel;
    
    /** Labels of the player's units, indexed by rank. */
    public StringBuffer[] endingTexts;
    
    /** Labels of the enemy's units, indexed by rank. */
    public StringBuffer[] enemySpriteNames;
    
    public static byte[] attackPower;
    
    public static byte[] apCostTable;
    
    public static byte[] blastRadius;
    
    public static byte[] animData;
    
    // ========= Army and scenario data ===================================
    /** The two sides; a unit's lane indexes this array. */
    public Army[] armies;
    
    public Army activeSquad;
    public int armyIndex;
    public int eventIndex;
    /** Map objects that are not units. */
    public Vector buildings;
    public int[] unitIds;
    public Trigger[] regions;
    
    // ========= UI / gameplay flags ======================================
    public boolean busy;
    public int activeTriggerIndex;
    public Unit selectedUnit2;
    public Unit activeUnit2;
    /** The unit removed last. */
    public Unit hoverUnit;
    /** Units that may still fire back at {@link #attackUnit}. */
    public Vector attackers;
    public int attackerIndex;
    public Unit attackUnit;
    public boolean attackPending;
    public byte menuSelection;
    public Unit selectedUnit;
    public Unit focusUnit;
    public short maxTurns2;
    public short bonusTurns;
    public short cursorPosY;
    public boolean cursorVisible;
    public boolean paused;
    /** 0 for the campaign, otherwise a match between players. */
    public byte briefingIndex;
    public byte missionIndex;
    public final byte TILE_W;
    public final byte TILE_H;
    public final byte spawnRate;
    public byte gameState;
    public final byte stateCount;
    public byte scrollState;
    public int animFrame;
    /** Packed map cells, indexed [row][column]. */
    public int[][] cells;
    public int mapCols3;
    public int mapCols4;
    public byte[] tileFlags;
    public int scrollOffset;
    public final byte tileSize;
    public int cameraX2;
    public int cameraY2;
    public static final byte MODE_ATTACK2 = 2;
    public int attackX;
    public int attackY;
    public boolean canSelect;
    public boolean confirming;
    public final int screenWidth;
    public int messageLine;
    public StringBuffer bannerText;
    public Unit eventUnit;
    public int actionCount;
    public int bannerIndex;
    public int bannerTimer;
    public final int bufferSize;
    public final byte defaultTile;
    public boolean soundEnabled;
    public static final byte STATE_LIMIT = 17;
    public final int lineHeight;
    public static final byte SCROLL_STEP = 5;
    
    /**
     * Applies a recorded script event to the game, either while
     * replaying it (undo) or while playing it out.
     */
    public void applyEvent(ScriptEvent e, boolean undo) {
        // The first switch resolves the units an event refers to; if a needed unit no longer
        // exists, the whole event is dropped before any state changes.
        Unit unit1 = null;
        Unit unit2 = null;
        switch (e.type) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
            case 13:
            case 17:
            case 23:
            case 25:
            case 31:
                // only one unit
                unit1 = getUnit(e.idAt(0), e.sideAt(0));
                if (unit1 == null) {
                    return;
                }
                break;
            case 3:
            case 7:
                // both units
                unit1 = getUnit(e.idAt(0), e.sideAt(0));
                unit2 = getUnit(e.idAt(1), e.sideAt(1));
                if (unit1 == null || unit2 == null) {
                    return;
                }
                break;
            default:
                break;
        }
        // Selection during replay (undo) is disabled so replayed steps cannot start new player
        // interaction.
        canSelect = !undo;
        switch (e.type) {
            case 0:
                unit1.activate();
                break;
            case 1:
                selectUnit(unit1, undo);
                break;
            case 2:
                // move unit
                selectUnit(unit1, undo);
                beginMove(unit1, e.params[1], e.params[2], undo);
                unit1.moveCount++;
                break;
            case 3:
                // attack unit
                selectUnit(unit1, undo);
                if (undo) {
                    startMeleeAttack(unit1, unit2);
                } else {
                    activeUnit2 = unit2;
                    confirmAttack(false);
                }
                break;
            case 4:
                selectUnit(unit1, undo);
                moveUnitTo(unit1, e.params[1], e.params[2], undo);
                break;
            case 5:
                selectUnit(unit1, undo);
                attackTarget(unit1, undo);
                break;
            case 6:
                fortifyUnit(unit1);
                break;
            case 7:
                selectUnit(unit1, undo);
                startDive(unit2, undo);
                break;
            case 8:
                waitUnit(unit1);
                break;
            case 9:
                nextArmy();
                break;
            case 10:
                // game over notification
                if (briefingIndex == 0) {
                    if (e.params[0] == 1) {
                        playMusic((byte) 3);
                        showMessage(MISSION_WON_TEXT, (byte) 2);
                        // The next mission unlocks only when the one just won is the highest
                        // reached, so replaying an earlier mission unlocks nothing.
                        if (missionIndex == unlockedMissions) {
                            if (unlockedMissions == 7) {
                                showMessage(MISSION_WON_TEXT, (byte) 3);
                            }
                            unlockedMissions++;
                        }
                    } else {
                        showMessage(loseMessage, (byte) 2);
                        playMusic((byte) 4);
                    }
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append((Object) PLAYER_NAME);
                    textBuffer.append(e.params[0] + 1);
                    textBuffer.append(" won the match!\n\n");
                    showMessage(textBuffer, (byte) 2);
                }
                break;
            case 11:
                showMessages(e.texts, (byte) 0);
                break;
            case 12:
                centerOn(unit1.posX, unit1.posY, true);
                break;
            case 13:
                scrollTo(unit1.posX, unit1.posY, true);
                gameState = 1;
                scrollState = 2;
                break;
            case 14:
                // scroll to the given cell
                scrollTo(e.params[1] << 4, e.params[0] << 4, true);
                gameState = 1;
                scrollState = 2;
                break;
            case 15:
                {
                    Trigger region = regions[e.params[0]];
                    if (region != null) {
                        region.active = e.params[1] != 0;
                    }
                    break;
                }
            case 16:
                regions[activeTriggerIndex] = null;
                break;
            case 17:
                unit1.behavior = e.params[1];
                refreshAllUnits();
                break;
            case 18:
                {
                    Army army = armies[e.params[0]];
                    for (int n = 0; n < army.units.size(); n++) {
                        ((Unit) army.units.elementAt(n)).behavior = e.params[1];
                    }
                    refreshAllUnits();
                    break;
                }
            case 19:
                {
                    MapObject object = getCellObject(e.params[0], e.params[1]);
                    if (object != null && object.type == 4) {
                        object.enabled = e.params[2] != 0;
                    }
                    break;
                }
            case 20:
                {
                    Army army = armies[e.params[0]];
                    for (int m = 0; m < army.units.size(); m++) {
                        Unit unit = (Unit) army.units.elementAt(m);
                        if (e.params[1] == 0) {
                            unit.done = 0;
                        } else {
                            unit.finishTurn();
                        }
                    }
                    break;
                }
            case 21:
                {
                    int cell = cells[e.params[0]][e.params[1]];
                    if (!isBit25(cell)) {
                        break;
                    }
                    int index = getDirection(cell);
                    unitIds[index] = setFlagged(unitIds[index], e.params[2] == 1);
                    break;
                }
            case 22:
                bonusTurns = maxTurns2;
                cursorPosY = (short) e.params[0];
                cursorVisible = true;
                paused = e.params[1] == 1;
                break;
            case 23:
                unit1.setActionSlot(0, (byte) 0);
                break;
            case 24:
                {
                    MapObject object = getCellObject(e.params[0], e.params[1]);
                    if (object != null) {
                        object.setActionSlot(0, (byte) 0);
                    }
                    break;
                }
            case 25:
                eventUnit = unit1;
                bannerText = e.texts[0];
                bannerIndex = e.params[1];
                scrollTo(unit1.posX, unit1.posY, true);
                unit1.setActionSlot(eventIndex, (byte) 1);
                gameState = 13;
                scrollState = 2;
                break;
            case 26:
                {
                    // Each new building is appended to buildings before setCellOccupant, because
                    // the cell stores the building's index in that vector.
                    MapObject object = new MapObject((byte) 3);
                    object.frame = 0;
                    object.variant = 0;
                    object.posX = (short) (e.params[1] << 4);
                    object.posY = (short) (e.params[0] << 4);
                    buildings.addElement(object);
                    setCellOccupant(e.params[0], e.params[1], object);
                    refreshAllUnits();
                    break;
                }
            case 27:
                {
                    MapObject object = new MapObject((byte) 2);
                    buildings.addElement(object);
                    object.setPosition(e.params[1] << 4, e.params[0] << 4);
                    setCellOccupant(e.params[0], e.params[1], object);
                    refreshAllUnits();
                    break;
                }
            case 28:
                {
                    MapObject object = new MapObject((byte) 4);
                    object.posX = (short) (e.params[1] << 4);
                    object.posY = (short) (e.params[0] << 4);
                    object.frame = e.params[2];
                    object.variant = e.params[3];
                    object.delay = e.params[4];
                    object.enabled = e.params[5] != 0;
                    buildings.addElement(object);
                    setCellOccupant(e.params[0], e.params[1], object);
                    refreshAllUnits();
                    break;
                }
            case 29:
                {
                    int side = e.sideAt(0);
                    // Side 0 draws with the player sheet and any other side with the enemy sheet.
                    Unit unit = new Unit(side == 0 ? playerSheet : cursorSprites);
                    unit.setPosition(e.params[4] << 4, e.params[3] << 4);
                    unit.lane = (byte) side;
                    unit.setMaxHealth(e.params[1]);
                    unit.setRage(e.params[2]);
                    unit.rank = (byte) e.idAt(0);
                    if (side == 0) {
                        unit.label = endingTexts[unit.rank];
                    } else {
                        unit.label = enemySpriteNames[unit.rank];
                        // After the label lookup, enemy ranks are shifted by 8, so the label
                        // arrays are indexed by the unshifted rank.
                        unit.rank += 8; // enemy unit types use rank 8+
                    }
                    for (int k = 0; k < e.params[5]; k++) {
                        unit.setSlot((byte) e.sideAt(6 + k), (byte) e.idAt(6 + k));
                    }
                    Army army = armies[side];
                    // The army's mode counter hands out the next team id, and getUnit finds units
                    // by that id, so it only ever grows.
                    unit.team = army.mode++;
                    army.units.addElement(unit);
                    // params[3] is the row and params[4] the column, matching the pixel position
                    // set above.
                    setCellOccupant(e.params[3], e.params[4], unit);
                    refreshAllUnits();
                    break;
                }
            case 30:
                spawnEnemyUnit(e.params[0], e.params[1], e.params[2]);
                break;
            case 31:
                unit1.label = e.texts[0];
                break;
            default:
                break;
        }
    }
    
    /**
     * Spawns a generated enemy at row y, column x. Nothing happens when the cell is occupied or
     * the enemy army has already issued 32 team ids.
     */
    public void spawnEnemyUnit(int y, int x, int level) {
        if (getCellObject(y, x) != null) {
            return;
        }
        if (armies[1].mode >= 32) {
            return;
        }
        // The level is shifted by difficulty and clamped to 0..6; with difficulty 2 a requested
        // level 3 becomes 4.
        level += difficulty - 1;
        if (level < 0) {
            level = 0;
        } else if (level > 6) {
            level = 6;
        }
        final Unit unit = new Unit(cursorSprites);
        unit.setPosition(x << 4, y << 4);
        unit.lane = 1;
        unit.setRage((byte) (3 + (level >> 1) + randomBelow(2)));
        unit.setMaxHealth((byte) (4 + level + randomInt(2)));
        unit.label = enemyName;
        unit.rank = (byte) (8 + randomBelow(8));
        // The first slot scales with level plus a random term: at level 4 it ranges from 260/100 =
        // 2 up to (260 + 5*45)/100 = 4.
        unit.setSlot((byte) 0, (byte) ((level * 65 + randomBelow(6) * 45) / 100));
        final byte v = apCostTable[unit.slots[0]];
        // Rage is raised to at least the AP cost of the first slot's entry, so the unit can always
        // use it.
        if (unit.rage < v) {
            unit.setRage(v);
        }
        // Percentage chance for each extra slot; difficulty 2 gives 24%. Higher slots also need a
        // higher level.
        final int n = (difficulty + 1) * 8;
        final int n2 = level / 3;
        final int n3 = level / 2;
        if (level > 1 && randomBelow(100) < n) {
            unit.setSlot((byte) 1, (byte) n2);
        }
        if (level > 3 && randomBelow(100) < n) {
            unit.setSlot((byte) 2, (byte) randomBelow(n2));
        }
        if (level > 4 && randomBelow(100) < n) {
            unit.setSlot((byte) 4, (byte) randomBelow(n2));
        }
        if (level > 5 && randomBelow(100) < n) {
            unit.setSlot((byte) 3, (byte) randomBelow(n3));
        }
        final Army army = armies[1];
        unit.team = army.mode++;
        army.units.addElement(unit);
        setCellOccupant(y, x, unit);
        refreshAllUnits();
    }
    
    // ==================== Map / scenario loading =========================
    /** Loads the level of a map and then its triggers. */
    public void loadMap(int mapIndex) {
        // The resource is opened twice: the level id must be read and the level loaded before the
        // triggers are read from a fresh stream.
        try {
            DataInputStream in = openResource(mapIndex, this);
            byte levelId = in.readByte();
            in.close();
            loadLevel(7 + levelId);
            in = openResource(mapIndex, this);
            in.readByte(); // level id, already read
            byte count = in.readByte();
            regions = new Trigger[count];
            for (int i = 0; i < count; i++) {
                regions[i] = new Trigger(in);
            }
            // On IOException the busy flag is left as it was and regions may be partly filled.
            busy = false;
            in.close();
            in = null;
        } catch (IOException ignored) {
        }
    }
    
    // ==================== Units / map helpers ===========================
    public void releaseFirstRegion() {
        Trigger region = regions[0];
        region.active = false;
        for (int i = 0; i < region.entries.length; i++) {
            setBit0(region.entries[i], false);
        }
        regions[0] = null;
    }
    
    /** Explodes at the given cell, damaging units and setting off buildings in range. */
    public void detonateAt(int cellIndex, int centreX, int centreY) {
        // The affected area is the square of the blast radius around the centre, clipped to the
        // map; end bounds are exclusive.
        byte radius = blastRadius[cellIndex];
        int startX = centreX - radius;
        if (startX < 0) {
            startX = 0;
        }
        int endX = centreX + radius + 1;
        if (endX > mapCols4) {
            endX = mapCols4;
        }
        int startY = centreY - radius;
        if (startY < 0) {
            startY = 0;
        }
        int endY = centreY + radius + 1;
        if (endY > mapCols3) {
            endY = mapCols3;
        }
        // remove the building at the centre and shift the indices of the ones after it
        MapObject building = getCellObject(centreX, centreY);
        if (building != null && building.type == 2) {
            setCellOccupant(centreX, centreY, null);
            cells[centreX][centreY] = withBit19(cells[centreX][centreY], true);
            int index = buildings.indexOf(building);
            // Cells hold building indices, and removing an element shifts every later one down by
            // one. Cells of later buildings are therefore rewritten to i - 1 before the removal.
            for (int i = index + 1; i < buildings.size(); i++) {
                building = (MapObject) buildings.elementAt(i);
                byte bx = (byte) (building.posY >> 4);
                byte by = (byte) (building.posX >> 4);
                int cellValue = cells[bx][by];
                cells[bx][by] = withOwner(cellValue, i - 1);
            }
            buildings.removeElementAt(index);
        }
        spawnHit(centreY << 4, centreX << 4, radius << 1);
        resetCells();
        floodFill((byte) centreX, (byte) centreY, (byte) 0, radius, true);
        for (int x = startX; x < endX; x++) {
            for (int k = startY; k < endY; k++) {
                // Damage falls off with Chebyshev distance: radius 3 gives value 3 at the centre
                // and 1 two cells out. The zero value at the rim is raised to 1 to avoid dividing
                // by zero.
                int value = radius - Math.max(Math.abs(x - centreX), Math.abs(k - centreY));
                if (value == 0) {
                    value = 1;
                }
                int cellValue = cells[x][k];
                int cost = getCost(cellValue);
                // Cells with cost 15 are skipped entirely.
                if (cost == 15) {
                    continue;
                }
                MapObject target = getCellObject(x, k);
                if (target == null) {
                    continue;
                }
                if (target.type == 1) {
                    Unit enemyUnit = (Unit) target;
                    int damage = attackPower[cellIndex] / value;
                    byte effect = enemyUnit.slots[1];
                    if (effect != (byte) -1) {
                        // Slot 1 of the target indexes animData to reduce the damage; -1 means the
                        // slot is empty.
                        damage -= animData[effect];
                    }
                    if (damage > 0) {
                        spawnHit(k << 4, x << 4, value << 1);
                        spawnUnits(enemyUnit.posX + 8, enemyUnit.posY + 8);
                        enemyUnit.takeDamage(damage);
                        // Units brought to zero health are removed right away, so later triggers
                        // see them gone.
                        if (enemyUnit.health == 0) {
                            removeUnit(enemyUnit);
                        }
                    }
                    continue;
                }
                if (target.type != 2) {
                    continue;
                }
                // buildings in range explode as well
                detonateAt(7, x, k);
            }
        }
        checkTrigger(7);
        playMusic((byte) 5);
        vibrate2(radius * 10, 10);
        clearMarkers(centreX, centreY, radius << 1);
    }
    
    /** Resets units with behavior 2 in the given square back to behavior 0. */
    public void clearMarkers(int centerX, int centerY, int radius) {
        // Unlike detonateAt, the bounds here are inclusive and are checked per cell rather than
        // clamped.
        int startX = centerX - radius;
        int endX = centerX + radius;
        int startY = centerY - radius;
        int endY = centerY + radius;
        for (int i = startX; i <= endX; i++) {
            for (int j = startY; j <= endY; j++) {
                if (i < 0 || i >= mapCols4 || j < 0 || j >= mapCols3) {
                    continue;
                }
                MapObject target = getCellObject(i, j);
                if (target == null) {
                    continue;
                }
                if (target.type != 1) {
                    continue;
                }
                Unit enemyUnit = (Unit) target;
                if (enemyUnit.behavior == 2) {
                    enemyUnit.behavior = 0;
                    enemyUnit.setAnimation(8);
                }
            }
        }
    }
    
    // ==================== Targeting ======================================
    /** Recomputes, for every side, its view of all units and buildings. */
    public void refreshAllUnits() {
        // Every side recomputes its view of every unit on every side and of every building, so
        // this must run after any unit or building is added, moved or removed.
        for (int i = 0; i < armies.length; i++) {
            Army attacker = armies[i];
            for (int j = 0; j < armies.length; j++) {
                Army defender = armies[j];
                for (int m = 0; m < defender.units.size(); m++) {
                    MapObject unit = defender.unitAt(m);
                    if (defender.side != attacker.side) {
                        unit.setPosition((int) attacker.side, attacker.threatAtBuilding(unit));
                    } else {
                        unit.setActionSlot(attacker.side, (byte) 1);
                    }
                }
            }
            for (int m = 0; m < buildings.size(); m++) {
                MapObject building = (MapObject) buildings.elementAt(m);
                building.setPosition((int) attacker.side, attacker.threatAtBuilding(building));
            }
        }
    }
    
    /** Collects the enemy units that may fire back at the given unit. */
    public void findAttackers(Unit attacker) {
        Army enemy = armies[1 - attacker.lane];
        attackers.removeAllElements();
        for (int i = 0; i < enemy.units.size(); i++) {
            Unit unit = enemy.unitAt(i);
            // Only units with behavior 1 can be queued to fire back.
            if (unit.behavior != 1) {
                continue;
            }
            if (enemy.canAttackBuilding(unit, attacker)) {
                attackers.addElement(unit);
            }
        }
        // attackUnit and attackPending are set only when at least one attacker was found.
        if (!attackers.isEmpty()) {
            attackerIndex = 0;
            this.attackUnit = attacker;
            attackPending = true;
        }
    }
    
    /** Plays the next queued counter-attack, or ends the sequence. */
    public void attackNext() {
        // Counter-attacks only advance while the game is in state 0 or 11.
        if (gameState != 0 && gameState != 11) {
            return;
        }
        if (attackers.isEmpty()) {
            return;
        }
        if (attackerIndex < attackers.size()) {
            Unit defender = (Unit) attackers.elementAt(attackerIndex);
            attackerIndex++;
            if (defender.canAttack()) {
                startMeleeAttack(defender, attackUnit);
                return;
            }
            // Queued units that can no longer attack are skipped by recursing to the next one.
            attackNext();
        } else {
            attackers.removeAllElements();
            attackPending = false;
            // Afterwards a computer-controlled side keeps the attacked unit selected if it can
            // still act. A human side always has its selection reset.
            if (!activeSquad.human) {
                if (attackUnit.canAct()) {
                    selectUnit(attackUnit, true);
                } else {
                    resetSelection(true);
                }
            } else {
                resetSelection(false);
            }
        }
    }
    
    // ==================== Save / load ====================================
    public void saveState(DataOutputStream out) throws IOException {
        // The write order here must match the read order in loadState exactly.
        out.writeByte(briefingIndex);
        out.writeByte(missionIndex);
        out.writeShort(this.maxTurns2);
        out.writeShort(bonusTurns);
        out.writeShort(cursorPosY);
        out.writeBoolean(cursorVisible);
        out.writeBoolean(paused);
        armies[0].save(out);
        armies[1].save(out);
        byte total = (byte) buildings.size();
        out.writeByte(total);
        for (int i = 0; i < total; i++) {
            MapObject building = (MapObject) buildings.elementAt(i);
            building.save(out);
        }
        for (int i = 0; i < this.unitIds.length; i++) {
            int value = unitIds[i];
            out.writeByte(getPhase(value));
            out.writeBoolean(isFlagged(value));
        }
        // 0: removed, 1: inactive, 2: active
        for (int i = 1; i < regions.length; i++) {
            Trigger region = regions[i];
            if (region == null) {
                out.writeByte(0);
            } else if (!region.active) {
                out.writeByte(1);
            } else {
                out.writeByte(2);
            }
        }
        out.writeShort(cameraX2);
        out.writeShort(cameraY2);
        startScroll(8);
        out.writeShort(attackX);
        out.writeShort(attackY);
        out.writeByte(armyIndex);
        if (selectedUnit != null) {
            out.writeByte(selectedUnit.team);
            out.writeByte(selectedUnit.lane);
        } else {
            // -1 for both bytes marks that no unit was selected.
            out.writeByte(-1);
            out.writeByte(-1);
        }
    }
    
    public void loadState(DataInputStream in) throws IOException {
        System.gc();
        // startGame rebuilds the map, armies and regions from the two ids before the rest of the
        // state is applied on top.
        startGame(in.readByte(), in.readByte());
        setBit0((byte) 4, true);
        setReady(true);
        // Region 0 is always dropped on load, matching saveState, which never writes it.
        regions[0] = null;
        maxTurns2 = in.readShort();
        bonusTurns = in.readShort();
        cursorPosY = in.readShort();
        cursorVisible = in.readBoolean();
        paused = in.readBoolean();
        armies[0].load(in, this, playerSheet);
        armies[1].load(in, this, cursorSprites);
        byte total = in.readByte();
        buildings.ensureCapacity(total);
        for (int i = 0; i < total; i++) {
            MapObject building = new MapObject((byte) 0);
            building.load(in);
            buildings.addElement(building);
            setCellOccupant(building.posY >> 4, building.posX >> 4, building);
        }
        for (int i = 0; i < unitIds.length; i++) {
            // Each unitIds entry keeps its other bits and gets the saved phase and flag.
            int value = setFlagged(withOwner(unitIds[i], in.readByte()), in.readBoolean());
            unitIds[i] = value;
        }
        for (int i = 1; i < regions.length; i++) {
            switch (in.readByte()) {
                case 0:
                    regions[i] = null;
                    break;
                case 1:
                    // States 1 and 2 expect the region built by startGame to still exist at this
                    // index.
                    regions[i].active = false;
                    break;
                case 2:
                    regions[i].active = true;
                    break;
                default:
                    break;
            }
        }
        cameraX2 = in.readShort();
        cameraY2 = in.readShort();
        updateCamera();
        setAttackPosition(in.readShort(), in.readShort());
        setCurrentUnit((Unit) null);
        armyIndex = in.readByte();
        setArmy(armyIndex, true);
        gameState = 0;
        byte unitId = in.readByte();
        byte unitSide = in.readByte();
        if (unitId != -1) {
            Unit unit = getUnit(unitId, unitSide);
            // The saved selection is restored only if the unit still exists and belongs to the
            // army whose turn it is.
            if (unit != null && unitSide == armyIndex) {
                unit.mark = 0;
                setCurrentUnit(unit);
                updateSelection();
            }
        }
        refreshView();
    }
    
    // ==================== Turn state =====================================
    public boolean canAct() {
        // Automatic play may act only in the listed states, while no scroll is running (state 2),
        // nothing is busy and the active side is not human.
        return (gameState == 0
                || gameState == 11
                || gameState == 3
                || gameState == 4
                || gameState == 5)
                && scrollState != 2
                && !busy
                && !activeSquad.human;
    }
    
    /** Fetch a unit by its id and army index. */
    public Unit getUnit(int teamId, int army) {
        return armies[army].getUnit(teamId);
    }
    
    /**
     * Every reference to the removed unit is cleared so no stale pointer survives. The unit is
     * kept in hoverUnit before the removal triggers 3 and 4 run.
     */
    public void removeUnit(Unit u) {
        Army army = armies[u.lane];
        army.units.removeElement(u);
        // Marks the army as changed.
        army.done = true;
        setCellOccupant(u.posY >> 4, u.posX >> 4, null);
        if (activeUnit2 == u) {
            activeUnit2 = null;
        }
        if (attackUnit == u) {
            attackUnit = null;
            this.attackPending = false;
        }
        if (selectedUnit == u) {
            selectedUnit = null;
        }
        if (focusUnit == u) {
            setSelected((Unit) null);
        }
        if (selectedUnit2 == u) {
            selectedUnit2 = null;
        }
        this.attackers.removeElement(u);
        this.hoverUnit = u;
        checkTrigger(3);
        checkTrigger(4);
    }
    
    /** Stores the occupant of a cell, or clears it when occupant is null. */
    public void setCellOccupant(int y, int x, MapObject occupant) {
        // A unit cell stores type, lane and team id; a building cell stores type and its index in
        // buildings, so the building must already be in that vector.
        int value = cells[y][x];
        int v;
        if (occupant != null) {
            int withType = withTeam(value, occupant.type);
            if (occupant.type == 1) {
                Unit unit = (Unit) occupant;
                v = withOwner(withArmy(withType, unit.lane), (int) unit.team);
            } else {
                v = withOwner(withType, buildings.indexOf(occupant));
            }
        } else {
            // Clearing resets only the occupant type; the other bits of the cell stay.
            v = withTeam(value, 0);
        }
        cells[y][x] = v;
    }
    
    public MapObject getCellObject(int y, int x) {
        return decodeCellObject(cells[y][x]);
    }
    
    public MapObject decodeCellObject(int value) {
        MapObject result = null;
        // Type 0 means an empty cell, 1 a unit looked up by team and lane, and any other value a
        // building index.
        switch (getTeam(value)) {
            case 0:
                break;
            case 1:
                result = getUnit(getOwner(value), getBit19(value));
                break;
            default:
                result = (MapObject) buildings.elementAt(getOwner(value));
                break;
        }
        return result;
    }
    
    public int getCellValue(int value) {
        // Returns -1 for cells without bit 25; otherwise the unitIds entry named by the cell's
        // direction bits.
        int result = -1;
        if (isBit25(value)) {
            result = unitIds[getDirection(value)];
        }
        return result;
    }
    
    /** Clears the marks of all units and buildings, keeping the selected unit's mark. */
    public void resetUnitIds() {
        // The selected unit's mark is saved and put back after all marks are reset to -1.
        byte b = -1;
        if (selectedUnit != null) {
            b = selectedUnit.mark;
        }
        armies[0].clearMarks();
        armies[1].clearMarks();
        for (int i = 0; i < buildings.size(); i++) {
            ((MapObject) buildings.elementAt(i)).mark = -1;
        }
        if (selectedUnit != null) {
            selectedUnit.mark = b;
        }
    }
}
