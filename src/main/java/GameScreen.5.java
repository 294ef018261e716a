import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public static final byte ACTION_SELECT = 1;
	public static final byte ACTION_CANCEL = 5;
	public boolean secondaryArrow;
	public static final StringBuffer HUMANS_NAME = new StringBuffer("Humans");
	public static final StringBuffer ALIENS_NAME = new StringBuffer("Aliens");
	public static final StringBuffer LOST_TEXT = new StringBuffer("You have lost!\n\n");
	public final byte tileSize;
	public final byte viewColumns;
	public final int screenWidth;
	public final byte viewRows;
	public Image mapImage;
	public Hud hud;
	public StringBuffer[] moveMessages;
	public StringBuffer[] missMessages;
	public static byte[] ammoPerShot;
	public static byte[] apCostTable;
	public static byte[] healAmounts;
	public AiController[] armies;
	public AiController currentArmy;
	public int armyIndex;
	public AiController viewerArmy;
	public int viewerSide;
	public Vector buildings;
	public int[] changedCells;
	public Scenario[] triggers;
	public boolean busy;
	public Scenario activeTrigger;
	public int activeTriggerIndex;
	public Fighter savedUnit;
	public int attackFromX;
	public int attackFromY;
	public int attackToX;
	public int attackToY;
	public boolean followAttacker;
	public Fighter target;
	public Fighter lastRemovedUnit;
	public boolean manualSelection;
	public byte targetRow;
	public byte targetCol;
	public byte moveStep;
	public byte moveFrame;
	public byte moveRange;
	public Fighter selectedUnit;
	public byte changedCellIndex;
	public Structure targetBuilding;
	public short turn;
	public short timerStart;
	public short timerLength;
	public boolean timerActive;
	public boolean soundOn;
	public final byte menuWidth;
	public final byte menuHeight;
	public final byte menuX;
	public byte state;
	public final byte menuY;
	public byte controlMode;
	public byte menuMode;
	public int frameCount;
	public int[][] cells;
	public byte[] pathDirections;
	public int pathLength;
	public final byte lineHeight;
	public byte moveDisplay;
	public Structure movingUnit;
	public static final byte MODE_ATTACK2 = 2;
	public int cursorX;
	public int cursorY;
	public byte cursorRow;
	public byte cursorCol;
	public boolean inputEnabled;
	public byte highlightMode;
	public int menuScroll;
	public Fighter menuUnit;
	public int messageTimer;
	public int scrollSpeedX;
	public int scrollSpeedY;
	public boolean turnOver;
	public int[] menuItemIndex;
	public int actionIndex;
	public int menuItemCount;
	public int animFrame;
	public final int screenHeight;
	public final byte fontHeight;
	public boolean running;
	public static final byte STATE_MELEE = 17;
	public int vibrateStrength;
	public final int panelHeight;
	public static Random random;

	public void processState() {
		boolean cancel = true;
		int cell = cells[cursorRow][cursorCol];
		Structure building = decodeCellObject(cell);
		Fighter fighter = null;
		// objects of type 1 are units
		if (building != null && building.type == 1) {
			fighter = (Fighter) building;
			building = null;
		}
		switch (state) {
		case 0: {
			boolean selected = false;
			if (fighter != null && fighter.army == armyIndex && fighter.canAct()) {
				selectUnit(fighter, true);
				selected = true;
			}
			if (!selected) {
				scrollTo(cursorX, cursorY, true);
				vibrate(vibrateStrength, 10);
				playMusic((byte) 6);
			}
			break;
		}
		case 3:
			// a cost of 15 marks a cell that cannot be reached
			if (getCost(cell) != 15) {
				beginMove(selectedUnit, cursorRow, cursorCol, true);
				break;
			}
			resetSelection(false);
			break;
		case 4:
			if (fighter != null) {
				if (fighter.mark != -1 && fighter.army != armyIndex) {
					startMeleeAttack(selectedUnit, fighter);
					cancel = false;
				}
			} else if (building != null && building.mark != -1 && building.type == 2) {
				fireAtCell(selectedUnit, cursorRow, cursorCol, true);
				cancel = false;
			}
			clearHighlights();
			if (cancel) {
				resetSelection(false);
			}
			break;
		case 5:
			if (fighter != null && fighter.mark != -1) {
				healUnit(fighter, true);
				cancel = false;
			}
			clearHighlights();
			if (cancel) {
				resetSelection(false);
			}
			break;
		case 11:
			switch (menuItemIndex[actionIndex]) {
			case 0:
				startRangedAttack(selectedUnit);
				break;
			case 1:
				startMove(selectedUnit, true);
				break;
			case 2:
				waitUnit(selectedUnit);
				break;
			case 3:
				guardUnit(selectedUnit);
				break;
			case 4:
				startHeal(selectedUnit);
				break;
			case 5:
				attackTarget(selectedUnit, true);
				break;
			case 6:
				resetSelection(false);
				break;
			default:
				break;
			}
			playMusic((byte) 1);
			inputEnabled = true;
			break;
		default:
			break;
		}
	}

	public void resetSelection(boolean toMenu) {
		highlightMode = 0;
		// While a scripted trigger runs, control never returns to the unit menu and input stays
		// off, so the script alone drives the game.
		if (busy) {
			toMenu = false;
			inputEnabled = false;
		}
		target = null;
		targetBuilding = null;
		changedCellIndex = -1;
		if (isScrolling()) {
			scrollSpeedX = 0;
			scrollSpeedY = 0;
		}
		if (this.selectedUnit != null) {
			this.selectedUnit.setStance(0);
			this.selectedUnit.mark = -1;
		}
		// Only a human army with a ready unit moves on to its next unit; otherwise control goes
		// back to free cursor mode.
		if (toMenu && !currentArmy.computer && currentArmy.anyUnitReady()) {
			Fighter unit = this.selectedUnit;
			if (unit != null) {
				if (!unit.canAct()) {
					unit = currentArmy.nextUnit(this.selectedUnit);
				}
			} else {
				unit = currentArmy.nextUnit(this.selectedUnit);
			}
			selectUnit(unit, true);
		} else {
			state = 0;
			updateControlMode();
			setSelected((Fighter) null);
			clearHighlights();
		}
		// Reseeding on each reset makes the next rolls depend on the clock rather than on the
		// order of earlier calls.
		random.setSeed(System.currentTimeMillis());
	}

	public void selectUnit(Fighter unit, boolean end) {
		if (unit == null) {
			return;
		}
		// Switching units goes through resetSelection first, so the old unit's stance and mark are
		// cleared.
		if (unit != selectedUnit) {
			resetSelection(false);
			setSelected(unit);
		}
		unit.mark = 0;
		if (end) {
			scrollTo(unit.posX, unit.posY, true);
			state = 2;
			controlMode = 2;
		}
	}

	public void setSelected(Fighter unit) {
		this.selectedUnit = unit;
		// Unit details are shown only for units of human-controlled armies.
		if (unit != null && !armies[unit.army].computer) {
			setInfoUnit(unit);
		} else {
			setInfoUnit((Fighter) null);
		}
	}

	public void startMove(Fighter unit, boolean end) {
		// Pixel positions are 16 pixels per cell, so shifting right by 4 gives the cell; a unit at
		// posY 48 is in row 3.
		byte row = (byte) (unit.posY >> 4);
		byte col = (byte) (unit.posX >> 4);
		resetCells();
		moveRange = unit.energy;
		// The reachable area is bounded by the unit's remaining energy, so a unit with 0 energy
		// gets only its own cell.
		floodFill(row, col, (byte) 0, moveRange, false);
		if (end) {
			centerOn(unit.posX, unit.posY, true);
			moveDisplay = 2;
			highlightMode = 1;
			state = 3;
		}
	}

	public void attackTarget(Fighter unit, boolean ps) {
		int neighbor = findNeighborCell(unit.posY >> 4, unit.posX >> 4);
		if (neighbor != -1) {
			byte newRow = 0;
			byte newCol = 0;
			if (isSwitchCell(neighbor)) {
				int value = getCellValue(neighbor);
				newRow = getRow(value);
				newCol = getCol(value);
				// A visibility of 1 or less means the viewer can see the cell, so the switch is
				// animated even for a computer move.
				if (viewerArmy.visibilityAt((int) newRow, (int) newCol) <= 1) {
					ps = true;
				}
				if (isFlagged(value)) {
					value = setFlagged(value, false);
				}
				// A switch cell steps by 3 when its phase is 1 and by 2 otherwise; the new value
				// is stored in changedCells so that kind 5 triggers can find the switched cell.
				int newValue = stepCell(value, getPhase(value) == 1 ? (byte) 3 : (byte) 2);
				changedCellIndex = (byte) getSwitchIndex(neighbor);
				changedCells[changedCellIndex] = newValue;
				if (ps) {
					state = 7;
					controlMode = 2;
				}
			} else if (getObjectType(neighbor) == 3) {
				Structure building = decodeCellObject(neighbor);
				building.setStance(2);
				newRow = (byte) (building.posY >> 4);
				newCol = (byte) (building.posX >> 4);
				if (building.visibilityFor(viewerSide) <= 1) {
					ps = true;
				}
				if (ps) {
					targetBuilding = building;
					state = 8;
					controlMode = 2;
				} else {
					rollBonus(unit, building);
				}
			}
			unit.faceCell(newRow, newCol, 4);
			// Using a switch or building always costs 1 energy, whether or not a neighbouring
			// object was found to act on.
			unit.spendEnergy(1);
		}
	}

	public int rollBonus(Fighter attacker, Structure tile) {
		int effectIndex = -1;
		// The roll is 0 to 99 and the bands give fixed odds: 25% refresh the attacker, 25% refresh
		// the squad, 8%, 8%, 4%, 5% and 5% for the five slot grants, 7% rage for one, 3% rage for
		// all, 7% full heal for one and 3% for the whole squad.
		int effectChance = randomInt(100);
		if (effectChance >= 0 && effectChance < 25) {
			attacker.resetActions();
			effectIndex = 0;
		} else if (effectChance >= 25 && effectChance < 50) {
			AiController squad = armies[attacker.army];
			for (int j = 0; j < squad.units.size(); j++) {
				squad.getUnit(j).resetActions();
			}
			effectIndex = 1;
		} else if (effectChance >= 50 && effectChance < 58) {
			attacker.setSlot((byte) 1, (byte) 2);
			effectIndex = 2;
		} else if (effectChance >= 58 && effectChance < 66) {
			attacker.setSlot((byte) 2, (byte) 1);
			effectIndex = 3;
		} else if (effectChance >= 66 && effectChance < 70) {
			attacker.setSlot((byte) 4, (byte) 1);
			effectIndex = 4;
		} else if (effectChance >= 70 && effectChance < 75) {
			attacker.setSlot((byte) 3, (byte) 2);
			effectIndex = 5;
		} else if (effectChance >= 75 && effectChance < 80) {
			attacker.setSlot((byte) 0, (byte) 6);
			effectIndex = 6;
		} else if (effectChance >= 80 && effectChance < 87) {
			attacker.addRage((byte) 1);
			effectIndex = 7;
		} else if (effectChance >= 87 && effectChance < 90) {
			AiController squad = armies[attacker.army];
			for (int i = 0; i < squad.units.size(); i++) {
				squad.getUnit(i).addRage((byte) 1);
			}
			effectIndex = 8;
		} else if (effectChance >= 90 && effectChance < 97) {
			// Negative damage heals; passing the full maxHealth restores any unit to full health.
			attacker.takeDamage(-attacker.maxHealth);
			effectIndex = 9;
		} else if (effectChance >= 97 && effectChance <= 99) {
			AiController squad = armies[attacker.army];
			for (int i = 0; i < squad.units.size(); i++) {
				Fighter unit2 = squad.getUnit(i);
				unit2.takeDamage(-unit2.maxHealth);
			}
			effectIndex = 10;
		}
		return effectIndex;
	}

	public void startRangedAttack(Fighter attacker) {
		Structure tile = currentArmy.findRangedTarget(attacker);
		if (tile != null) {
			scrollTo(tile.posX, tile.posY, true);
			highlightMode = 2;
			state = 15;
			controlMode = 2;
		}
	}

	public void startMeleeAttack(Fighter active, Fighter target) {
		attackFromX = active.posX + 8;
		attackFromY = active.posY + 8;
		attackToX = target.posX + 8;
		attackToY = target.posY + 8;
		if (canSee(attackFromX, attackFromY, attackToX, attackToY)) {
			scrollToMid(attackFromX, attackFromY, attackToX, attackToY, false);
			followAttacker = false;
		} else {
			scrollTo(attackFromX, attackFromY, false);
			followAttacker = true;
		}
		inputEnabled = false;
		this.target = target;
		active.faceTarget(target, 4);
		setSelected(active);
		state = 17;
		controlMode = 2;
	}

	public void fireAtCell(Fighter unit, byte row, byte col, boolean ps) {
		attackFromX = unit.posX + 8;
		attackFromY = unit.posY + 8;
		attackToX = (col << 4) + 8;
		attackToY = (row << 4) + 8;
		unit.faceCell(row, col, 4);
		byte weapon = unit.slots[0];
		// Ammo and energy are charged as soon as the shot starts, before it resolves, so a shot
		// that is not animated costs the same.
		unit.ammo -= ammoPerShot[weapon];
		unit.spendEnergy((int) apCostTable[weapon]);
		if (ps) {
			if (canSee(attackFromX, attackFromY, attackToX, attackToY)) {
				scrollToMid(attackFromX, attackFromY, attackToX, attackToY, false);
				followAttacker = false;
			} else {
				scrollTo(attackFromX, attackFromY, false);
				followAttacker = true;
			}
			setSelected(unit);
			this.targetRow = row;
			this.targetCol = col;
			inputEnabled = false;
			state = 23;
			controlMode = 2;
		} else {
			detonateAt(7, row, col);
		}
	}

	public void continueAction(boolean ps) {
		byte damage = selectedUnit.attack(target);
		byte weapon = selectedUnit.slots[0];
		// Weapon 6 always ends in an explosion at the target cell, whatever attack returned, and
		// skips the hit and miss handling.
		if (weapon == 6) {
			detonateAt(weapon, attackToY >> 4, attackToX >> 4);
			state = 26;
		} else if (damage != -1) {
			if (ps) {
				showImpact(attackToX, attackToY);
				vibrate(damage * 5, 8);
			}
			// The target is removed at 0 health before the next state, so later states must not
			// read it from the grid.
			if (target.health == 0) {
				removeUnit(target);
				if (ps) {
					state = 21;
				} else {
					finishAction(ps);
				}
			} else if (ps) {
				state = 20;
			} else {
				finishAction(ps);
			}
		} else if (ps) {
			setInfo(target, missMessages[randomInt(missMessages.length)], 10);
			playMusic((byte) 6);
			state = 22;
		} else {
			finishAction(ps);
		}
		if (ps) {
			controlMode = 2;
		}
	}

	public void beginMove(Fighter unit, byte row, byte col, boolean ps) {
		byte startRow = (byte) (unit.posY >> 4);
		byte startCol = (byte) (unit.posX >> 4);
		this.targetRow = row;
		this.targetCol = col;
		int cell = cells[this.targetRow][this.targetCol];
		moveStep = 0;
		moveFrame = 0;
		// The target cell's cost is both the number of path steps and the energy spent, so
		// findPath and spendEnergy must see the same value.
		pathLength = getCost(cell);
		showPath(false);
		findPath(startRow, startCol, this.targetRow, this.targetCol, (byte) 0, (byte) pathLength);
		unit.spendEnergy(getCost(cell));
		// The occupant is written to the target before the start is cleared, so the unit is in the
		// grid at its destination while it animates toward it.
		setCellOccupant(this.targetRow, this.targetCol, unit);
		setCellOccupant(startRow, startCol, null);
		selectedUnit.refresh((int) pathDirections[0]);
		selectedUnit.setStance(1);
		// An unanimated move still plays on screen when the destination is visible to the viewing
		// army, so moves in view are never skipped silently.
		if (!ps && viewerArmy != null && viewerArmy.visibilityAt((int) row, (int) col) <= 1) {
			ps = true;
			selectedUnit.reveal(viewerSide, (byte) 1);
		}
		if (ps) {
			this.movingUnit = unit;
			moveDisplay = 1;
			inputEnabled = false;
			setInfo(unit, moveMessages[randomInt(moveMessages.length)], 20);
			state = 6;
			controlMode = 2;
		} else {
			finishMove();
		}
	}

	public void planUnitActions() {
		menuItemCount = 0;
		inputEnabled = false;
		addMenuItem(1);
		if (currentArmy.findRangedTarget(selectedUnit) != null) {
			addMenuItem(0);
			clearHighlights();
		}
		if (selectedUnit.canFortify()) {
			addMenuItem(3);
		}
		byte energy = selectedUnit.energy;
		// Waiting is offered only to a unit with full energy, meaning it has not acted this turn.
		if (energy == selectedUnit.baseActions + selectedUnit.bonusActions) {
			addMenuItem(2);
		}
		// Healing needs an item in slot 2 and at least 2 energy, because healUnit charges 2.
		if (selectedUnit.slots[2] != -1 && energy >= 2 && currentArmy.findWoundedAlly(selectedUnit) != null) {
			addMenuItem(4);
			currentArmy.clearMarks();
			selectedUnit.mark = 0;
		}
		int neighbor = findNeighborCell(selectedUnit.posY >> 4, selectedUnit.posX >> 4);
		if (neighbor != -1) {
			if (isSwitchCell(neighbor) && getObjectType(neighbor) == 0) {
				addMenuItem(5);
			} else if (getObjectType(neighbor) == 3 && decodeCellObject(neighbor).lockState == 0) {
				addMenuItem(5);
			}
		}
		addMenuItem(6);
		openActionMenu(selectedUnit, true, true);
		state = 11;
	}

	public void initTurn() {
		menuUnit = selectedUnit != null ? selectedUnit : currentArmy.findUnitFrom((Fighter) null, 1, false);
		setPaused(false);
		setLeftArrow(false);
		setSecondaryArrow(false);
		setPrimaryArrow(true);
		menuScroll = 0;
		menuMode = 2;
	}

	public void startHeal(Fighter unit) {
		centerOn(unit.posX, unit.posY, true);
		highlightMode = 1;
		selectedUnit.mark = -1;
		Structure tile = currentArmy.findWoundedAlly(unit);
		if (tile != null) {
			scrollTo(tile.posX, tile.posY, true);
			highlightMode = 1;
			state = 16;
			controlMode = 2;
		}
	}

	public void healUnit(Fighter target, boolean immediately) {
		byte item = selectedUnit.slots[2];
		if (item != -1) {
			target.takeDamage(-healAmounts[item]);
			selectedUnit.spendEnergy(2);
			this.target = target;
			if (selectedUnit != target) {
				selectedUnit.faceTarget(target, 4);
			}
			if (immediately) {
				target.reveal(armyIndex, (byte) 1);
				spawnSpark(target.posX + 8, target.posY + 12, 5);
				spawnBurst(target.posX + 8, target.posY + 12, 3);
				inputEnabled = false;
				target.mark = -1;
				state = 9;
				controlMode = 2;
			}
		}
	}

	public void waitUnit(Fighter unit) {
		unit.energy = 0;
		// Each wait adds one bonus action for later turns, capped at 2.
		if (unit.bonusActions < 2) {
			unit.bonusActions++;
		}
		resetSelection(true);
	}

	public void guardUnit(Fighter unit) {
		unit.stage = 1;
		unit.clearOrders();
		// A guarding unit keeps 2 energy; switchArmy clears guard stage 1 at the start of its
		// army's next turn.
		unit.energy = 2;
		resetSelection(true);
	}

	public void performAiMove() {
		ParamTable move = currentArmy.planTurn();
		Fighter unit = null;
		// A move of type 9 names no unit, so unit stays null and the visibility check is skipped.
		if (move.type != 9) {
			unit = unitAt(move.rowAt(0), move.colAt(0));
		}
		boolean visible = false;
		if (unit != null) {
			visible = unit.visibilityFor(viewerSide) <= 1;
		}
		switch (move.type) {
		case 3:
			// Type 3 is shown when either the acting unit or the unit at its second position is
			// visible.
			if (unitAt(move.rowAt(1), move.colAt(1)).visibilityFor(viewerSide) <= 1) {
				visible = true;
			}
			break;
		case 4:
			// Type 4 is shown when the cell in data[1] and data[2] is visible.
			if (armies[unit.army].visibilityAt((int) move.data[1], (int) move.data[2]) <= 1) {
				visible = true;
			}
			break;
		default:
			break;
		}
		applyEvent(move, visible);
	}

	public void finishMove() {
		selectedUnit.posX = (short) (targetCol << 4);
		selectedUnit.posY = (short) (targetRow << 4);
		// The last path direction sets the facing, which needs pathLength of at least 1; beginMove
		// only runs for reachable cells.
		selectedUnit.refresh((int) pathDirections[pathLength - 1]);
		refreshAllUnits();
		movingUnit = null;
		moveDisplay = 0;
		inputEnabled = true;
		findAttackers(selectedUnit);
		// Entry triggers (kind 1, any unit in the rectangle) are checked before all-units triggers
		// (kind 2), and checkTrigger stops scanning at the first one that fires.
		checkTrigger(1);
		checkTrigger(2);
		resetSelection(true);
	}

	public void finishAction(boolean ps) {
		if (ps) {
			if (followAttacker) {
				centerOn(selectedUnit.posX, selectedUnit.posY, true);
			} else {
				setScroll(toScreenX(selectedUnit.posX + 8), toScreenY(selectedUnit.posY + 8));
			}
		}
		if (selectedUnit.stage != 1) {
			findAttackers(selectedUnit);
		}
		target = null;
		resetSelection(!manualSelection);
	}

	public void updateControlMode() {
		if (currentArmy.computer) {
			controlMode = 1;
			inputEnabled = false;
		} else {
			controlMode = 0;
			inputEnabled = true;
		}
	}

	public void switchArmy(int index, boolean resume) {
		armyIndex = index;
		currentArmy = armies[index];
		if (!resume) {
			for (int i = 0; i < currentArmy.units.size(); i++) {
				Fighter unit = (Fighter) currentArmy.units.elementAt(i);
				// A fresh turn restores energy to base plus bonus actions; resume skips this so a
				// restored turn keeps each unit's spent energy.
				unit.energy = (byte) (unit.baseActions + unit.bonusActions);
				if (unit.stage == 1) {
					unit.stage = 0;
				}
				// Army 0 updates primaryRank and every other army updates secondaryRank.
				if (armyIndex == 0) {
					unit.primaryRank = unit.refresh(unit.primaryRank);
				} else {
					unit.secondaryRank = unit.refresh(unit.secondaryRank);
				}
				unit.weight = 0;
			}
			refreshAllUnits();
		}
		if (!currentArmy.computer) {
			viewerArmy = currentArmy;
			viewerSide = currentArmy.side;
			// The turn banner appears only for a human army with at least one ready unit; an army
			// with none passes its turn at once.
			if (!resume && !busy) {
				if (currentArmy.nextUnit(null) != null) {
					StringBuffer buffer = new StringBuffer();
					buffer.setLength(0);
					buffer.append(".:: ");
					buffer.append(armyIndex == 0 ? (Object) HUMANS_NAME : (Object) ALIENS_NAME);
					buffer.append(" ::.\n\n");
					buffer.append("Turn");
					buffer.append(' ');
					// turn counts from 0, so the first turn is shown as Turn 1.
					buffer.append(turn + 1);
					buffer.append("\n");
					buffer.append("Press a key to start...");
					showMessage(buffer, (byte) 1);
				} else {
					nextArmy();
				}
			}
		} else {
			updateControlMode();
			setInfoUnit((Fighter) null);
		}
		checkTrigger(6);
	}

	public void nextArmy() {
		armyIndex++;
		// Creatures update once per full round, after the last army has played.
		if (armyIndex == armies.length) {
			turn++;
			armyIndex = 0;
			updateCreatures();
		}
		turnOver = false;
		setSelected((Fighter) null);
		switchArmy(armyIndex, false);
	}

	public boolean checkTrigger(int kind) {
		boolean fired = false;
		// Triggers never fire while one is running, so scripts do not nest.
		if (busy) {
			return false;
		}
		// The scan starts at index 1, so triggers[0] is never tested here.
		for (int k = 1; k < triggers.length && !fired; k++) {
			Scenario trigger = triggers[k];
			if (trigger != null && kind == trigger.kind && trigger.active) {
				switch (kind) {
				case 0:
					fired = true;
					break;
				case 1: {
					AiController army = armies[trigger.army];
					for (int j = 0; j < army.units.size() && !fired; j++) {
						if (army.getUnit(j).isInRect(trigger.row, trigger.col, trigger.rows, trigger.cols)) {
							fired = true;
						}
					}
					break;
				}
				case 2: {
					// All-units and all-stage-3 checks begin as true, so an army with no units
					// passes them.
					fired = true;
					AiController army = armies[trigger.army];
					for (int j = 0; j < army.units.size() && fired; j++) {
						fired = army.getUnit(j).isInRect(trigger.row, trigger.col, trigger.rows, trigger.cols);
					}
					break;
				}
				case 3:
					if (armies[trigger.army].eliminated) {
						if (trigger.unitId != -1) {
							// When the trigger names a unit, it fires only if the army is
							// eliminated and the last unit removed is that one.
							fired = lastRemovedUnit != null && lastRemovedUnit.army == trigger.army && lastRemovedUnit.id == trigger.unitId;
							break;
						}
						fired = true;
					}
					break;
				case 4: {
					AiController army = armies[trigger.army];
					fired = true;
					for (int j = 0; j < army.units.size() && fired; j++) {
						fired = army.getUnit(j).stage == 3;
					}
					break;
				}
				case 5:
					// A switched cell is checked first; a chosen building counts only when no
					// switch changed.
					if (changedCellIndex != -1) {
						int value = changedCells[changedCellIndex];
						byte row = getRow(value);
						byte col = getCol(value);
						if (trigger.row == row && trigger.col == col) {
							fired = true;
						}
						break;
					}
					if (targetBuilding != null) {
						byte row = (byte) (targetBuilding.posY >> 4);
						byte col = (byte) (targetBuilding.posX >> 4);
						if (trigger.row == row && trigger.col == col) {
							fired = true;
						}
					}
					break;
				case 6:
					if (timerActive) {
						// The timer fires once turn minus timerStart reaches timerLength, then
						// turns itself off.
						fired = turn - timerStart >= timerLength;
						timerActive = !fired;
					}
					break;
				case 7:
					// fires once no building of type 2 is left
					fired = true;
					for (int j = 0; j < buildings.size() && fired; j++) {
						fired = ((Structure) buildings.elementAt(j)).type != 2;
					}
					break;
				default:
					break;
				}
				if (fired) {
					busy = true;
					activeTrigger = trigger;
					activeTriggerIndex = k;
					activeTrigger.step = 0;
					// The selected unit is saved so it can be reselected once the script ends.
					savedUnit = selectedUnit;
				}
			}
		}
		return fired;
	}

	public void advanceScript() {
		// Script events are applied only while the game is in free cursor or action menu state, so
		// animations in progress finish first.
		if (state == 0 || state == 11) {
			if (activeTrigger.step < activeTrigger.entries.length) {
				applyEvent(activeTrigger.entries[activeTrigger.step], true);
				// An event may end the trigger and clear activeTrigger, so the step only advances
				// while it is still set.
				if (activeTrigger != null) {
					activeTrigger.step++;
				}
			} else {
				busy = false;
				// A kind 0 trigger ends by starting a fresh turn for army 0; the others return to
				// the unit that was selected.
				if (activeTrigger.kind == 0) {
					switchArmy(0, false);
				} else {
					setSelected(savedUnit);
					resetSelection(true);
				}
				activeTrigger = null;
			}
		}
	}
}
