/*
 * Runs one army: it owns that army's units, saves and restores them, answers line-of-sight,
 * visibility and proximity queries over the shared tile grid, and chooses actions for computer
 * turns. Each planTurn call takes the next unit that can act. scoreUnit then fills the static
 * decision lists, pickBestDecision takes the highest score, and the chosen kind becomes an action
 * type plus unit or tile data in the shared action table. The decision arrays, the line walker and
 * the action table are static, created by the first init and shared by every controller, so init
 * must run before any query and planning calls must not overlap.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AiController {
    /**
     * Game screen that supplies the tile grid, buildings, both armies, difficulty and the lookup
     * tables the queries read.
     */
    public GameScreen map;
    /**
     * Shared by all controllers; hasClearLine restarts it on each call and reads it while
     * stepping, so two line checks cannot run interleaved.
     */
    public static LineWalker line = null;
    /**
     * Units of this army; their order fixes the round-robin order used by findUnitFrom and
     * planTurn.
     */
    public Vector units;
    /**
     * Army index; the opposing army is taken as map.armies[1 - side].
     */
    public byte side;
    public byte nextUnitNumber;
    public final byte codeRetreat = 2;
    public final byte codeMove = 1;
    public final byte codeNone = -1;
    public final byte codeWait = 0;
    public final byte codeCapture = 7;
    public final byte codeSupport = 2;
    public final byte codeBuild = 3;
    public final byte codeGuard = 4;
    public final byte codeHeal = 6;
    /**
     * Parallel lists of decision kind and score for the unit being planned; scoreUnit resets the
     * count and addDecision appends, at most six entries into the seven slots.
     */
    public static byte[] decisionKinds = null;
    public static byte[] decisionScores = null;
    public static int decisionCount = 0;
    /**
     * One table reused by every planTurn call and every controller: packUnitRef puts the acting
     * unit under index 0 and a target unit under index 1, data[1] and data[2] carry tile
     * coordinates or a building index, and type holds the chosen action, so a caller must read it
     * before the next call.
     */
    public static ParamTable action = null;
    /**
     * Unit last given an action; planTurn resumes the search after it, and null makes indexOf
     * return -1 so the search starts at index 0.
     */
    public Fighter lastUnit = null;
    public boolean unitLost;
    public boolean aiControlled;
    /**
     * Guards the one-time creation of the shared static buffers.
     */
    public static boolean initialized = false;

    public void init(GameScreen screen, int sideIndex, boolean controlledByAi)
    {
        map = screen;
        side = (byte)sideIndex;
        aiControlled = controlledByAi;
        nextUnitNumber = 0;
        unitLost = false;
        units = new Vector();
        // Only the first controller allocates the shared buffers; later ones reuse them, so the
        // static state is not reset between armies.
        if(!initialized)
        {
            decisionKinds = new byte[7];
            decisionScores = new byte[7];
            line = new LineWalker();
            action = new ParamTable();
            action.data = new byte[4];
            initialized = true;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Writes side, AI flag, next unit number, lost flag, a one-byte unit count and then each unit,
     * in the order load reads them back; an IOException is swallowed and leaves the stream partly
     * written.
     */
    public void save(DataOutputStream stream)
    {
        try
        {
            stream.writeByte(side);
            stream.writeBoolean(aiControlled);
            stream.writeByte(nextUnitNumber);
            stream.writeBoolean(unitLost);
            stream.writeByte(units.size());
            for(int i = 0; i < units.size(); i++)
            {
                ((Fighter)units.elementAt(i)).saveFighter(stream);
            }

        }
        catch(IOException ioexception) { }
    }

    /**
     * Reads the header fields first because init needs side and the AI flag and replaces units
     * with an empty list, which must happen before the saved units are added.
     */
    public void load(DataInputStream stream, GameScreen screen, SpriteSheet sheet)
    {
        try
        {
            side = stream.readByte();
            aiControlled = stream.readBoolean();
            init(screen, side, aiControlled);
            nextUnitNumber = stream.readByte();
            unitLost = stream.readBoolean();
            byte count = stream.readByte();
            units.ensureCapacity(count);
            for(int i = 0; i < count; i++)
            {
                Fighter fighter = new Fighter(sheet);
                fighter.loadFighter(stream);
                units.addElement(fighter);
                // Registers each restored unit in the grid at its tile; pixel positions shift
                // right by 4 because tiles are 16 pixels, so posY 40 lands in row 2.
                map.setCellOccupant(fighter.posY >> 4, fighter.posX >> 4, fighter);
            }

        }
        catch(IOException ioexception) { }
    }

    /**
     * Linear search by unit number; returns null when no unit matches.
     */
    public Fighter findUnitById(int id)
    {
        for(int i = 0; i < units.size(); i++)
        {
            Fighter fighter = (Fighter)units.elementAt(i);
            if(fighter.unitNumber == id)
            {
                return fighter;
            }
        }

        return null;
    }

    public Fighter getUnit(int index)
    {
        return (Fighter)units.elementAt(index);
    }

    public Fighter nextUnit(Fighter fighter)
    {
        return findUnitFrom(fighter, 1, true);
    }

    /**
     * Walks the list circularly from the position after fighter by step, checking at most size
     * entries. It returns the first unit that can act when readyOnly is set, otherwise the first
     * whose status is not 3, and null when none qualifies. With four units, fighter at index 3 and
     * step 1, the walk checks 0, 1, 2, 3; a fighter not in the list gives indexOf -1, so step 1
     * starts at 0.
     */
    public Fighter findUnitFrom(Fighter fighter, int step, boolean readyOnly)
    {
        int j = units.size();
        int index = units.indexOf(fighter) + step;
        for(int l = 0; l < j;)
        {
            // Wrapping resets to the opposite end instead of taking a remainder, which visits each
            // unit once for steps of 1 or -1.
            if(index >= j)
            {
                index = 0;
            } else
            if(index < 0)
            {
                index = j - 1;
            }
            Fighter fighter1 = (Fighter)units.elementAt(index);
            if(readyOnly)
            {
                if(fighter1.canAct())
                {
                    return fighter1;
                }
            } else
            if(fighter1.status != 3)
            {
                return fighter1;
            }
            l++;
            index += step;
        }
        return null;
    }

    /**
     * Stops at the first unit that can act.
     */
    public boolean anyUnitReady()
    {
        boolean flag = false;
        for(int i = 0; i < units.size() && !flag; i++)
        {
            if(((Fighter)units.elementAt(i)).canAct())
            {
                flag = true;
            }
        }
        return flag;
    }

    public byte visibilityOf(Structure sb)
    {
        return visibilityAt(sb.posY >> 4, sb.posX >> 4);
    }

    /**
     * Starts at 3 and lowers it over this army's units with status at most 1. It becomes 1 when a
     * clear line joins the unit and the tile, at any distance, and 2 when the tile is only within
     * scanner range. The value only falls, and the loop ends once it reaches 1.
     */
    public byte visibilityAt(int row, int col)
    {
        int visibility = 3;
        for(int l = 0; l < units.size() && visibility > 1; l++)
        {
            Fighter fighter = (Fighter)units.elementAt(l);
            if(fighter.status <= 1)
            {
                byte slot = fighter.slots[3];
                int scanRange = 0;
                // A slot of -1 leaves the range at 0, so only line of sight can reveal the tile.
                if(slot != -1)
                {
                    // The table value times 256 is compared with a squared pixel distance, so it
                    // acts as a squared tile count: 9 gives 2304, a radius of 48 pixels or 3
                    // tiles.
                    scanRange = map.scannerRanges[slot] << 8;
                }
                if(canReachTile(fighter, row, col))
                {
                    visibility = 1;
                } else
                if(fighter.distanceSquaredToPoint(col << 4, row << 4) < scanRange)
                {
                    visibility = 2;
                }
            }
        }
        return (byte)visibility;
    }

    /**
     * Counts units on the 5 by 5 tiles centred on (row, col), clipped at the map edges. With own
     * set it counts this army's units whose status is not 3; otherwise it counts other armies'
     * units of that status whose visibility for this side is at most 1.
     */
    public int countNearbyUnits(byte row, byte col, boolean own)
    {
        int count = 0;
        for(int i = row - 2; i <= row + 2; i++)
        {
            for(int j = col - 2; j <= col + 2; j++)
            {
                if(i >= 0 && i < map.mapRowCount && j >= 0 && j < map.mapColCount)
                {
                    int cell = map.cells[i][j];
                    if(GameScreen.getOccupantType(cell) == 1)
                    {
                        Fighter fighter = (Fighter)map.decodeCellObject(cell);
                        if(fighter.status != 3 && (side == fighter.armyId && own || side != fighter.armyId && !own && fighter.getVisibility(side) <= 1))
                        {
                            count++;
                        }
                    }
                }
            }
        }
        // Drops one from the own count, which removes the unit standing on the centre tile when
        // called from a unit's position; the drop also happens for other centres. Three own units
        // in range give 2.
        if(own && count > 0)
        {
            count--;
        }
        return count;
    }

    /**
     * Steps tile by tile from (fromRow,fromCol) to (toRow,toCol) and stops at the first tile that
     * is not see-through. The end tile itself is never tested.
     */
    public boolean hasClearLine(int fromRow, int fromCol, int toRow, int toCol)
    {
        boolean passable = true;
        // The walker takes the column as x first; the start tile is tested too, since the check
        // runs before each step.
        line.start(fromCol, fromRow, toCol, toRow);
        while(passable && line.index < line.length)
        {
            int row = line.y;
            int col = line.x;
            if(row == toRow && col == toCol)
            {
                break;
            }
            passable = GameScreen.isSeeThrough(map.cells[row][col]);
            line.step();
        }

        return passable;
    }

    /**
     * Checks the line in both directions because the stepped line from one end can pass through
     * other tiles than the line from the other end, and either clear path counts; pixel positions
     * divided by 16 give the unit's tile.
     */
    public boolean canReachTile(Fighter fighter, int row, int col)
    {
        int k = fighter.posY / 16;
        int l = fighter.posX / 16;
        return hasClearLine(k, l, row, col) || hasClearLine(row, col, k, l);
    }

    /**
     * True only when the fighter can attack, the target's squared distance is below its range and
     * a clear line joins their tiles.
     */
    public boolean canShoot(Fighter fighter, Structure sb)
    {
        boolean flag = false;
        if(fighter.canAttack())
        {
            int i = sb.posY >> 4;
            int j = sb.posX >> 4;
            // rangeSquared() is compared directly with a squared pixel distance.
            if(fighter.distanceSquaredToBuilding(sb) < fighter.rangeSquared())
            {
                flag = canReachTile(fighter, i, j);
            }
        }
        return flag;
    }

    /**
     * Returns the nearest visible target this fighter can shoot, searching the opposing army's
     * units and then type 2 buildings; -1 marks that no distance has been recorded yet, and null
     * means no target was found.
     */
    public Structure findShotTarget(Fighter fighter)
    {
        int nearestDistance = -1;
        Structure nearest = null;
        if(fighter.canAttack())
        {
            AiController aicontroller = map.armies[1 - side];
            for(int j = 0; j < aicontroller.units.size(); j++)
            {
                Structure sb = aicontroller.getUnit(j);
                if(sb.getVisibility(side) <= 1 && canShoot(fighter, sb))
                {
                    // Every shootable candidate is marked 1, not only the one returned.
                    sb.mark = 1;
                    int distance = fighter.distanceSquaredToBuilding(sb);
                    if(distance < nearestDistance || nearestDistance == -1)
                    {
                        nearestDistance = distance;
                        nearest = sb;
                    }
                }
            }

            if(!map.buildings.isEmpty())
            {
                for(int l = 0; l < map.buildings.size(); l++)
                {
                    Structure sb = (Structure)map.buildings.elementAt(l);
                    if(sb.type == 2 && sb.getVisibility(side) <= 1 && canShoot(fighter, sb))
                    {
                        sb.mark = 1;
                        int distance = fighter.distanceSquaredToBuilding(sb);
                        if(distance < nearestDistance || nearestDistance == -1)
                        {
                            nearestDistance = distance;
                            nearest = sb;
                        }
                    }
                }

            }
        }
        return nearest;
    }

    /**
     * Finds the nearest own unit below full health within one tile, by isNear with size 2, and
     * gives each candidate mark 2. The fighter itself qualifies when wounded and, at distance 0,
     * is then returned.
     */
    public Fighter findWoundedAlly(Fighter fighter)
    {
        Object nearest = null;
        int i = -1;
        for(int j = 0; j < units.size(); j++)
        {
            Fighter fighter1 = (Fighter)units.elementAt(j);
            if(fighter1.health < fighter1.maxHealth && fighter1.isNear(fighter, 2))
            {
                fighter1.mark = 2;
                int k = fighter.distanceSquaredToBuilding(fighter1);
                if(k < i || i == -1)
                {
                    i = k;
                    nearest = fighter1;
                }
            }
        }

        return ((Fighter)(nearest));
    }

    /**
     * Resets marks on this army's units only; marks set on enemy units or buildings are left as
     * they are.
     */
    public void clearMarks()
    {
        for(int i = 0; i < units.size(); i++)
        {
            ((Fighter)units.elementAt(i)).mark = -1;
        }
    }

    /**
     * Plans one action for the next unit after lastUnit that can act. The unit goes under index 0
     * of the action table, type starts at 0, and the best-scoring decision kind becomes an action
     * type with its target. When scoreUnit adds no decision, pickBestDecision returns -1, no case
     * matches and type stays 0. When no unit can act, lastUnit is cleared so the next call starts
     * over, and type is 9.
     */
    public ParamTable planTurn()
    {
        Fighter fighter = nextUnit(lastUnit);
        if(fighter != null)
        {
            lastUnit = fighter;
            action.packUnitRef(fighter, 0);
            action.type = 0;
            scoreUnit(fighter);
            switch(pickBestDecision(fighter))
            {
            case 0:
                // Decision 0 is only added when this same search found an enemy, so fighter1 is
                // not null here.
                Fighter fighter1 = findNearestEnemy(fighter);
                // Shoots (type 3) when the shot is possible and the enemy is within one tile,
                // since isNear halves 3 to 1, or otherwise on a 35 percent roll. If not, a unit
                // with fewer than two moves this turn moves toward the enemy, using its weapon's
                // apCostTable entry as the penalty.
                if(canShoot(fighter, fighter1) && (fighter.isNear(fighter1, 3) || GameScreen.randomBelow(100) < 35))
                {
                    action.packUnitRef(fighter1, 1);
                    action.type = 3;
                    break;
                }
                if(fighter.movesThisTurn < 2)
                {
                    issueOrder(fighter, fighter1, GameScreen.apCostTable[fighter.slots[0]]);
                }
                break;

            case 1:
                // findBestSpot packs column << 16 | row, so data[1] gets the row and data[2] the
                // column: row 5, column 7 is 0x70005.
                int spot = findBestSpot(fighter);
                if(spot != -1)
                {
                    action.type = 2;
                    action.data[1] = (byte)(spot & 0xffff);
                    action.data[2] = (byte)(spot >> 16 & 0xffff);
                }
                break;

            case 2:
                // Decision 2 is only added when this search found a unit, so fighter2 is not null;
                // within one tile gives type 7, otherwise the unit moves toward it.
                Fighter fighter2 = findNearestDamaged(fighter);
                if(fighter2.isNear(fighter, 2))
                {
                    action.type = 7;
                    action.packUnitRef(fighter2, 1);
                    break;
                }
                issueOrder(fighter, fighter2, 2);
                break;

            case 3:
                // Decision 3 is only added when findBuilding found a type 2 building, so sb1 is
                // not null; a possible shot stores its tile as type 4, otherwise the unit moves
                // toward it.
                Structure sb1 = findBuilding(fighter, (byte)2);
                if(canShoot(fighter, sb1))
                {
                    action.data[1] = (byte)(sb1.posY >> 4);
                    action.data[2] = (byte)(sb1.posX >> 4);
                    action.type = 4;
                    break;
                }
                issueOrder(fighter, sb1, 1);
                break;

            case 4:
                // A type 3 building within one tile stores its index in map.buildings as type 5;
                // otherwise the unit moves toward it.
                Structure sb2 = findBuilding(fighter, (byte)3);
                if(sb2.isNear(fighter, 2))
                {
                    action.data[1] = (byte)map.buildings.indexOf(sb2);
                    action.type = 5;
                    break;
                }
                issueOrder(fighter, sb2, 1);
                break;

            case 6:
                // Decision 6 needs actionPoints equal to baseActionPoints, so this test passes
                // only when bonusActionPoints is positive, and never on difficulty 0.
                if(fighter.actionPoints < fighter.baseActionPoints + fighter.bonusActionPoints && map.difficulty > 0)
                {
                    action.type = 8;
                }
                break;
            }
        } else
        {
            lastUnit = null;
            action.type = 9;
        }
        return action;
    }

    /**
     * Fills the decision lists for one unit. Kind 0 is considered whenever an enemy is known, and
     * kind 6 when actionPoints equals baseActionPoints. Each later group is only reached on higher
     * difficulty or by a random roll, so on difficulty 0 kinds 1 and 4 are scored in 20 percent of
     * calls. Only positive scores are kept.
     */
    public void scoreUnit(Fighter fighter)
    {
        byte row = (byte)(fighter.posY >> 4);
        byte col = (byte)(fighter.posX >> 4);
        decisionCount = 0;
        Fighter fighter1 = findNearestEnemy(fighter);
        if(fighter1 != null)
        {
            int score = 0;
            // Worked case: full health 30, healthier than the enemy 20, two other own units nearby
            // 30, one visible enemy -3, giving 77.
            if(fighter.health == fighter.maxHealth)
            {
                score += 30;
            }
            if(fighter.health > fighter1.health)
            {
                score += 20;
            }
            score += 15 * countNearbyUnits(row, col, true);
            score -= 3 * countNearbyUnits(row, col, false);
            if(fighter.health == 1)
            {
                score -= 10;
            }
            byte weapon = fighter.slots[0];
            // Weapon id 6 adds scoreBuildingTarget with the enemy as target and the weapon id as
            // kind.
            if(weapon == 6)
            {
                score += scoreBuildingTarget(fighter, fighter1, weapon);
            }
            addDecision((byte)0, score);
        }
        // Score 1 is the lowest kept value, so any other positive option outranks it.
        if(fighter.actionPoints == fighter.baseActionPoints)
        {
            addDecision((byte)6, 1);
        }
        // lower difficulty levels skip the remaining options most of the time
        if(map.difficulty < 1 && GameScreen.randomBelow(100) < 80)
        {
            return;
        }
        // Scored only with a visible enemy nearby: bonus plus 2 per enemy minus 10 per other own
        // unit; health 1, three enemies and one ally give 40 + 6 - 10 = 36.
        int i = countNearbyUnits(row, col, false);
        if(i > 0 && fighter.movesThisTurn < 2)
        {
            byte bonus = 0;
            if(fighter.health == 2)
            {
                bonus += 10;
            }
            if(fighter.health == 1)
            {
                bonus += 40;
            }
            addDecision((byte)1, bonus + 2 * i - 10 * countNearbyUnits(row, col, true));
        }
        // Kind 4 starts at -10 per enemy near the building and -40 when the fighter's ammo is
        // full. It then adds 40 if the fighter is out of ammo and 10 for each other own unit that
        // is; with no enemies and only the fighter empty, the score is 40.
        Structure sb = findBuilding(fighter, (byte)3);
        if(sb != null)
        {
            int score = 0;
            score -= 10 * countNearbyUnits((byte)(sb.posY >> 4), (byte)(sb.posX >> 4), false);
            if(fighter.ammoLeft == map.maxAmmo[fighter.slots[0]])
            {
                score -= 40;
            }
            for(int j = 0; j < units.size(); j++)
            {
                Fighter fighter2 = (Fighter)units.elementAt(j);
                if(fighter2.ammoLeft == 0)
                {
                    if(fighter2 == fighter)
                    {
                        score += 40;
                    } else
                    {
                        score += 10;
                    }
                }
            }

            addDecision((byte)4, score);
        }
        // Below difficulty 2, 90 percent of calls stop here.
        if(map.difficulty < 2 && GameScreen.randomBelow(100) < 90)
        {
            return;
        }
        // Needs a filled slot 2 and at least 2 action points; scores 10 per missing health point
        // of the nearest damaged own unit, which may be the fighter itself, minus 5 per enemy near
        // it.
        if(fighter.slots[2] != -1)
        {
            Fighter fighter3 = findNearestDamaged(fighter);
            if(fighter3 != null && fighter.actionPoints >= 2)
            {
                addDecision((byte)2, (fighter3.maxHealth - fighter3.health) * 10 - 5 * countNearbyUnits((byte)(fighter3.posY >> 4), (byte)(fighter3.posX >> 4), false));
            }
        }
        // Below difficulty 3, 95 percent of calls stop before kind 3.
        if(map.difficulty < 3 && GameScreen.randomBelow(100) < 95)
        {
            return;
        }
        Structure sb1 = findBuilding(fighter, (byte)2);
        if(sb1 != null)
        {
            addDecision((byte)3, scoreBuildingTarget(fighter, sb1, (byte)7));
        }
    }

    /**
     * Drops scores of zero or less; the score is stored as a byte, so 200 becomes -56 and then
     * loses to any positive score.
     */
    public void addDecision(byte kind, int score)
    {
        if(score > 0)
        {
            decisionKinds[decisionCount] = kind;
            decisionScores[decisionCount] = (byte)score;
            decisionCount++;
        }
    }

    /**
     * Penalises a target whose blast radius, the table value in tiles times 16, reaches the
     * fighter: -60 at health 3 or more, else -30, and another -100 when the army has fewer than
     * three units. It then adds 20 per visible enemy and subtracts 10 per other own unit near the
     * target. Radius 2 gives 32 pixels, so a fighter 20 pixels away (400 < 1024) is penalised.
     */
    public int scoreBuildingTarget(Fighter fighter, Structure sb, byte kind)
    {
        int i = 0;
        byte row = (byte)(sb.posY >> 4);
        byte col = (byte)(sb.posX >> 4);
        int j = map.blastRadius[kind] << 4;
        if(fighter.distanceSquaredToBuilding(sb) < j * j)
        {
            if(fighter.health >= 3)
            {
                i -= 60;
            } else
            {
                i -= 30;
            }
            if(units.size() < 3)
            {
                i -= 100;
            }
        }
        i += 20 * countNearbyUnits(row, col, false);
        i -= 10 * countNearbyUnits(row, col, true);
        return i;
    }

    /**
     * Returns the kind with the highest score, or -1 for an empty list; the strict comparison
     * keeps the earliest of equal scores.
     */
    public byte pickBestDecision(Fighter fighter)
    {
        if(decisionCount == 0)
        {
            return -1;
        }
        byte best = 0;
        int i = 0;
        for(int j = 0; j < decisionCount; j++)
        {
            if(decisionScores[j] > best)
            {
                best = decisionScores[j];
                i = j;
            }
        }

        return (byte)decisionKinds[i];
    }

    /**
     * True when the fighter has an action point and the neighbour cell from findUsableNeighbor is
     * a door whose state has phase 0 and is not locked.
     */
    public boolean canUseSwitch(Fighter fighter)
    {
        boolean flag = false;
        if(fighter.actionPoints >= 1)
        {
            int i = fighter.posY >> 4;
            int j = fighter.posX >> 4;
            int cell = map.findUsableNeighbor(i, j);
            if(cell != -1 && map.isDoor(cell))
            {

	    	int t = map.doorStates[map.getDoorIndex(cell)];
		if (map.getDoorPhase(t) == 0 && !map.isDoorLocked(t))
	                flag = true;
            }
        }
        return flag;
    }

    /**
     * Flood-fills costs from the fighter's tile with its action points. It then scans every tile
     * whose cost is not 15 for the fewest visible enemies within two tiles; the first such tile in
     * row order wins ties. Returns column << 16 | row, or -1 if every tile was skipped.
     */
    public int findBestSpot(Fighter fighter)
    {
        map.resetCosts();
        map.floodFill((byte)(fighter.posY >> 4), (byte)(fighter.posX >> 4), (byte)0, (byte)fighter.actionPoints, false);
        byte row = 0;
        byte col = 0;
        int best = -1;
        for(byte i = 0; i < map.mapRowCount; i++)
        {
            for(byte j = 0; j < map.mapColCount; j++)
            {
                if(map.getCost(map.cells[i][j]) == 15)
                {
                    continue;
                }
                int count = countNearbyUnits(i, j, false);
                if(count < best || best == -1)
                {
                    best = count;
                    row = i;
                    col = j;
                }
            }

        }

        return best == -1 ? -1 : col << 16 | row;
    }

    /**
     * Finds the nearest own unit below full health, including the fighter itself at distance 0,
     * and returns null when all are at full health; status and visibility are not checked.
     */
    public Fighter findNearestDamaged(Fighter fighter)
    {
        int i = -1;
        Fighter fighter1 = null;
        for(int j = 0; j < units.size(); j++)
        {
            Fighter fighter2 = (Fighter)units.elementAt(j);
            if(fighter2.health < fighter2.maxHealth)
            {
                int k = fighter.distanceSquaredToBuilding(fighter2);
                if(k < i || i == -1)
                {
                    i = k;
                    fighter1 = fighter2;
                }
            }
        }

        return fighter1;
    }

    /**
     * Finds the nearest building of the given type whose visibility for this side is at most 1;
     * type 3 also needs level 0. Returns null when none matches.
     */
    public Structure findBuilding(Fighter fighter, byte kind)
    {
        int i = -1;
        Structure nearest = null;
        for(int j = 0; j < map.buildings.size(); j++)
        {
            Structure sb = (Structure)map.buildings.elementAt(j);
            if(sb.getVisibility(side) <= 1 && sb.type == kind && (kind != 3 || sb.level == 0))
            {
                int k = fighter.distanceSquaredToBuilding(sb);
                if(k < i || i == -1)
                {
                    i = k;
                    nearest = sb;
                }
            }
        }

        return nearest;
    }

    /**
     * Finds the nearest opposing unit whose status is not 3 and whose visibility is at most 2, so
     * units seen only within scanner range count too, unlike shot targets, which need 1.
     */
    public Fighter findNearestEnemy(Fighter fighter)
    {
        Object nearest = null;
        int minDist = -1;
        AiController aicontroller = map.armies[1 - side];
        for(int j = 0; j < aicontroller.units.size(); j++)
        {
            Fighter fighter1 = aicontroller.getUnit(j);
            if(fighter1.status != 3 && fighter1.getVisibility(side) <= 2)
            {
                int dist = fighter.distanceSquaredToBuilding(fighter1);
                if(dist < minDist || minDist == -1)
                {
                    minDist = dist;
                    nearest = fighter1;
                }
            }
        }

        return ((Fighter)(nearest));
    }

    /**
     * Sets the action to type 5 when a door next to the fighter can be used. Otherwise it
     * flood-fills from the fighter, lets markDistance search from the target, and on success
     * stores bestX and bestY as a type 2 move. The penalty cuts the range when the target is
     * close: with 4 action points the limit is 4*4*256*2 = 8192, about 90 pixels or 5.7 tiles.
     */
    public void issueOrder(Fighter fighter, Structure sb, int penalty)
    {
        byte unitRow = (byte)(fighter.posY >> 4);
        byte unitCol = (byte)(fighter.posX >> 4);
        byte targetRow = (byte)(sb.posY >> 4);
        byte targetCol = (byte)(sb.posX >> 4);
        if(canUseSwitch(fighter))
        {
            action.type = 5;
        } else
        {
            byte range = fighter.actionPoints;
            if(fighter.distanceSquaredToPoint(targetCol << 4, targetRow << 4) < range * range * 256 * 2)
            {
                range -= penalty;
            }
            // Costs are cleared before the fill, and visited flags and bestCost are reset before
            // markDistance, because a bestCost of -1 is what signals that no tile was found.
            map.resetCosts();
            map.floodFill(unitRow, unitCol, (byte)0, range, false);
            map.setAllVisited(false);
            map.bestCost = -1;
            map.markDistance(targetRow, targetCol, (byte)0);
            if(map.bestCost != -1)
            {
                action.type = 2;
                action.data[1] = map.bestX;
                action.data[2] = map.bestY;
            }
        }
    }

}
