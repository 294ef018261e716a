import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends GameCanvas implements Runnable
{
    public static final byte MODE_DEFAULT = 1;
    public static final byte ACTION_CANCEL = 5;
    public boolean redrawPending;
    public boolean inputLocked;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public boolean active;
    public static final String[] okOptions = { "Ok" };
    public static final String[] saveResultMessages = { "Saved", "Save space full", "Saving error" };
    public static final String offLabel = "Off";
    public static final String saveMessage = "Save...";
    public static final StringBuffer humansLabel = new StringBuffer("Humans");
    public static final StringBuffer aliensLabel = new StringBuffer("Aliens");
    public static final StringBuffer outOfAmmoMessage = new StringBuffer("Out of\nammo");
    public static final StringBuffer loseMessage = new StringBuffer("You have lost!\n\n");
    public static final StringBuffer enemyLabel = new StringBuffer("Enemy");
    public static final StringBuffer gameCompletedMessage = new StringBuffer("Game Completed!\n\nAt the dawn of a new day the colony is safe and peace is granted. Thanks to your help the interplanetary alliance is safe!");
    public final byte cellWidth;
    public final byte cellHeight;
    public final byte colCount;
    public SpriteSheet hudIcons;
    public StringBuffer textBuffer;
    public int fontHeight;
    public byte selectedOption;
    public final byte maxItems;
    public final byte cellLimitY;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static byte difficulty;
    public byte currentSaveType;
    public byte[] missionsCompleted;
    public byte[] saveDifficulties;
    public byte[] saveFlags;
    public long[] saveTimes;
    public int currentSlot;
    public byte nextState;
    public byte resultState;
    public byte nextScreen;
    public short idleTicks;
    public String[] creditLines;
    public int[] creditColors;
    public int creditY;
    public int creditHeight;
    public boolean creditLoop;
    public int pendingCount;
    public Image backgroundImage;
    public Image logoImage;
    public SpriteSheet fontSheet;
    public SpriteSheet effectSprites;
    public SpriteSheet playerSheet;
    public SpriteSheet cursorSprites;
    public SpriteSheet iconSheet;
    public SpriteSheet cursorSheet;
    public SpriteSheet fontSheet2;
    public SpriteSheet dialogPanel;
    public StringBuffer[] humanLines;
    public StringBuffer[] unitDescriptions;
    public StringBuffer[] moveTexts;
    public StringBuffer[] alienLines;
    public StringBuffer[] itemNames;
    public StringBuffer[] enemyTurnTexts;
    public StringBuffer[] labels;
    public StringBuffer[] missionBriefings;
    public StringBuffer[] mapNames;
    public StringBuffer[] itemNamesA;
    public StringBuffer[] briefingTexts;
    public StringBuffer[] equipTexts;
    public StringBuffer[] itemNamesD;
    public StringBuffer[] endingTexts;
    public StringBuffer[] enemySpriteNames;
    public int[] colorTable;
    public byte[] sightTable;
    public byte[] rangeTable;
    public byte[] healTable;
    public static byte[] tileData;
    public static byte[] attackPower;
    public static byte[] maxAmmo;
    public static byte[] ammoPerShot;
    public static byte[] apCostTable;
    public static byte[] missionData;
    public static byte[] blastRadius;
    public static byte[] levelData;
    public static byte[] animData;
    public static byte[] soundData;
    public static byte[] attackCosts;
    public static byte[] soundData2;
    public AiController[] armies;
    public AiController activeSquad;
    public int armyIndex;
    public AiController fallbackMap;
    public int eventIndex;
    public Vector buildings;
    public int[] unitIds;
    public Fighter selectedUnit2;
    public int cursorX;
    public int cursorY;
    public boolean drawPath;
    public Fighter activeUnit2;
    public byte cursorCol3;
    public byte cursorRow;
    public byte pathStep;
    public byte moveCount;
    public byte menuIndex;
    public Fighter selectedUnit;
    public Fighter activeUnit3;
    public byte eventUnitIndex;
    public Structure hoveredTile;
    public short maxTurns2;
    public short turnNumber;
    public boolean busy;
    public byte menuFlag;
    public byte briefingIndex;
    public boolean restoring;
    public final byte TILE_W;
    public final byte TILE_H;
    public final byte cellLimitX;
    public byte state;
    public final byte maxMoves;
    public byte actionPhase;
    public final byte maxRange;
    public byte inputPhase;
    public int boardWidth;
    public int clipHeight;
    public int columnsCount;
    public int frameCount;
    public int mapCols2;
    public int mapRows;
    public byte[] cellFlags;
    public int idleCounter;
    public final byte[][] directions;
    public final byte defaultTile;
    public byte actionState;
    public static final byte MODE_ATTACK2 = 2;
    public int attackPower2;
    public int defenseValue;
    public int attackX;
    public int attackY;
    public byte eventType;
    public final int bufferSize;
    public int dialogHeight;
    public int dialogWidth;
    public StringBuffer bannerText;
    public Fighter eventUnit;
    public int frameIndex2;
    public int actionTimer;
    public int bannerCode;
    public int actionCount;
    public final int maxAp;
    public final byte borderSize;
    public boolean effectsActive;
    public byte messageAlign;
    public boolean aiEnabled;
    public int barWidth;
    public int barScale;
    public int barTotal;
    public static final byte KEY_PAUSE = 17;
    public static byte arrowSpacing;
    public final int stepLimit;
    
    /**
     * Writes the current slot, shows the matching result text and sets resultState to 3. writeSlot
     * returns 0, 1 or 2, and each value indexes saveResultMessages, so a new result code needs a
     * new message at the same index.
     */
    public void showSaveResult() {
        // Game state is written only when nextState is 4. Any other nextState stores just the
        // header: time, save type and a false flag.
        final byte b = this.writeSlot(this.currentSlot, this.nextState == 4);
        this.setMessage(GameScreen.saveResultMessages[b], GameScreen.okOptions);
        this.resultState = 3;
        // Code 2 is the generic failure. The slot store is removed so no half-written record is
        // left to be read back as a save. Code 1 (store full) leaves the slot as it was.
        if (b == 2) {
            this.deleteRecord("G_AC.Slot" + this.currentSlot);
        }
    }
    
    /**
     * The settings record is two booleans followed by one byte. loadSettings must read the fields
     * in this same order. Any failure is swallowed, so the settings stay only in memory.
     */
    public void saveSettings() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(GameScreen.musicOn);
            dataOutputStream.writeBoolean(GameScreen.vibrateOn);
            dataOutputStream.writeByte(GameScreen.difficulty);
            this.writeRecord("G_AC.Cfg", byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * This reads the record written by saveSettings in the same field order. Only a missing store
     * falls back to the defaults (music on, vibrate on, difficulty 1). Any other failure leaves
     * the static fields as they were.
     */
    public void loadSettings() {
        try {
            final RecordStore open = RecordStore.openRecordStore("G_AC.Cfg", false);
            // The store holds at most one record, because writeRecord recreates it before adding
            // one. The first id returned by the enumeration is therefore the settings record.
            final int nextRecordId = open.enumerateRecords(null, null, false).nextRecordId();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(nextRecordId));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            GameScreen.musicOn = dataInputStream.readBoolean();
            GameScreen.vibrateOn = dataInputStream.readBoolean();
            GameScreen.difficulty = dataInputStream.readByte();
            dataInputStream.close();
            byteArrayInputStream.close();
            open.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex2) {
            GameScreen.musicOn = true;
            GameScreen.vibrateOn = true;
            GameScreen.difficulty = 1;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Slot layout: time (long), save type (byte), a has-state flag (boolean), then, only when the
     * flag is true, menuFlag, briefingIndex and the saveState payload. readSlot depends on this
     * exact order. The return value is 0 on success, 1 when storage is full and 2 on any other
     * error.
     */
    public byte writeSlot(final int currentSlot, final boolean b) {
        byte b2 = 0;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write time comes first in the record. readSlot reads it back into saveTimes,
            // where -1 marks an empty slot.
            dataOutputStream.writeLong(System.currentTimeMillis());
            dataOutputStream.writeByte(this.currentSaveType);
            dataOutputStream.writeBoolean(b);
            if (b) {
                dataOutputStream.writeByte(this.menuFlag);
                dataOutputStream.writeByte(this.briefingIndex);
                this.saveState(dataOutputStream);
            }
            this.writeRecord("G_AC.Slot" + currentSlot, byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        }
        catch (RecordStoreFullException ex) {
            b2 = 1;
        }
        catch (Exception ex2) {
            b2 = 2;
        }
        return b2;
    }
    
    /**
     * When the second argument is true, only the slot header is read to fill the list arrays
     * (time, mission count, difficulty, flags). When it is false, the save type is also applied
     * and the game state is restored. The return value is the stored has-state flag.
     */
    public boolean readSlot(final int n, final boolean b) {
        boolean b2 = false;
        try {
            final RecordStore open = RecordStore.openRecordStore("G_AC.Slot" + n, false);
            final int nextRecordId = open.enumerateRecords(null, null, false).nextRecordId();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(nextRecordId));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The field order must match writeSlot: long, byte, boolean, then the two bytes when
            // the flag is set.
            this.saveTimes[n] = dataInputStream.readLong();
            this.missionsCompleted[n] = dataInputStream.readByte();
            b2 = dataInputStream.readBoolean();
            if (b2) {
                // The byte stored as menuFlag is read into saveDifficulties, and briefingIndex
                // into saveFlags.
                this.saveDifficulties[n] = dataInputStream.readByte();
                this.saveFlags[n] = dataInputStream.readByte();
            }
            else {
                // -1 marks a slot that holds a header but no game state.
                this.saveDifficulties[n] = -1;
            }
            if (!b) {
                this.currentSaveType = this.missionsCompleted[n];
                if (b2) {
                    this.loadState(dataInputStream);
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            open.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex2) {
            // A missing store marks the slot empty with time -1. Other failures leave the arrays
            // unchanged and the method returns false.
            this.saveTimes[n] = -1L;
        }
        catch (Exception ex) {}
        return b2;
    }
    
    /**
     * The store is opened with create set to false before deleting. If the name does not exist,
     * the open throws, that error is swallowed, and the delete is never attempted.
     */
    public void deleteRecord(final String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Replaces the store's contents with one record holding the given array. The size check counts
     * the current size as reusable, since the old data is dropped first. Example: with 200 bytes
     * free and 100 used, a 300-byte array still fits.
     */
    public void writeRecord(final String s, final byte[] array) throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore(s, true);
        if (array.length > recordStore.getSizeAvailable() + recordStore.getSize()) {
            // A store created just now by this open call is removed again, so a failed write does
            // not leave an empty store behind.
            if (recordStore.getNumRecords() == 0) {
                this.deleteRecord(s);
            }
            // A RecordStoreFullException is thrown before anything is changed, so the old record
            // is kept when space runs out.
            throw new RecordStoreFullException();
        }
        // Recreate the store so that it only ever holds the newest record
        if (recordStore.getNumRecords() > 0) {
            this.deleteRecord(s);
            // Deleting closes the old handle, so the store is reopened to get a fresh, empty
            // handle.
            recordStore = RecordStore.openRecordStore(s, true);
        }
        final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
        // After the recreate this enumeration is always empty, so the addRecord branch is the one
        // that runs.
        if (enumerateRecords.hasNextElement()) {
            recordStore.setRecord(enumerateRecords.nextRecordId(), array, 0, array.length);
        }
        else {
            recordStore.addRecord(array, 0, array.length);
        }
        recordStore.closeRecordStore();
    }
    
    /**
     * Switches to state 8 and remembers which screen follows it. idleTicks restarts from 0.
     */
    public void setPlayerSide(final byte nextScreen) {
        this.setState((byte)8, true);
        this.nextScreen = nextScreen;
        this.idleTicks = 0;
    }
    
    /**
     * Reads a text resource: a one-byte line count, that many strings, then the color table. With
     * a count of 0 the block has zero height. Scrolling starts at screenHeight, so the first line
     * enters from the bottom edge.
     */
    public void loadSaveList(final int n) {
        try {
            final DataInputStream openResource = this.openResource(n, this);
            this.creditLines = new String[openResource.read()];
            for (int i = 0; i < this.creditLines.length; i++) {
                this.creditLines[i] = this.readString(openResource).toString();
            }
            this.creditColors = this.readInts(openResource);
            openResource.close();
            this.creditHeight = this.creditLines.length * this.fontHeight;
            this.creditY = GameScreen.screenHeight;
            // Resource 4 plays once and then moves on through state 8 to screen 9. Every other
            // resource loops in state 9.
            if (n == 4) {
                this.creditLoop = false;
                this.setLeftArrow(true);
                this.setPlayerSide((byte)9);
            }
            else {
                this.creditLoop = true;
                this.setState((byte)9, true);
            }
        }
        catch (IOException ex) {}
    }
    
    public void setMission(final byte menuFlag, final byte briefingIndex) {
        this.menuFlag = menuFlag;
        this.briefingIndex = briefingIndex;
    }
    
    public void startLevel(final boolean restoring) {
        // Level ids are briefingIndex plus 17 when menuFlag is 0, and plus 25 otherwise. Example:
        // menuFlag 1 with briefingIndex 2 gives level 27.
        final int n = this.briefingIndex + ((this.menuFlag == 0) ? 17 : 25);
        // When restoring, the armies already hold loaded state, so re-initialising them would
        // overwrite it. The same applies to the first region release and the minimap build further
        // down.
        if (!restoring) {
            this.armies[0].init(this, 0, false);
            this.armies[1].init(this, 1, this.menuFlag == 0);
        }
        this.loadLevel(n);
        this.resetView();
        this.resetState();
        this.eventType = 0;
        if (!restoring) {
            this.releaseFirstRegion();
        }
        if (!restoring) {
            this.buildMinimap();
        }
        this.initMenu();
        this.initPanels();
        this.clearTip();
        this.effectsActive = false;
        this.redrawPending = true;
        // Set before resetTurn, which reads it to skip the fresh-turn setup on a restored game.
        this.restoring = restoring;
        if (this.menuFlag != 0) {
            this.resetTurn();
        }
        else {
            this.setLeftArrow(true);
        }
    }
    
    public void resetTurn() {
        this.setLeftArrow(true);
        this.setSecondaryArrow(true);
        this.startShake(1, 3);
        this.inputPhase = 0;
        this.actionPhase = 0;
        this.inputLocked = false;
        // The view, army and trigger reset happens only on a new level. A restored game keeps its
        // saved state and position.
        if (!this.restoring) {
            this.state = 0;
            // Centers the view on the middle cell. Example: a 20x14 map centers on 10,7.
            this.centerOn(this.mapCols2 >> 1, this.mapRows >> 1, false);
            this.fallbackMap = this.armies[0];
            this.eventIndex = 0;
            this.checkTrigger(0);
            this.maxTurns2 = 0;
            this.switchArmy(0, false);
            this.setSelected(null);
        }
        this.playMusic((byte)2);
    }
    
    public void loadResources() {
        // The bar is 43 steps of one pixel plus a 2-pixel border, so barTotal is 45. barWidth
        // grows as nextChunk is called.
        this.barTotal = 43 * (this.barScale = 1) + 2;
        this.barWidth = 0;
        try {
            // Chunks are read one after another from a single stream. Their order here must match
            // the layout of res1.dat exactly. Moving, adding or removing one read shifts every
            // read after it.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res1.dat"));
            this.backgroundImage = this.readImage(dataInputStream);
            this.nextChunk();
            this.logoImage = this.readImage(dataInputStream);
            this.nextChunk();
            this.fontSheet = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.effectSprites = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.playerSheet = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.cursorSprites = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.iconSheet = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.cursorSheet = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.fontSheet2 = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.dialogPanel = new SpriteSheet(dataInputStream);
            this.nextChunk();
            this.humanLines = this.readStrings(dataInputStream);
            this.nextChunk();
            this.unitDescriptions = this.readStrings(dataInputStream);
            this.nextChunk();
            this.moveTexts = this.readStrings(dataInputStream);
            this.nextChunk();
            this.alienLines = this.readStrings(dataInputStream);
            this.nextChunk();
            this.itemNames = this.readStrings(dataInputStream);
            this.nextChunk();
            this.enemyTurnTexts = this.readStrings(dataInputStream);
            this.nextChunk();
            this.labels = this.readStrings(dataInputStream);
            this.nextChunk();
            this.missionBriefings = this.readStrings(dataInputStream);
            this.nextChunk();
            this.mapNames = this.readStrings(dataInputStream);
            this.nextChunk();
            this.itemNamesA = this.readStrings(dataInputStream);
            this.nextChunk();
            this.briefingTexts = this.readStrings(dataInputStream);
            this.nextChunk();
            this.equipTexts = this.readStrings(dataInputStream);
            this.nextChunk();
            this.itemNamesD = this.readStrings(dataInputStream);
            this.nextChunk();
            this.endingTexts = this.readStrings(dataInputStream);
            this.nextChunk();
            this.enemySpriteNames = this.readStrings(dataInputStream);
            this.nextChunk();
            this.colorTable = this.readInts(dataInputStream);
            this.nextChunk();
            GameScreen.tileData = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.attackPower = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.maxAmmo = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.ammoPerShot = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.apCostTable = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.missionData = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.blastRadius = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.levelData = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.animData = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.soundData = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.attackCosts = this.readBytes(dataInputStream);
            this.nextChunk();
            GameScreen.soundData2 = this.readBytes(dataInputStream);
            this.nextChunk();
            this.sightTable = this.readBytes(dataInputStream);
            this.nextChunk();
            this.rangeTable = this.readBytes(dataInputStream);
            this.nextChunk();
            this.healTable = this.readBytes(dataInputStream);
            this.nextChunk();
            this.readFrames(dataInputStream);
            this.nextChunk();
            this.clearMessage();
            this.nextChunk();
            dataInputStream.close();
            final DataInputStream openResource = null;
        }
        catch (IOException ex) {}
    }
    
    public void drawProgressBar(final Graphics graphics, final int n) {
        // The bar is centered horizontally. The second argument is its vertical middle: the box is
        // 6 pixels tall starting 3 pixels above it, and the fill is 4 pixels tall, inset by 1.
        final int n2 = GameScreen.centerX - (this.barTotal >> 1);
        final int n3 = n - 3;
        this.drawBox(graphics, 12294519, n2, n3, this.barTotal, 6);
        graphics.setColor(4474111);
        graphics.fillRect(n2 + 1, n3 + 1, this.barWidth, 4);
    }
    
    /**
     * Draws a tile's overlay marks at the given offset. The translate is undone at the end, so
     * every path must fall through to the last line rather than return early.
     */
    public void drawTileMarkers(final Graphics graphics, final Structure structure, final int n, final int n2) {
        graphics.translate(n, n2);
        switch (structure.getAction(this.eventIndex)) {
            case 0:
            case 1: {
                if (structure.mark != -1) {
                    // Each mark uses four consecutive frames, one per corner. Example: mark 2
                    // draws frames 8 to 11. arrowSpacing pushes the corners outward.
                    final int n3 = 0 + (structure.mark << 2);
                    this.hudIcons.drawFrame(graphics, n3, -GameScreen.arrowSpacing, 2 - GameScreen.arrowSpacing);
                    this.hudIcons.drawFrame(graphics, n3 + 1, 11 + GameScreen.arrowSpacing, 2 - GameScreen.arrowSpacing);
                    this.hudIcons.drawFrame(graphics, n3 + 2, -GameScreen.arrowSpacing, 13 + GameScreen.arrowSpacing);
                    this.hudIcons.drawFrame(graphics, n3 + 3, 11 + GameScreen.arrowSpacing, 13 + GameScreen.arrowSpacing);
                }
                switch (structure.type) {
                    case 1: {
                        final Fighter fighter = (Fighter)structure;
                        fighter.draw(graphics, 0, 0);
                        switch (fighter.actionMode) {
                            case 1: {
                                if (fighter.canAttack()) {
                                    this.hudIcons.drawFrame(graphics, 33, 10, 1);
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.hudIcons.drawFrame(graphics, 32, 7 - (GameScreen.arrowSpacing >> 1), -1 + GameScreen.arrowSpacing);
                                this.hudIcons.drawFrame(graphics, 32, 9 + (GameScreen.arrowSpacing >> 1), 3 - GameScreen.arrowSpacing);
                                break;
                            }
                        }
                        if (fighter.flashTimer > 0) {
                            // The hit number is drawn on the side of the tile that points toward
                            // the inside of the board, so it does not go past the top or left
                            // edge.
                            final int n4 = (n > 5) ? -5 : 14;
                            final int n5 = (n2 > 5) ? -5 : 14;
                            this.textBuffer.setLength(0);
                            this.textBuffer.append(fighter.lastHitBy);
                            this.hudIcons.drawFrame(graphics, 20, n4, n5);
                            this.drawTextAligned(graphics, this.textBuffer, n4 + 5, n5 + 1, (byte)1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        final byte state = structure.state;
                        this.hudIcons.drawFrame(graphics, 26, 1, 1);
                        // The second icon moves up as the state value grows. Example: state 3
                        // draws it at y = 2.
                        this.hudIcons.drawFrame(graphics, 27, 1, 5 - state);
                        break;
                    }
                    case 4: {
                        this.hudIcons.drawFrame(graphics, 35, 0, 3);
                        break;
                    }
                    case 2: {
                        this.hudIcons.drawFrame(graphics, 34, 1, 0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.hudIcons.drawFrame(graphics, 22, 4, 3 - (GameScreen.arrowSpacing >> 1));
                this.hudIcons.drawFrame(graphics, 23, 6, 10 + (GameScreen.arrowSpacing >> 1));
                break;
            }
        }
        graphics.translate(-n, -n2);
    }
    
    /**
     * Sets the shown unit and recomputes how many 16-pixel cells are visible. A partly visible
     * cell counts as a whole one. Example: width 176 gives 11 columns, and height 98 gives 7 rows
     * (6 full rows plus 2 pixels).
     */
    public void setInfoUnit(final Fighter activeUnit3) {
        this.activeUnit3 = activeUnit3;
        this.boardWidth = GameScreen.screenWidth;
        // The info panel covers the screen below y = 98 while a unit is shown
        this.clipHeight = ((activeUnit3 == null) ? GameScreen.screenHeight : 98);
        this.columnsCount = this.boardWidth >> 4;
        this.frameCount = this.clipHeight >> 4;
        this.columnsCount += (((this.boardWidth & 0xF) == 0x0) ? 0 : 1);
        this.frameCount += (((this.clipHeight & 0xF) == 0x0) ? 0 : 1);
        this.clampScroll();
        // The attack target is moved into screen coordinates again, because clampScroll may have
        // shifted the view.
        this.attackPower2 = this.toScreenX(this.attackX);
        this.defenseValue = this.toScreenY(this.attackY);
    }
    
    /**
     * Draws the 32-pixel panel starting at y = 98, the area that setInfoUnit takes away from the
     * board. Both translates are undone at the end. The clip is left set to the panel.
     */
    public void drawUnitInfo(final Graphics graphics) {
        if (this.activeUnit3 == null) {
            return;
        }
        graphics.translate(0, 98);
        graphics.setClip(0, 0, GameScreen.screenWidth, 32);
        graphics.setColor(14535850);
        graphics.fillRect(0, 0, GameScreen.screenWidth, 32);
        graphics.setColor(0);
        graphics.drawRect(0, 0, GameScreen.screenWidth - 1, 31);
        graphics.drawRect(3, 3, 15, 15);
        this.dialogPanel.drawFrame(graphics, activeUnit3.rank, 4, 4);
        this.drawText(graphics, (activeUnit3.lane == 0) ? GameScreen.humansLabel : GameScreen.aliensLabel, 22, 2);
        this.drawText(graphics, activeUnit3.label, 22, 9);
        this.textBuffer.setLength(0);
        this.textBuffer.append("HP: ");
        this.textBuffer.append(activeUnit3.health);
        this.textBuffer.append('/');
        this.textBuffer.append(activeUnit3.maxHealth);
        this.drawText(graphics, this.textBuffer, 22, 16);
        this.textBuffer.setLength(0);
        this.textBuffer.append("AP: ");
        this.textBuffer.append(activeUnit3.energy);
        this.textBuffer.append('/');
        this.textBuffer.append(activeUnit3.rage);
        this.drawText(graphics, this.textBuffer, 22, 23);
        graphics.translate(2, 0);
        // A red box means the weapon in the first slot has no ammo left.
        this.drawBox(graphics, (activeUnit3.level2 == 0) ? 16711680 : 15645474, 66, 3, 57, 24);
        if (activeUnit3.level2 > 0) {
            final byte b = activeUnit3.slots[0];
            this.textBuffer.setLength(0);
            this.textBuffer.append(activeUnit3.level2);
            this.textBuffer.append('/');
            this.textBuffer.append(GameScreen.maxAmmo[b]);
            this.textBuffer.append(',');
            this.textBuffer.append(' ');
            this.textBuffer.append("AP: ");
            this.textBuffer.append(GameScreen.apCostTable[b]);
            this.drawText(graphics, this.textBuffer, 69, 19);
            this.cursorSheet.drawFrameAlt(graphics, b, 94, 12);
        }
        else {
            final int wrapHeight = this.wrapHeight(GameScreen.outOfAmmoMessage, 57);
            // The two-line text is centered vertically in the box. Its middle is at y = 14, and
            // half the wrapped height is subtracted.
            this.drawMultiline(graphics, GameScreen.outOfAmmoMessage, 94, 14 - (wrapHeight >> 1), (byte)1);
        }
        graphics.translate(-2, 0);
        graphics.translate(0, -98);
    }
    
    public void updateGame() {
        // State 12 holds the turn flow while a message is shown. Otherwise an army with no ready
        // units hands the turn to the next army.
        if (this.state != 12) {
            switch (this.actionPhase) {
                case 0: {
                    if (!this.activeSquad.anyUnitReady()) {
                        this.nextArmy();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.activeSquad.anyUnitReady()) {
                        this.checkCombatResult();
                        break;
                    }
                    this.nextArmy();
                    break;
                }
            }
        }
        switch (this.state) {
            case 1: {
                if (this.actionState != 3) {
                    this.resetSelection(false);
                    break;
                }
                break;
            }
            case 2: {
                if (this.actionState != 3) {
                    this.updateControlMode();
                    if (!this.activeSquad.human) {
                        this.planUnitActions();
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // Walk the selected unit along its path, four sub-steps per cell
                if (this.pathStep < this.idleCounter) {
                    this.selectedUnit.posX += 4 * this.directions[this.cellFlags[this.pathStep]][1];
                    this.selectedUnit.posY += 4 * this.directions[this.cellFlags[this.pathStep]][0];
                    ++this.moveCount;
                    if (this.moveCount == 4) {
                        ++this.pathStep;
                        // The facing is updated only when another step follows, so the unit keeps
                        // its last facing when it arrives.
                        if (this.pathStep < this.idleCounter) {
                            this.selectedUnit.setState2(this.cellFlags[this.pathStep]);
                        }
                        this.moveCount = 0;
                        break;
                    }
                    break;
                }
                else {
                    this.finishMove();
                    break;
                }
            }
            case 7: {
                final byte phase = this.getPhase(this.unitIds[this.eventUnitIndex]);
                if (phase == 1 || phase == 0) {
                    this.refreshAllUnits();
                    this.checkTrigger(5);
                    this.resetSelection(true);
                    break;
                }
                break;
            }
            case 8: {
                if (this.hoveredTile.level == 1) {
                    if (this.checkTrigger(5)) {
                        this.resetSelection(false);
                    }
                    else {
                        final int randomAction = this.pickRandomAction(this.selectedUnit, this.hoveredTile);
                        if (!this.activeSquad.human) {
                            this.showMessage(this.missionBriefings[randomAction], (byte)1);
                            break;
                        }
                        this.resetSelection(false);
                        break;
                    }
                }
                break;
            }
            case 9: {
                if (!this.hasActiveEffects()) {
                    this.setInfo(this.activeUnit2, this.enemyTurnTexts[randomBelow(this.enemyTurnTexts.length)], 10);
                    this.state = 10;
                    break;
                }
                break;
            }
            case 10: {
                if (!this.hasMoreSteps()) {
                    this.resetSelection(true);
                    break;
                }
                break;
            }
            case 12: {
                if (!this.aiEnabled) {
                    switch (this.messageAlign) {
                        case 0: {
                            this.resetSelection(false);
                            break;
                        }
                        case 1: {
                            this.resetSelection(true);
                            break;
                        }
                        case 2: {
                            // On defeat, the screen after state 8 depends on menuFlag: screen 5
                            // when it is 0, screen 1 otherwise. The return skips the per-tick
                            // updates for this frame.
                            if (this.menuFlag == 0) {
                                this.setPlayerSide((byte)5);
                            }
                            else {
                                this.setPlayerSide((byte)1);
                            }
                            this.inputPhase = 5;
                            return;
                        }
                        case 3: {
                            this.showMessage(GameScreen.gameCompletedMessage, (byte)2);
                            break;
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.actionState != 3) {
                    this.setInfo(this.eventUnit, this.bannerText, this.bannerCode);
                    this.state = 14;
                    break;
                }
                break;
            }
            case 14: {
                if (!this.hasMoreSteps()) {
                    this.resetSelection(false);
                    break;
                }
                break;
            }
            case 15: {
                if (this.actionState != 3) {
                    this.updateControlMode();
                    this.state = 4;
                    break;
                }
                break;
            }
            case 16: {
                if (this.actionState != 3) {
                    this.updateControlMode();
                    this.state = 5;
                    break;
                }
                break;
            }
            case 20: {
                if (!this.hasActiveEffects()) {
                    this.setInfo(this.activeUnit2, this.moveTexts[randomBelow(this.moveTexts.length)], 10);
                    this.state = 22;
                    break;
                }
                break;
            }
            case 17: {
                if (this.actionState != 3) {
                    this.setInfo(this.selectedUnit, this.unitDescriptions[randomBelow(this.unitDescriptions.length)], 10);
                    this.state = 18;
                    break;
                }
                break;
            }
            case 18: {
                if (!this.hasMoreSteps()) {
                    final byte b = this.selectedUnit.slots[0];
                    // Cooldown is set from the weapon in the first slot before firing. The shot
                    // direction is one of 8 directions toward the cursor.
                    this.selectedUnit.startCooldown(GameScreen.levelData[b]);
                    this.fireWeapon(b, this.selectedUnit.directionTo(this.cursorX, this.cursorY, 8));
                    if (this.drawPath) {
                        this.centerOn(this.cursorX, this.cursorY, false);
                    }
                    this.state = 19;
                    break;
                }
                break;
            }
            case 19: {
                if (!this.hasActiveEffects()) {
                    this.continueAction(true);
                    break;
                }
                break;
            }
            case 22: {
                if (!this.hasMoreSteps()) {
                    this.finishAction(true);
                    break;
                }
                break;
            }
            case 21: {
                if (!this.hasActiveEffects()) {
                    this.finishAction(true);
                    break;
                }
                break;
            }
            case 23: {
                if (this.actionState != 3) {
                    this.setInfo(this.selectedUnit, this.itemNames[randomBelow(this.itemNames.length)], 10);
                    this.state = 24;
                    break;
                }
                break;
            }
            case 24: {
                if (!this.hasMoreSteps()) {
                    final byte b = this.selectedUnit.slots[0];
                    this.selectedUnit.startCooldown(GameScreen.levelData[b]);
                    this.fireWeapon(b, this.selectedUnit.directionTo(this.cursorX, this.cursorY, 8));
                    if (this.drawPath) {
                        this.centerOn(this.cursorX, this.cursorY, false);
                    }
                    this.state = 25;
                    break;
                }
                break;
            }
            // The detonation waits until the projectile effects are finished, and damage checks
            // wait again for the blast to end.
            case 25: {
                if (!this.hasActiveEffects()) {
                    this.detonateAt(7, this.cursorCol3, this.cursorRow);
                    this.state = 26;
                    break;
                }
                break;
            }
            case 26: {
                if (!this.hasActiveEffects()) {
                    if (this.selectedUnit != null) {
                        this.findAttackers(this.selectedUnit);
                    }
                    this.resetSelection(true);
                    break;
                }
                break;
            }
        }
        this.stepScroll();
        for (int i = 0; i < this.armies.length; ++i) {
            final AiController aiController = this.armies[i];
            // done is cleared for every army on each tick, before its units tick.
            aiController.done = false;
            for (int j = 0; j < aiController.units.size(); ++j) {
                ((Fighter)aiController.units.elementAt(j)).tick();
            }
        }
        for (int k = 0; k < this.unitIds.length; ++k) {
            this.unitIds[k] = this.tickCell(this.unitIds[k]);
        }
        for (int l = 0; l < this.buildings.size(); ++l) {
            final Structure structure = (Structure)this.buildings.elementAt(l);
            if (structure.type == 3) {
                this.tickCreature(structure);
            }
        }
        if (this.hasMoreSteps()) {
            this.layoutMenu();
        }
        if (this.effectsActive) {
            this.updateEffects();
        }
    }
}
