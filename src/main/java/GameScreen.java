/*
 * Runs a turn-based squad battle game on a full-screen MIDP canvas, together with its splash
 * images, menus, save slots and credit rolls. The constructor fixes the layout and id constants,
 * loads shared text, font and sounds, and starts a thread whose loop calls paintScreen,
 * flushGraphics and dispatchKeys about fifteen times a second. Key events only set flags in
 * keyStates, which handleKey then acts on according to screenState, and setState and
 * releaseResources load and free each screen's data, with wipeToScreen passing through a wipe
 * animation first. In battle the map is a grid of packed ints in cells, units live in two
 * AiController armies, other objects in buildings and doors in doorStates, while battleState,
 * controlMode and cameraMode form the state machine that updateGame steps each frame and mission
 * triggers feed through applyEvent. Settings and three save slots are kept in RecordStores, and
 * saveState and loadState write and read the level in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends GameCanvas implements Runnable {
    public static final byte SCREEN_SPLASH = 0;
    public static final byte SCREEN_MAIN_MENU = 1;
    public static final byte SCREEN_MULTIPLAYER = 2;
    public static final byte SCREEN_OPTIONS = 3;
    public static final byte SCREEN_BATTLE = 4;
    public static final byte SCREEN_MISSION_SELECT = 5;
    public static final byte SCREEN_SAVE_SLOTS = 6;
    public static final byte SCREEN_KEYS = 7;
    public static final byte SCREEN_WIPE = 8;
    public static final byte SCREEN_SCROLLER = 9;
    /**
     * Holds one of SCREEN_SPLASH to SCREEN_SCROLLER; the constructor leaves it at -1, outside that
     * range, so no state handler matches before one is chosen.
     */
    public byte screenState;
    /**
     * Gate for the frame loop: run paints and dispatches keys only while it is true.
     * releaseResources clears it first, setState sets it again for every screen except battle, and
     * startLevel sets it once a level is built. It is volatile so the loop thread sees each change
     * without locking.
     */
    public volatile boolean screenReady;
    /**
     * While true, the phase-0 battle paint still draws the map but skips the camera, script and
     * game updates; setPaused and resetTurn are its writers.
     */
    public boolean gamePaused;
    public final int layoutTop;
    public final int layoutSide;
    public final int layoutMenuTop;
    public Thread gameThread;
    /**
     * Canvas size in pixels, shared by the static text and drawing helpers; sizeChanged keeps
     * centerX and centerY at half of it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static final int COLOR_PANEL = 15645474;
    public static final int COLOR_TEXT = 12294519;
    public static final int COLOR_HIGHLIGHT = 14535850;
    public static final int COLOR_BACKGROUND = 15654365;
    /**
     * Logical key ids. Each one indexes keyStates, and the switches in handleKey test the same
     * values as plain literals 0 to 8, so renumbering an id means changing both places.
     */
    public final int INPUT_UP;
    public final int INPUT_DOWN;
    public final int INPUT_LEFT;
    public final int INPUT_RIGHT;
    public final int INPUT_SELECT;
    public final int INPUT_BACK;
    public final int INPUT_END_TURN;
    public final int INPUT_NEXT_UNIT;
    public final int INPUT_TEAM_MENU;
    public final int inputRepeatDelay;
    /**
     * Nine counters, one for each of INPUT_UP to INPUT_TEAM_MENU; adding an input constant needs a
     * matching slot here or indexing by it runs past the end.
     */
    public int[] keyStates;
    public boolean leftArrowVisible;
    public boolean primaryArrowVisible;
    public boolean secondaryArrowVisible;
    public Graphics screenGraphics;
    public static final String RES_FILE_0 = "/res0.dat";
    public static final String RES_FILE_1 = "/res1.dat";
    public static final String RES_FILE_2 = "/res2.dat";
    public static final String RECORD_SLOT = "G_AC.Slot";
    public static final String RECORD_CONFIG = "G_AC.Cfg";
    /**
     * Seven entries, matching MENU_ITEM_SINGLE_PLAYER to MENU_ITEM_EXIT by position; the embedded
     * newline splits a label over two lines, so reordering entries changes which index each label
     * answers to.
     */
    public static final String[] MAIN_MENU_ITEMS = {"Single\nPlayer", "Multi\nPlayer", "Load\nGame", "Options", "Keys", "Credits",
            "Exit"};
    /**
     * Four names, indexed by DIFFICULTY_EASY to DIFFICULTY_EVIL in the same order.
     */
    public static final String[] DIFFICULTY_NAMES = {"Easy", "Normal", "Hard", "Evil"};
    /**
     * Eight entries, matching pauseItemCount and PAUSE_ITEM_RESUME to PAUSE_ITEM_EXIT by position.
     */
    public static final String[] PAUSE_MENU_ITEMS = {"Resume", "End Turn", "Team Menu", "Show Map", "Briefing", "Load Game",
            "Save Game", "Exit"};
    public static final String[] MISSION_MENU_ITEMS = {"Start Mission", "Resume", "Save Game", "Load Game", "To Main Menu"};
    public static final String[] ITEM_TABS = {"Weapon", "Items"};
    public final int menuStep;
    public static final String[] YES_NO_OPTIONS = {"No", "Yes"};
    public static final String[] okOptions = {"Ok"};
    public static final String[] saveResultMessages = {"Saved", "Save space full", "Saving error"};
    public static final String TEXT_SINGLE_PLAYER = "Single Player";
    public static final String TEXT_MULTIPLAYER = "Multiplayer";
    public static final String TEXT_OPTIONS = "Options";
    public static final String TEXT_ON = "On";
    public static final String TEXT_OFF = "Off";
    public static final String TEXT_SOUNDS = "Sounds: ";
    public static final String TEXT_VIBRA = "Vibra: ";
    public static final String TEXT_LEVEL = "Level: ";
    public static final String TEXT_BACK = "Back";
    public static final String TEXT_SLOT = "Slot";
    public static final String TEXT_WON_MATCH = " won the match!\n\n";
    public static final String TEXT_MISSIONS_COMPLETED = "Missions completed: ";
    public static final String TEXT_PRESS_KEY = "Press a key to start...";
    public static final String TEXT_HEADQUARTER = "Headquarter";
    public static final String TEXT_LOADING = "Loading...";
    public static final String TEXT_LOAD = "Load...";
    public static final String SAVE_LABEL = "Save...";
    public static final String TEXT_OVERWRITE = "Overwrite?";
    public static final String TEXT_REALLY_LOAD = "Really load?";
    public static final String TEXT_REALLY_EXIT = "Really exit?";
    public static final String TEXT_LOADED = "Loaded";
    public static final String TEXT_KEYS = "Keys";
    public static final String TEXT_TURNS = "Turns";
    public static final String TEXT_TURN = "Turn";
    public static final String TEXT_PAUSE = "Pause";
    public static final String TEXT_AP_SHOOT = "AP/Shoot: ";
    public static final String TEXT_CUR_AMMO = "Cur Ammo: ";
    public static final String TEXT_AMMO_SHOOT = "Am/Shoot: ";
    public static final String TEXT_MAX_AMMO = "Max Ammo: ";
    public static final String TEXT_HP = "HP: ";
    public static final String TEXT_AP = "AP: ";
    /**
     * The StringBuffer labels below are shared objects passed by reference to the draw helpers and
     * to showMessage. Nothing in this class appends to them, and appending to one would change
     * every later use of it.
     */
    public static final StringBuffer emptyLabel = new StringBuffer("Empty");
    public static final StringBuffer humansLabel = new StringBuffer("Humans");
    public static final StringBuffer aliensLabel = new StringBuffer("Aliens");
    public static final StringBuffer mapTitle = new StringBuffer(".:: Map ::.");
    public static final StringBuffer briefingTitle = new StringBuffer(".:: Briefing ::.");
    public static final StringBuffer outOfAmmoMessage = new StringBuffer("Out of\nammo");
    public static final StringBuffer MISSION_WON_TEXT = new StringBuffer("Mission Completed!\n\n");
    public static final StringBuffer loseMessage = new StringBuffer("You have lost!\n\n");
    public static final StringBuffer enemyName = new StringBuffer("Enemy");
    public static final StringBuffer PLAYER_NAME = new StringBuffer("Player ");
    public static final StringBuffer gameCompletedMessage = new StringBuffer("Game Completed!\n\nAt the dawn of a new day the colony is safe and peace is granted. Thanks to your help the interplanetary alliance is safe!");
    public final byte GFX_0;
    public final byte GFX_12;
    public final byte GFX_13;
    public final byte GFX_14;
    public final byte GFX_15;
    public final byte GFX_16;
    public final byte GFX_20;
    public final byte GFX_21;
    public final byte GFX_22;
    public final byte GFX_23;
    public final byte GFX_24;
    public final byte GFX_26;
    public final byte GFX_27;
    public final byte GFX_28;
    public final byte GFX_29;
    public final byte GFX_30;
    public final byte GFX_31;
    public final byte GFX_32;
    public final byte GFX_33;
    public final byte GFX_34;
    public final byte GFX_35;
    /**
     * HUD sprite sheet loaded from /res0.dat. Frame numbers are fixed across the code: 12 and 13
     * are drawn above and below menu text, 16 to 19 are the speech bubble pointer poses, 20 and 21
     * are the move-cost markers, and each mark value uses four corner frames starting at mark * 4.
     */
    public SpriteSheet hudIcons;
    /**
     * Loaded once from /res0.dat by initGame and kept for the whole run: titles and briefings are
     * indexed by campaign mission number, multiplayer names by multiplayer map number.
     */
    public StringBuffer[] missionTitles;
    public StringBuffer[] briefingLines;
    public StringBuffer[] multiplayerNames;
    /**
     * Scratch buffer shared by the draw code. Each user clears it with setLength(0) before
     * appending, so its contents only last until the next helper uses it.
     */
    public StringBuffer textBuffer;
    public Font font;
    /**
     * Height of the small system font, used for credits, list dialogs and the main menu labels;
     * the bitmap font's line height is glyphHeight instead.
     */
    public int fontHeight;
    public final byte MENU_ITEM_SINGLE_PLAYER;
    public final byte MENU_ITEM_MULTIPLAYER;
    public final byte MENU_ITEM_LOAD_GAME;
    public final byte MENU_ITEM_OPTIONS;
    public final byte MENU_ITEM_KEYS;
    public final byte MENU_ITEM_CREDITS;
    public final byte MENU_ITEM_EXIT;
    public Image menuBackground;
    public byte menuIndex;
    public final int ANIM_0;
    public final int ANIM_1;
    public final int ANIM_2;
    public final int ANIM_3;
    public final int animDelay;
    public Image[] frameImages;
    /**
     * Splash image being shown and how many paints it has been held for; handleKey bumps
     * frameIndex directly to skip ahead.
     */
    public int frameIndex;
    public int frameTimer;
    public final int listRows;
    public final int listTop;
    /**
     * Mission list scrolling: firstVisibleMission is the top visible row of five,
     * scrollThumbHeight is the thumb's height and scrollBarOffset its pixel offset along the
     * track.
     */
    public byte firstVisibleMission;
    public int scrollThumbHeight;
    public int scrollBarOffset;
    /**
     * Extra width of the mission panel while it slides open; it grows from 0 to 66 and then stays
     * there.
     */
    public int panelSlideX;
    public final int listLeft;
    public final int LIST_0;
    public final int LIST_1;
    public final int LIST_2;
    public final int LIST_3;
    /**
     * Mission screen mode: 0 while the panel slides open, 1 while the list takes keys, 2 with the
     * mission menu open, 3 with the exit question open.
     */
    public int panelState;
    public final byte OPTION_0;
    public final byte OPTION_1;
    public final byte OPTION_2;
    public final byte OPTION_3;
    public final byte OPTION_4;
    public byte selectedMission;
    /**
     * Persisted options. saveSettings writes sounds, vibra and difficulty in that order and
     * loadSettings reads them back the same way. Difficulty runs 0 to 3 and shifts enemy levels,
     * item odds and nest spawns in spawnEnemyUnit and spawnFromNests.
     */
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static byte difficulty;
    /**
     * Highest unlocked campaign mission. It is written as the slot header byte, read back into
     * missionsCompleted, and raised by the win event only when the mission just won is the newest
     * unlocked one.
     */
    public byte campaignProgress;
    public byte saveSlots;
    /**
     * Slot list data filled by readSlot, one entry per slot: saveTimes holds -1 for an empty slot
     * and saveModes holds -1 for a save without level state.
     */
    public byte[] missionsCompleted;
    public byte[] saveModes;
    public byte[] saveMissions;
    public long[] saveTimes;
    public Calendar calendar;
    public Date date;
    /**
     * Index of the highlighted save slot, 0 to saveSlots - 1.
     */
    public int currentSlot;
    /**
     * True when the slot screen loads and false when it saves; slotReturnScreen is the screen that
     * opened it, where back leads.
     */
    public boolean slotLoadMode;
    public byte slotReturnScreen;
    public final int dialogPadding;
    public final int dialogBoxWidth;
    public final int dialogLineHeight;
    public final int dialogTop;
    public final byte DIALOG_0;
    public final byte DIALOG_1;
    public final byte DIALOG_2;
    public final byte DIALOG_3;
    public final byte DIALOG_4;
    /**
     * Slot screen dialog: 0 plain list, 1 overwrite question, 2 load question, 3 save result
     * shown, 4 load result shown.
     */
    public byte slotDialogState;
    public final byte CONFIRM_0;
    public final byte CONFIRM_1;
    public final byte CONFIRM_2;
    public StringBuffer keysText;
    public StringBuffer keysTitle;
    /**
     * Screen set up when the wipe ends, and the wipe's current bar width in pixels.
     */
    public byte nextScreen;
    public short wipeProgress;
    public String[] creditLines;
    public int[] creditColors;
    /**
     * Credit roll state: creditY is the y of the first line, creditHeight the height of all lines,
     * and creditLoop tells the looping intro roll from the one-shot credits.
     */
    public int creditY;
    public int creditHeight;
    public boolean creditLoop;
    public final long messageDuration;
    public final int boxWidth;
    public final int boxHeight;
    public final int boxLeft;
    public final int boxTop;
    public Image boxImage;
    public byte[] resourceData;
    public String[] resourceNames;
    public int resourceIndex;
    public long lastTime;
    /**
     * Tile size in pixels. Pixel positions become cells with >> 4 and cells become pixels with <<
     * 4 throughout, so those shifts assume this is 16 and HALF_TILE is half of it.
     */
    public static final int TILE_PX = 16;
    public static final int HALF_TILE = 8;
    /**
     * Terrain sheet with seven 16-pixel tiles per row; tile t is drawn by clipping to the cell and
     * offsetting the whole image by column t % 7 and row t / 7.
     */
    public Image terrainTiles;
    public Image doorImage;
    public SpriteSheet mapCursorSheet;
    public SpriteSheet rocketSheet;
    public SpriteSheet humanSheet;
    public SpriteSheet alienSheet;
    public SpriteSheet effectSheet;
    public SpriteSheet weaponIcons;
    public SpriteSheet slotIcons;
    public SpriteSheet portraitSheet;
    public StringBuffer[] moveMessages;
    public StringBuffer[] fireShouts;
    public StringBuffer[] hitShouts;
    public StringBuffer[] missMessages;
    public StringBuffer[] barrelShouts;
    public StringBuffer[] healShouts;
    public StringBuffer[] actionNames;
    public StringBuffer[] rewardMessages;
    public StringBuffer[] weaponNames;
    public StringBuffer[] armourNames;
    public StringBuffer[] scannerNames;
    public StringBuffer[] healKitNames;
    public StringBuffer[] apBonusNames;
    public StringBuffer[] humanNames;
    public StringBuffer[] alienNames;
    /**
     * Minimap colour for each tile number, read by buildMinimap.
     */
    public int[] colorTable;
    /**
     * Tables indexed by raw cell type that loadMap uses to set each cell's see-through, walkable
     * and edge-blend bits. loadMap drops them afterwards, so loadResources has to run again before
     * another map is loaded, which setState does for every battle.
     */
    public byte[] sightTable;
    public byte[] walkTable;
    public byte[] tileBlendTable;
    /**
     * Weapon tables indexed by the weapon id in a unit's slot 0. armourValues is indexed by the
     * item in slot 1 and healAmounts by slot 2, while the item name lists use slots 1, 3, 2 and 4.
     * loadResources fills these and releaseResources clears them when the battle screen closes.
     */
    public static byte[] weaponRange;
    public static byte[] attackPower;
    public static byte[] maxAmmo;
    public static byte[] ammoPerShot;
    public static byte[] apCostTable;
    public static byte[] hitChance;
    public static byte[] blastRadius;
    public static byte[] weaponShake;
    public static byte[] armourValues;
    public static byte[] scannerRanges;
    public static byte[] healAmounts;
    public static byte[] apBonuses;
    public final int pauseItemCount;
    public final int PAUSE_ITEM_RESUME;
    public final int PAUSE_ITEM_END_TURN;
    public final int PAUSE_ITEM_TEAM_MENU;
    public final int PAUSE_ITEM_SHOW_MAP;
    public final int PAUSE_ITEM_BRIEFING;
    public final int PAUSE_ITEM_LOAD_GAME;
    public final int PAUSE_ITEM_SAVE_GAME;
    public final int PAUSE_ITEM_EXIT;
    /**
     * The two armies. Index 0 gets the humans label and sprites, index 1 the aliens, and
     * findAttackers takes 1 - armyId as the enemy, so exactly two are assumed. armyIndex names the
     * army whose turn it is.
     */
    public AiController[] armies;
    public AiController currentArmy;
    public int armyIndex;
    /**
     * Army whose view decides what is drawn and which units show; switchArmy makes it the current
     * army only when that army is not AI controlled.
     */
    public AiController viewerArmy;
    public int viewerSide;
    /**
     * Map objects that are not units. A cell refers to one by its index in this vector, so
     * removing an element needs the later indices rewritten in cells, as detonateAt does.
     */
    public Vector buildings;
    /**
     * Packed state of each door, indexed by the door index stored in the door's cell; addDoor
     * describes the bit layout.
     */
    public int[] doorStates;
    /**
     * Triggers read from the level file. Entry 0 is the start trigger, applied once by
     * applyStartTrigger and then dropped; the rest are tested by checkTrigger, and an entry
     * becomes null when its script removes it.
     */
    public Scenario[] missionTriggers;
    /**
     * Set while a trigger's entries play out: activeTrigger is that trigger, activeTriggerIndex
     * its slot in missionTriggers, and unitBeforeScript the selection restored when the script
     * ends.
     */
    public boolean scriptRunning;
    public Scenario activeTrigger;
    public int activeTriggerIndex;
    public Fighter unitBeforeScript;
    /**
     * Pixel centres of the current shot's origin and target; spawnWeaponEffect later pushes the
     * origin 8 pixels towards the target.
     */
    public int shotOriginX;
    public int shotOriginY;
    public int shotTargetX;
    public int shotTargetY;
    /**
     * True when shooter and target did not fit on one screen, so the camera starts at the shooter
     * and is re-centred on the target once the weapon fires.
     */
    public boolean followAttacker;
    public Fighter target;
    public Fighter lastRemovedUnit;
    /**
     * Guarding enemies queued to fire back at attackedUnit; attackNext plays them one at a time
     * from attackerIndex while attackPending is set.
     */
    public Vector attackers;
    public int attackerIndex;
    public Fighter attackedUnit;
    public boolean attackPending;
    /**
     * Pixels moved per frame while walking; four steps of 4 make one 16-pixel cell, matching the
     * moveCount limit of 4 in updateGame.
     */
    public final int moveStepX;
    public final int moveStepY;
    /**
     * Destination cell of the current move or cell shot.
     */
    public byte targetRow;
    public byte targetCol;
    /**
     * Walk progress: pathStep indexes pathDirections, moveCount counts sub-steps inside the
     * current cell, and moveRange is the action point budget shown by the cost overlay.
     */
    public byte pathStep;
    public byte moveCount;
    public byte moveRange;
    /**
     * The unit being commanded, and the unit shown in the bottom info panel, which setSelected
     * only sets for units of a player-controlled army.
     */
    public Fighter selectedUnit;
    public Fighter infoUnit;
    /**
     * Door index used by the last action, or -1; trigger kind 5 reads it to find the switched
     * door.
     */
    public byte usedDoorIndex;
    public Structure targetBuilding;
    /**
     * Full rounds played so far. The turn timer fires once turnCount - timerStartTurn reaches
     * timerTurns, and timerShown puts the countdown on screen.
     */
    public short turnCount;
    public short timerStartTurn;
    public short timerTurns;
    public boolean timerRunning;
    public boolean timerShown;
    public final byte TEAM_HUMANS;
    public final byte TEAM_ALIENS;
    /**
     * 0 for campaign play, 1 for multiplayer. It picks the level id base, whether a briefing is
     * shown, and the screen reached when the level is left.
     */
    public byte gameMode;
    public byte missionIndex;
    /**
     * True when the level was rebuilt from a save, so the key that leaves the briefing does not
     * reset the loaded turn.
     */
    public boolean restoring;
    public final byte ACTION_0;
    public final byte ACTION_1;
    public final byte ACTION_2;
    public final byte ACTION_3;
    public final byte ACTION_4;
    public final byte ACTION_5;
    public final byte ACTION_6;
    public final byte ACTION_7;
    public final byte ACTION_8;
    public final byte ACTION_9;
    public final byte ACTION_10;
    public final byte ACTION_11;
    public final byte ACTION_12;
    public final byte ACTION_13;
    public final byte ACTION_14;
    public final byte ACTION_15;
    public final byte ACTION_16;
    public final byte ACTION_17;
    public final byte ACTION_18;
    public final byte ACTION_19;
    public final byte ACTION_20;
    public final byte ACTION_21;
    public final byte ACTION_22;
    public final byte ACTION_23;
    public final byte ACTION_24;
    public final byte ACTION_25;
    public final byte ACTION_26;
    /**
     * Battle state machine stepped by updateGame and handleSelectKey: 0 free cursor, 1 waiting for
     * a pan, 2 unit chosen, 3 picking a move cell, 4 picking a shot target, 5 picking a heal
     * target, 6 walking, 7 door moving, 8 crate opening, 11 action menu, 12 message, and 9, 10 and
     * 13 to 26 the steps of heals, speech bubbles and shots.
     */
    public byte battleState;
    public final byte PHASE_0;
    public final byte PHASE_1;
    public final byte PHASE_2;
    /**
     * Who drives the battle: 0 the player, 1 the AI through performAiMove, 2 an action, scroll or
     * script step in progress.
     */
    public byte controlMode;
    public final byte DIR_0;
    public final byte DIR_1;
    public final byte DIR_2;
    public final byte DIR_3;
    public final byte DIR_4;
    public final byte DIR_5;
    public final byte DIR_6;
    public final byte DIR_7;
    /**
     * Battle sub-screen: 0 map, 1 loading and briefing, 2 team screen, 3 map overlay, 4 briefing,
     * 5 leaving the level, 6 pause menu, 7 exit question.
     */
    public byte battleView;
    /**
     * Visible map area in pixels and in tiles rounded up; setInfoUnit shrinks the height to 98
     * while the info panel covers the bottom.
     */
    public int boardWidth;
    public int boardHeight;
    public int boardCols;
    public int boardRows;
    public final int mapViewWidth;
    public final int mapViewHeight;
    /**
     * Map grid indexed [row][col], each entry an int of packed flags and small fields read through
     * the static accessors further down.
     */
    public int[][] cells;
    public int mapColCount;
    public int mapRowCount;
    public int mapWidth;
    public int mapHeight;
    /**
     * Direction index for each step of the current path, written by findPath and consumed by the
     * walk in updateGame.
     */
    public byte[] pathDirections;
    public int pathLength;
    public final int directionCount;
    /**
     * Offsets as {row delta, column delta}: element 0 is added to the row and element 1 to the
     * column, so pixel code uses [1] for x and [0] for y.
     */
    public final byte[][] directions;
    /**
     * Nearest cell found by markDistance: bestCost is its distance, or -1 before any cell is
     * found.
     */
    public byte bestCost;
    public byte bestX;
    public byte bestY;
    public static final byte LONG_RANGE = 15;
    public static final byte SHORT_RANGE = 7;
    public final byte hitChanceBase;
    public final byte HIT_0;
    public final byte HIT_1;
    public final byte HIT_2;
    public final byte HIT_3;
    /**
     * Camera behaviour: 0 still, 1 follow movingUnit, 2 follow the cursor, 3 pan along panPath
     * towards panTargetX and panTargetY.
     */
    public byte cameraMode;
    /**
     * Camera top-left in map pixels, kept between 0 and maxScrollX or maxScrollY by clampScroll.
     */
    public int scrollX;
    public int scrollY;
    public int maxScrollX;
    public int maxScrollY;
    public LineWalker panPath;
    public int panTargetX;
    public int panTargetY;
    public Structure movingUnit;
    /**
     * Tile range drawn this frame, end exclusive, and the pixel offset of the first tile;
     * clampScroll derives all six from the scroll position.
     */
    public byte tileRowStart;
    public byte tileRowEnd;
    public byte tileColStart;
    public byte tileColEnd;
    public int offsetX;
    public int offsetY;
    public int drawnWidth;
    public int drawnHeight;
    public final byte POPUP_0;
    public final byte POPUP_1;
    public final byte POPUP_2;
    public static final byte TILE_NONE = -1;
    public static final byte TILE_0 = 0;
    public static final byte TILE_1 = 1;
    public static final byte TILE_2 = 2;
    public final int tileBorder;
    public int stepCount;
    /**
     * Highest cursor position in map pixels, one tile short of the map's right and bottom edge.
     */
    public int maxCursorX;
    public int maxCursorY;
    /**
     * Cursor in screen pixels, map pixels and cells; setCursorAt and stepCursor keep the three
     * forms in step.
     */
    public int cursorScreenX;
    public int cursorScreenY;
    public int cursorMapX;
    public int cursorMapY;
    public byte cursorRow;
    public byte cursorCol;
    public boolean cursorEnabled;
    /**
     * Index into directions of the cursor move in progress; stepCount counts its two 8-pixel
     * steps.
     */
    public int cursorDirection;
    /**
     * Frame of mapCursorSheet: 0 plain, 1 while choosing a move or heal target, 2 while choosing a
     * shot target.
     */
    public byte cursorFrame;
    public boolean cursorMoving;
    public final int barX;
    public final int barHeight;
    public final int barBoxWidth;
    public final int barMax;
    /**
     * Minimap geometry: pixels per cell, image size, and the top-left used when the team screen
     * draws it.
     */
    public int minimapCellWidth;
    public int minimapCellHeight;
    public int minimapX;
    public int minimapY;
    public int minimapWidth;
    public int minimapHeight;
    public int infoTab;
    /**
     * Minimap unit colour per army index, so it needs one entry for each army.
     */
    public final int[] groupColors;
    /**
     * Colours the team screen's unit marker cycles through, one per frame.
     */
    public final int[] flashColors;
    public int flashIndex;
    public Image minimapImage;
    /**
     * Unit shown on the team screen, stepped through the army with up and down.
     */
    public Fighter activeUnit;
    public final int infoWidth;
    public final int infoHeight;
    public final int infoPadX;
    public final int infoPadY;
    public final int infoLeft;
    public final int infoLineGap;
    public final int infoRows;
    /**
     * Speech bubble: its text and speaker, the layout computed by layoutBubble, and a frame
     * counter; the bubble is shown while bubbleAge is below bubbleDuration.
     */
    public StringBuffer bubbleText;
    public Fighter bubbleUnit;
    public int bubbleTextX;
    public int bubbleTextY;
    public int bubbleTextWidth;
    public int bubbleX;
    public int bubbleY;
    public int bubbleWidth;
    public int bubbleHeight;
    public int pointerX;
    public int pointerY;
    public int pointerHeight;
    /**
     * Value 0 to 3 added to frame 16: bit 0 is set when the bubble sits right of the unit and bit
     * 1 when it sits below it.
     */
    public int pointerPose;
    public int bubbleAge;
    public int bubbleDuration;
    public int tipX;
    public int tipY;
    public int tipWidth;
    public int tipHeight;
    /**
     * Display time, in frames, for the next bubble started by a script event.
     */
    public int eventBubbleDuration;
    public int statValue19;
    /**
     * Hover tip for a unit under the cursor: whether it shows, its unit, its text and its box.
     */
    public boolean tipVisible;
    public Fighter tipUnit;
    public StringBuffer tipText;
    public final int TEAM_MENU_0;
    public final int TEAM_MENU_1;
    public final int TEAM_MENU_2;
    public final int TEAM_MENU_3;
    public final int TEAM_MENU_4;
    public final int TEAM_MENU_5;
    public final int TEAM_MENU_6;
    public final int TEAM_MENU_7;
    /**
     * Action ids of the open unit menu, up to seven; each id also indexes actionNames for its
     * label.
     */
    public int[] submenuActions;
    public boolean[] submenuHighlight;
    public int submenuCursor;
    public int submenuItemCount;
    public int submenuX;
    public int submenuY;
    public int submenuWidth;
    public int submenuHeight;
    public int submenuTop;
    public int submenuRowHeight;
    public int rowOffset;
    public final int teamRows;
    public final int teamCols;
    public final int teamGap;
    public final int teamBorder;
    public final int teamTop;
    public final int colorSilver;
    public final int colorFrame;
    public final int colorDark;
    /**
     * Centred list dialog used by the pause, options, multiplayer and confirmation screens: box,
     * labels, enabled flags, per-line colours and the grow-in height.
     */
    public int msgX;
    public int msgY;
    public int msgWidth;
    public int msgFullHeight;
    public int menuCursor;
    public int mapViewH;
    public boolean[] menuEnabled;
    public int[] msgColors;
    public String msgTitle;
    public String[] menuLabels;
    public boolean msgAnimating;
    public int msgHeight;
    public final byte TILE_TYPE_0;
    public final byte TILE_TYPE_8;
    public final byte TILE_TYPE_9;
    public final byte TILE_TYPE_10;
    public final byte TILE_TYPE_11;
    public final byte TILE_TYPE_15;
    public final byte TILE_TYPE_19;
    public final byte TILE_TYPE_25;
    public final byte TILE_TYPE_26;
    public final byte OBJECT_0;
    public final byte OBJECT_1;
    public final byte OBJECT_2;
    public final byte OBJECT_3;
    public final byte OBJECT_4;
    public final byte OBJECT_5;
    public final byte OBJECT_6;
    public final byte OBJECT_7;
    public final byte OBJECT_8;
    /**
     * Pool of 50 effect sprites; a slot is free whenever its framesLeft is 0 or less.
     */
    public SpriteInfo[] effects;
    public final byte objectCount;
    /**
     * Eight debris motion pages, each a run of packed x and y offsets that updateEffects reads one
     * per frame.
     */
    public byte[][] debrisPages;
    public byte[] debrisPageOrder;
    public final int structureSize;
    public final int structureMax;
    /**
     * One path per bullet; projectileCount counts bullets spawned for the current shot and
     * projectileLimit caps that count.
     */
    public LineWalker[] projectilePaths;
    public int projectileCount;
    public int projectileLimit;
    public final byte scoreStep1;
    public final byte scoreStep2;
    public final byte scoreStep3;
    public final byte scoreStep4;
    /**
     * Path shared by the beam, arc, flame and rocket effects; a shot uses only one of them.
     */
    public LineWalker shotPath;
    /**
     * True while effects may still be running; checkEffectStatus recomputes it from the pool.
     */
    public boolean effectsActive;
    public final int limit1;
    public final int limit2;
    public final int limit3;
    public final int limit4;
    public final int limit5;
    /**
     * Pages of the battle message, the page on screen, and what happens after the last page: 0 and
     * 1 reset the selection without or with the menu, 2 leaves the level, 3 shows the
     * game-completed text.
     */
    public StringBuffer[] messagePages;
    public byte messageIndex;
    public final byte RESULT_0;
    public final byte RESULT_1;
    public final byte RESULT_2;
    public final byte RESULT_3;
    public byte messageAction;
    public boolean messageShown;
    /**
     * Message box size and position, and the corner where the more-pages arrow is drawn.
     */
    public int messageBoxHeight;
    public int messageBoxX;
    public int messageBoxY;
    public int moreArrowX;
    public int moreArrowY;
    public final int animFrames;
    /**
     * Loading bar: pixels filled so far, pixels added per step, and the outer width of the box.
     */
    public int barWidth;
    public int barScale;
    public int barTotal;
    public static final byte PLAYER_MODE_0 = 0;
    public static final byte PLAYER_MODE_1 = 1;
    public static final byte DIFFICULTY_EASY = 0;
    public static final byte DIFFICULTY_NORMAL = 1;
    public static final byte DIFFICULTY_HARD = 2;
    public static final byte DIFFICULTY_EVIL = 3;
    public static final byte SCREEN_0 = 0;
    public static final byte SCREEN_1 = 1;
    public static final byte SCREEN_2 = 2;
    public static final byte SCREEN_3 = 3;
    public static final byte SCREEN_4 = 4;
    public static final byte SCREEN_5 = 5;
    public static final byte SCREEN_6 = 6;
    public static final byte SCREEN_7 = 7;
    public static final byte RANGE_LOW = 17;
    public static final byte RANGE_HIGH = 25;
    public final byte soundCount;
    public final byte SOUND_0;
    public final byte SOUND_1;
    public final byte SOUND_2;
    public final byte SOUND_3;
    public final byte SOUND_4;
    public final byte SOUND_5;
    public final byte SOUND_6;
    /**
     * One MIDI player per sound id; id 0 is played on cursor moves and id 6 on refused actions.
     */
    public Player[] music;
    /**
     * Passed as the strength to vibratePhone when an action is refused.
     */
    public int shakeStrength;
    /**
     * Bobbing offset shared by arrows and markers: shakeOffset swings between -shakeMax and
     * shakeMax, one pixel every shakeDelay paints.
     */
    public static byte shakeOffset;
    public static byte shakeDir;
    public static byte shakeMax;
    public static byte shakeTimer;
    public static byte shakeDelay;
    public static final byte SWITCH_OFF = 0;
    public static final byte SWITCH_ON = 1;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_OFF = 0;
    public final int soundChannels;
    /**
     * Bitmap font: glyph k is frame k of fontSheet and stands for the character glyphChars[k] or
     * glyphAltChars[k]; glyphHeight is the line height used by the text helpers.
     */
    public static SpriteSheet fontSheet;
    public static char[] glyphChars;
    public static char[] glyphAltChars;
    public static int glyphCount;
    public static int glyphHeight;
    public final int glyphSpacing;
    public static final byte ALIGN_0 = 0;
    public static final byte ALIGN_1 = 1;
    public static final byte ALIGN_2 = 2;
    public static final byte ALIGN_3 = 3;
    public static final byte ALIGN_4 = 4;
    public static final byte EVENT_0 = 0;
    public static final byte EVENT_1 = 1;
    public static final byte EVENT_2 = 2;
    public static final byte EVENT_3 = 3;
    public static final byte EVENT_4 = 4;
    public static final byte EVENT_5 = 5;
    public static final byte EVENT_6 = 6;
    public static final byte EVENT_7 = 7;
    public static final byte ORDER_0 = 0;
    public static final byte ORDER_1 = 1;
    public static final byte ORDER_2 = 2;
    public static final byte LOAD_0 = 0;
    public static final byte LOAD_1 = 1;
    public static final byte LOAD_2 = 2;
    public static final byte SAVE_0 = 0;
    public static final byte SAVE_1 = 1;
    public static final byte REPLY_NO = 0;
    public static final byte REPLY_YES = 1;
    /**
     * Shared random source; resetSelection reseeds it from the clock after each action.
     */
    public static Random random;

    /**
     * Sets every final constant, switches to full screen, reads the resulting size, runs initGame
     * and loadSettings, marks the state as unset, and only then starts the game thread, so the
     * thread never sees unassigned finals.
     */
    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for polling.
        super(false);
        layoutTop = 20;
        layoutSide = 17;
        layoutMenuTop = 67;
        INPUT_UP = 0;
        INPUT_DOWN = 1;
        INPUT_LEFT = 2;
        INPUT_RIGHT = 3;
        INPUT_SELECT = 4;
        INPUT_BACK = 5;
        INPUT_END_TURN = 6;
        INPUT_NEXT_UNIT = 7;
        INPUT_TEAM_MENU = 8;
        // Repeat delay of 5; nothing reads it (keyStates holds only pending-press flags 0/1).
        inputRepeatDelay = 5;
        // Nine slots, 0 meaning no pending press.
        keyStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        menuStep = 1;
        GFX_0 = 0;
        GFX_12 = 12;
        GFX_13 = 13;
        GFX_14 = 14;
        GFX_15 = 15;
        GFX_16 = 16;
        GFX_20 = 20;
        GFX_21 = 21;
        GFX_22 = 22;
        GFX_23 = 23;
        GFX_24 = 24;
        GFX_26 = 26;
        GFX_27 = 27;
        GFX_28 = 28;
        GFX_29 = 29;
        GFX_30 = 30;
        GFX_31 = 31;
        GFX_32 = 32;
        GFX_33 = 33;
        GFX_34 = 34;
        GFX_35 = 35;
        MENU_ITEM_SINGLE_PLAYER = 0;
        MENU_ITEM_MULTIPLAYER = 1;
        MENU_ITEM_LOAD_GAME = 2;
        MENU_ITEM_OPTIONS = 3;
        MENU_ITEM_KEYS = 4;
        MENU_ITEM_CREDITS = 5;
        MENU_ITEM_EXIT = 6;
        ANIM_0 = 0;
        ANIM_1 = 1;
        ANIM_2 = 2;
        ANIM_3 = 3;
        animDelay = 50;
        // Five visible list rows in the mission list; firstVisibleMission is the first one shown.
        listRows = 5;
        listTop = 68;
        listLeft = 66;
        LIST_0 = 0;
        LIST_1 = 1;
        LIST_2 = 2;
        LIST_3 = 3;
        OPTION_0 = 0;
        OPTION_1 = 1;
        OPTION_2 = 2;
        OPTION_3 = 3;
        OPTION_4 = 4;
        // Three save slots; missionsCompleted, saveModes, saveMissions and saveTimes are expected
        // to hold one entry for each.
        saveSlots = 3;
        dialogPadding = 7;
        dialogBoxWidth = 118;
        dialogLineHeight = 9;
        dialogTop = 32;
        DIALOG_0 = 0;
        DIALOG_1 = 1;
        DIALOG_2 = 2;
        DIALOG_3 = 3;
        DIALOG_4 = 4;
        CONFIRM_0 = 0;
        CONFIRM_1 = 1;
        CONFIRM_2 = 2;
        messageDuration = 10000L;
        boxWidth = 166;
        boxHeight = 86;
        boxLeft = 0;
        boxTop = 88;
        pauseItemCount = 8;
        PAUSE_ITEM_RESUME = 0;
        PAUSE_ITEM_END_TURN = 1;
        PAUSE_ITEM_TEAM_MENU = 2;
        PAUSE_ITEM_SHOW_MAP = 3;
        PAUSE_ITEM_BRIEFING = 4;
        PAUSE_ITEM_LOAD_GAME = 5;
        PAUSE_ITEM_SAVE_GAME = 6;
        PAUSE_ITEM_EXIT = 7;
        moveStepX = 4;
        moveStepY = 4;
        TEAM_HUMANS = 0;
        TEAM_ALIENS = 1;
        ACTION_0 = 0;
        ACTION_1 = 1;
        ACTION_2 = 2;
        ACTION_3 = 3;
        ACTION_4 = 4;
        ACTION_5 = 5;
        ACTION_6 = 6;
        ACTION_7 = 7;
        ACTION_8 = 8;
        ACTION_9 = 9;
        ACTION_10 = 10;
        ACTION_11 = 11;
        ACTION_12 = 12;
        ACTION_13 = 13;
        ACTION_14 = 14;
        ACTION_15 = 15;
        ACTION_16 = 16;
        ACTION_17 = 17;
        ACTION_18 = 18;
        ACTION_19 = 19;
        ACTION_20 = 20;
        ACTION_21 = 21;
        ACTION_22 = 22;
        ACTION_23 = 23;
        ACTION_24 = 24;
        ACTION_25 = 25;
        ACTION_26 = 26;
        PHASE_0 = 0;
        PHASE_1 = 1;
        PHASE_2 = 2;
        DIR_0 = 0;
        DIR_1 = 1;
        DIR_2 = 2;
        DIR_3 = 3;
        DIR_4 = 4;
        DIR_5 = 5;
        DIR_6 = 6;
        DIR_7 = 7;
        mapViewWidth = 98;
        mapViewHeight = 57;
        // The first four entries of directions are the straight neighbours, so a count of 4
        // selects exactly those and leaves out the diagonals; reordering the table would change
        // that.
        directionCount = 4;
        // neighbour offsets: the four straight directions first, then the diagonals
        directions = new byte[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
        hitChanceBase = 30;
        HIT_0 = 0;
        HIT_1 = 1;
        HIT_2 = 2;
        HIT_3 = 3;
        POPUP_0 = 0;
        POPUP_1 = 1;
        POPUP_2 = 2;
        tileBorder = 2;
        barX = 65;
        barHeight = 16;
        barBoxWidth = 60;
        barMax = 60;
        groupColors = new int[]{16711680, 255};
        flashColors = new int[]{16777215, 14540253, 12303291, 10066329};
        infoWidth = 108;
        infoHeight = 94;
        infoPadX = 4;
        infoPadY = 4;
        infoLeft = 0;
        infoLineGap = 6;
        infoRows = 5;
        TEAM_MENU_0 = 0;
        TEAM_MENU_1 = 1;
        TEAM_MENU_2 = 2;
        TEAM_MENU_3 = 3;
        TEAM_MENU_4 = 4;
        TEAM_MENU_5 = 5;
        TEAM_MENU_6 = 6;
        TEAM_MENU_7 = 7;
        teamRows = 5;
        teamCols = 2;
        teamGap = 3;
        teamBorder = 2;
        teamTop = 80;
        colorSilver = 12632256;
        colorFrame = 12632256;
        colorDark = 7368816;
        TILE_TYPE_0 = 0;
        TILE_TYPE_8 = 8;
        TILE_TYPE_9 = 9;
        TILE_TYPE_10 = 10;
        TILE_TYPE_11 = 11;
        TILE_TYPE_15 = 15;
        TILE_TYPE_19 = 19;
        TILE_TYPE_25 = 25;
        TILE_TYPE_26 = 26;
        OBJECT_0 = 0;
        OBJECT_1 = 1;
        OBJECT_2 = 2;
        OBJECT_3 = 3;
        OBJECT_4 = 4;
        OBJECT_5 = 5;
        OBJECT_6 = 6;
        OBJECT_7 = 7;
        OBJECT_8 = 8;
        // Eight objects. debrisPageOrder gives each debris particle its page, so every value lies
        // between 0 and 7, one of the eight debris pages.
        objectCount = 8;
        // Twenty entries, so one spawnDebris call can take up to twenty of the fifty effect slots.
        debrisPageOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 4, 5};
        structureSize = 4;
        structureMax = 10;
        scoreStep1 = 5;
        scoreStep2 = 25;
        scoreStep3 = 20;
        scoreStep4 = 15;
        limit1 = 50;
        limit2 = 5;
        limit3 = 4;
        limit4 = 5;
        limit5 = 100;
        RESULT_0 = 0;
        RESULT_1 = 1;
        RESULT_2 = 2;
        RESULT_3 = 3;
        animFrames = 6;
        // Seven sounds, matching SOUND_0 to SOUND_6; music is expected to hold one entry for
        // each.
        soundCount = 7;
        SOUND_0 = 0;
        SOUND_1 = 1;
        SOUND_2 = 2;
        SOUND_3 = 3;
        SOUND_4 = 4;
        SOUND_5 = 5;
        SOUND_6 = 6;
        shakeStrength = 15;
        soundChannels = 2;
        glyphSpacing = 1;
        // Full-screen mode is switched on before the size is read, so screenWidth and screenHeight
        // hold the full-screen dimensions.
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        // Runs after every final field has been assigned, so initGame and loadSettings see the real
        // constants rather than their defaults.
        initGame(this);
        loadSettings();
        // no state selected until the game thread picks one
        screenState = -1;
        try {
            // The thread runs run(), which loops forever and only paints once screenReady is set.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception ex) {}
    }


    /**
     * Called by the platform when the canvas size changes and once by the constructor; the centre
     * is half the size, so a width of 176 gives centerX 88.
     */
    public void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }


    /**
     * Frame loop. While screenReady is false the loop spins without sleeping or yielding. When
     * it is true, each pass paints, flushes and dispatches keys, then pads the frame to about 67
     * ms (roughly 15 frames a second). A paint that already took 67 ms or more only yields.
     */
    public void run() {
        // The GameCanvas off-screen graphics is fetched once; each paint draws into it and
        // flushGraphics copies it to the display.
        screenGraphics = getGraphics();
        while (true) {
            if (screenReady) {
                long millis = System.currentTimeMillis();
                try {
                    // Exceptions from a frame are swallowed, so one failed paint or key action
                    // does not end the loop.
                    paintScreen(screenGraphics);
                    flushGraphics();
                    dispatchKeys();
                } catch (Exception ex) {
                }
                long elapsed = System.currentTimeMillis() - millis;
                // keep each frame at least 67 ms long
                if (elapsed < 67L) {
                    // wait needs this object's monitor, hence the block; it serves as a timed
                    // pause for the rest of the frame.
                    synchronized (this) {
                        try {
                            wait(67L - elapsed);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    Thread.yield();
                }
            }
        }
    }


    /**
     * Runs once per frame, after the paint. Each slot that holds a pending press is reset to 0 and
     * then handled by handleKey, so a press that comes in meanwhile waits for the next frame. A
     * held key therefore fires once per press, not once per frame.
     */
    public void dispatchKeys() {
        // Slots are visited in index order, so within one frame a diagonal key is handled as up or
        // down first and then left or right.
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] == 1) {
                keyStates[i] = 0;
                handleKey(i);
            }
        }
    }


    /**
     * Platform callback; marks the matching logical keys as pressed.
     */
    public void keyPressed(int keyCode) {
        mapKeyCode(keyCode, 1);
    }


    /**
     * Platform callback; a release only clears a slot whose press has already been dispatched.
     */
    public void keyReleased(int keyCode) {
        mapKeyCode(keyCode, 0);
    }


    // maps device key codes (soft keys, navigation and number pad) onto logical key slots
    public void mapKeyCode(int keyCode, int value) {
        switch (keyCode) {
            case -62:
                setKeyState(INPUT_RIGHT, value);
                break;
            case -61:
                setKeyState(INPUT_LEFT, value);
                break;
            case -60:
                setKeyState(INPUT_DOWN, value);
                break;
            case -59:
                setKeyState(INPUT_UP, value);
                break;
            case -26:
                setKeyState(INPUT_SELECT, value);
                break;
            case -4:
                setKeyState(INPUT_BACK, value);
                break;
            case -1:
                setKeyState(INPUT_SELECT, value);
                break;
            case KEY_POUND:
                setKeyState(INPUT_TEAM_MENU, value);
                break;
            case KEY_STAR:
                setKeyState(INPUT_NEXT_UNIT, value);
                break;
            case KEY_NUM0:
                setKeyState(INPUT_END_TURN, value);
                break;
            // Keys 1, 3, 7 and 9 set two slots each. The second direction's startCursorMove first
            // completes the move started by the first, so the cursor ends one cell away
            // diagonally.
            case KEY_NUM1:
                setKeyState(INPUT_UP, value);
                setKeyState(INPUT_LEFT, value);
                break;
            case KEY_NUM2:
                setKeyState(INPUT_UP, value);
                break;
            case KEY_NUM3:
                setKeyState(INPUT_UP, value);
                setKeyState(INPUT_RIGHT, value);
                break;
            case KEY_NUM4:
                setKeyState(INPUT_LEFT, value);
                break;
            case KEY_NUM5:
                setKeyState(INPUT_SELECT, value);
                break;
            case KEY_NUM6:
                setKeyState(INPUT_RIGHT, value);
                break;
            case KEY_NUM7:
                setKeyState(INPUT_DOWN, value);
                setKeyState(INPUT_LEFT, value);
                break;
            case KEY_NUM8:
                setKeyState(INPUT_DOWN, value);
                break;
            case KEY_NUM9:
                setKeyState(INPUT_DOWN, value);
                setKeyState(INPUT_RIGHT, value);
                break;
            default:
                break;
        }
    }


    // a pending press is kept until it has been dispatched, even if the key is released first
    public void setKeyState(int index, int value) {
        // A release that arrives before the frame dispatches the press leaves the press pending,
        // so a tap shorter than a frame still fires once.
        if (keyStates[index] == 1 && value == 0) {
            keyStates[index] = 1;
        } else {
            keyStates[index] = value;
        }
    }


    /**
     * Arrow hints in the bottom corners, drawn at the end of paintScreen: the left one, and on the
     * right either the primary or the secondary arrow.
     */
    public void setLeftArrow(boolean enabled) {
        leftArrowVisible = enabled;
    }


    /**
     * Turning on the secondary arrow hides the primary one; turning it off leaves the primary one
     * as it was.
     */
    public void setSecondaryArrow(boolean enabled) {
        secondaryArrowVisible = enabled;
        primaryArrowVisible = enabled ? false : primaryArrowVisible;
    }


    /**
     * Turning on the primary arrow hides the secondary one; turning it off leaves the secondary
     * one as it was.
     */
    public void setPrimaryArrow(boolean enabled) {
        primaryArrowVisible = enabled;
        secondaryArrowVisible = enabled ? false : secondaryArrowVisible;
    }


    /**
     * Draws one frame for the current screenState and, for the battle, also runs the per-frame
     * game step from inside the map view; the corner arrows are drawn last over everything. Any
     * exception ends the frame without drawing the rest.
     */
    public void paintScreen(Graphics graphics) {
        try {

            switch (screenState) {
                case SCREEN_SPLASH:
                    // Each splash frame is held for 52 paints (frameTimer 0 through 51) before
                    // advancing. After the last frame, loadScrollText(5) is called and painting
                    // stops for this pass.
                    if (frameIndex < frameImages.length) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(frameImages[frameIndex], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        if (frameTimer > 50) {
                            frameTimer = 0;
                            frameIndex++;
                        } else {
                            frameTimer++;
                        }
                    } else {
                        loadScrollText(5);
                        return;
                    }
                    break;
                case SCREEN_MAIN_MENU: {
                    // updateShake is called once per paint on the screens whose arrows bob, so the
                    // bob speed follows the frame rate.
                    updateShake();
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

                    int centerX3 = 95;
                    int centerY3 = 77;
                    // Menu labels contain a newline, so the height covers both lines and the text
                    // block is centred on y 77.
                    int textHeight = stringHeight(MAIN_MENU_ITEMS[menuIndex]);

                    drawStringLines(graphics, MAIN_MENU_ITEMS[menuIndex], 0xFF0000, centerX3, centerY3 - (textHeight >> 1), Graphics.TOP | Graphics.HCENTER);

                    // The up and down arrows appear only when there is a previous or next menu
                    // item. The arrows sit 8 + shakeOffset pixels beyond the text block around
                    // the fixed point (95, 77).
                    if (menuIndex > 0) {
                        hudIcons.drawFrameCentered(graphics, 12, centerX3, centerY3 - (textHeight >> 1) - 8 - shakeOffset);
                    }
                    if (menuIndex < MAIN_MENU_ITEMS.length - 1) {
                        hudIcons.drawFrameCentered(graphics, 13, centerX3, centerY3 + (textHeight >> 1) + 8 + shakeOffset);
                    }
                }
                break;
                case SCREEN_MULTIPLAYER:
                case SCREEN_OPTIONS:
                    clearScreen(graphics);
                    // Multiplayer and options are both list dialogs drawn on a black screen.
                    drawMessage(graphics);
                    break;
                case SCREEN_BATTLE:
                    updateShake();
                    switch (battleView) {
                        case 0:
                            // Game logic advances only when input is not locked, and only inside
                            // the phase-0 paint. If an update moves battleView away from 0, the
                            // rest of this frame is skipped, and the next frame draws the new
                            // phase. A frame painted during phase 6 or 7 sees gamePaused as it
                            // stands; if it is false, the update runs here as well.
                            if (!gamePaused) {
                                updateCamera();
                                if (attackPending) {
                                    attackNext();
                                }
                                if (scriptRunning) {
                                    advanceScript();
                                }
                                if (battleView != 5) {
                                    updateTip();
                                    updateGame();
                                    if (battleView != 0) {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }

                            int drawY = offsetY;
                            // Tiles are drawn row by row from tileRowStart to tileRowEnd starting
                            // at offsetX and offsetY, so a partly scrolled tile is cut at the
                            // screen edge.
                            for (int row = tileRowStart; row < tileRowEnd; ++row) {
                                int drawX = offsetX;
                                for (int col = tileColStart; col < tileColEnd; ++col) {
                                    int cell = cells[row][col];
                                    // Edge blend bit 0 fills the left half of the cell from the
                                    // left neighbour's tile and bit 1 fills the right half from
                                    // the right neighbour's. The neighbour must exist, so bit 0
                                    // needs a column to the left and bit 1 a column to the right.
                                    byte type = getEdgeBlend(cell);
                                    if ((type & 1) == 1) {
                                        int leftTile = getTile(cells[row][col - 1]);
                                        // Neighbour tiles above 6 fall back to tile 0, so these
                                        // half fills only ever use the sheet's first row.
                                        if (leftTile > 6) {
                                            leftTile = 0;
                                        }

                                        graphics.setClip(drawX, drawY, HALF_TILE, TILE_PX);
                                        // The sheet is shifted so the wanted tile lands in the
                                        // clipped area: tile 9 sits in column 2, row 1, so the
                                        // sheet is drawn 32 pixels left and 16 pixels up of the
                                        // cell.
                                        graphics.drawImage(terrainTiles, drawX - (leftTile % 7 << 4), drawY - (leftTile / 7 << 4), Graphics.TOP | Graphics.LEFT);
                                    }

                                    if ((type & 2) == 2) {
                                        int rightTile = getTile(cells[row][col + 1]);
                                        if (rightTile > 6) {
                                            rightTile = 0;
                                        }

                                        graphics.setClip(drawX + HALF_TILE, drawY, HALF_TILE, TILE_PX);
                                        graphics.drawImage(terrainTiles, drawX - (rightTile % 7 << 4), drawY - (rightTile / 7 << 4), Graphics.TOP | Graphics.LEFT);
                                    }

                                    // Door cells draw the tile underneath only for axis 0. addDoor
                                    // gives doors created with flags 1, which have axis 1, edge
                                    // blend 3, so both halves are already filled from the
                                    // neighbours.
                                    if (isDoor(cell)) {
                                        graphics.translate(drawX, drawY);
                                        graphics.setClip(0, 0, TILE_PX, TILE_PX);
                                        int doorState = getDoorState(cell);
                                        if (getDoorAxis(doorState) == 0) {
                                            int tile = getTile(cell);
                                            graphics.setClip(0, 0, TILE_PX, TILE_PX);
                                            graphics.drawImage(terrainTiles, -(tile % 7 << 4), -(tile / 7 << 4), Graphics.TOP | Graphics.LEFT);
                                        }

                                        byte axis = getDoorAxis(doorState);
                                        byte opening = getDoorOpening(doorState);
                                        // The cell is drawn from five clipped strips of doorImage,
                                        // with opening moving the two inner pieces. When axis
                                        // is 0 the pieces run horizontally: 1-pixel edges at x 0
                                        // and 15, and two inner strips of width 8 - opening.
                                        // Otherwise the same pattern is laid out vertically.
                                        // translate is undone afterwards so the following cells
                                        // keep screen coordinates.
                                        if (axis == 0) {
                                            graphics.setClip(0, 0, 1, 16);
                                            graphics.drawImage(doorImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(15, 0, 1, 16);
                                            graphics.drawImage(doorImage, 15, 0, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(1, 1, 8 - opening, 14);
                                            graphics.drawImage(doorImage, -opening, 1, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(7 + opening, 1, 8 - opening, 14);
                                            graphics.drawImage(doorImage, opening - 2, 1, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.setClip(5, 0, 6, 1);
                                            graphics.drawImage(doorImage, 4, -15, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(5, 15, 6, 1);
                                            graphics.drawImage(doorImage, 4, 0, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(6, 1, 4, 8 - opening);
                                            graphics.drawImage(doorImage, -11, 1 - opening, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(6, 7 + opening, 4, 8 - opening);
                                            graphics.drawImage(doorImage, -11, opening - 1, Graphics.TOP | Graphics.LEFT);
                                        }

                                        graphics.translate(-drawX, -drawY);
                                    } else {
                                        int tile = getTile(cell);
                                        graphics.setClip(drawX, drawY, TILE_PX, TILE_PX);
                                        graphics.drawImage(terrainTiles, drawX - (tile % 7 << 4), drawY - (tile / 7 << 4), Graphics.TOP | Graphics.LEFT);
                                    }
                                    if (battleState == 3) {
                                        int movementCost = getCost(cell);
                                        // A cost of 15 marks a cell that cannot be reached in this
                                        // move. Other cells show the points left after moving
                                        // there (moveRange - cost) as a font frame offset by 2.
                                        // The cursor cell uses marker frame 21 instead of 20.
                                        if (movementCost != 15) {
                                            graphics.setClip(drawX, drawY, TILE_PX, TILE_PX);
                                            int point = moveRange - movementCost;
                                            if (cursorRow == row && cursorCol == col) {
                                                hudIcons.drawFrame(graphics, 21, drawX + 3, drawY + 4);
                                            } else {
                                                hudIcons.drawFrame(graphics, 20, drawX + 3, drawY + 4);
                                            }

                                            fontSheet.drawFrameCentered(graphics, 2 + point, drawX + HALF_TILE, drawY + HALF_TILE);
                                        }
                                    }

                                    drawX += TILE_PX;
                                }

                                drawY += TILE_PX;
                            }

                            // Clip reset after the per-cell clips, before the object markers are
                            // drawn.
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            // Markers are placed in map pixel space (col << 4, row << 4) under a
                            // camera translate. The selected unit is skipped here and drawn after
                            // the translate is undone, so it lands on top and can sit between
                            // cells at posX/posY.
                            graphics.translate(-scrollX, -scrollY);
                            for (int row = tileRowStart; row < tileRowEnd; ++row) {
                                for (int col = tileColStart; col < tileColEnd; ++col) {
                                    Structure structure = getCellObject(row, col);
                                    if (structure != null && structure != selectedUnit) {
                                        drawTileMarkers(graphics, structure, col << 4, row << 4);
                                    }
                                }
                            }

                            graphics.translate(scrollX, scrollY);
                            if (selectedUnit != null) {
                                drawTileMarkers(graphics, selectedUnit, selectedUnit.posX - scrollX, selectedUnit.posY - scrollY);
                            }

                            if (effectsActive) {
                                drawEffects(graphics);
                            }

                            drawCursor(graphics);
                            drawUnitInfo(graphics);
                            if (timerRunning && timerShown) {
                                // Turns left = timerTurns - turnCount + timerStartTurn. For
                                // example, 20 - 18 + 1 = 3 gives " -3 Turns", and exactly 1 gives
                                // the singular. The box moves to the left edge once the view has
                                // scrolled past column 4, and is otherwise at the right edge.
                                int turns = timerTurns - turnCount + timerStartTurn;
                                textBuffer.setLength(0);
                                textBuffer.append(" -").append(turns).append(' ').append(turns != 1 ? TEXT_TURNS : TEXT_TURN);
                                int boxWidth = textWidth(textBuffer) + 6;
                                int boxHeight = glyphHeight + 2;
                                int boxX = tileColStart > 4 ? 0 : screenWidth - boxWidth - 2;
                                drawBox(graphics, COLOR_TEXT, boxX, 0, boxWidth, boxHeight);
                                drawText(graphics, textBuffer, boxX + 3, 1);
                            }

                            if (tipVisible) {
                                drawTip(graphics);
                            }

                            if (isBubbleShown()) {
                                drawBubble(graphics);
                            }

                            // Overlays are drawn last: the action menu in state 11 and the message
                            // box in state 12.
                            switch (battleState) {
                                case 0xB:
                                    drawSubmenu(graphics);
                                    break;
                                case 0xC:
                                    paintMessage(graphics);
                                    break;
                            }
                            break;
                        case 1: {
                            clearScreen(graphics);
                            // Campaign levels show the briefing under the title and move the bar
                            // to 9 pixels above the bottom; multiplayer keeps it at the screen
                            // centre.
                            int barY = centerY;
                            if (gameMode == 0) {
                                graphics.translate(0, 12);
                                // The briefing box is drawn 12 pixels lower to clear the title
                                // line.
                                drawInfoBox(graphics, briefingTitle, briefingLines[missionIndex]);
                                graphics.translate(0, -12);
                                barY = screenHeight - 6 - 3;
                            }

                            // The progress bar is shown only while loading. Once screenReady is
                            // set, the prompt asks for a key to start instead.
                            if (!screenReady) {
                                drawProgressBar(graphics, barY);
                            }

                            drawTitle(graphics, screenReady ? TEXT_PRESS_KEY : TEXT_LOADING);
                            break;
                        }
                        case 2:
                            drawTeamScreen(graphics);
                            break;
                        case 3: {
                            // Shift binds looser than minus here, so this is half of the free
                            // width; with a width of 128 and a 50-pixel minimap the box starts at
                            // 39 - 8 = 31.
                            int rx = screenWidth - minimapWidth >> 1;
                            int ry = screenHeight - minimapHeight >> 1;
                            rx -= 8;
                            ry -= 10;
                            drawBox(graphics, COLOR_TEXT, rx, ry, minimapWidth + 18, minimapHeight + 22);
                            drawTextAligned(graphics, mapTitle, centerX, ry + 1, (byte) 1);
                            // The minimap sits 8 pixels in from the box's left and 10 below its
                            // top, leaving a line for the title.
                            drawMinimapAt(graphics, rx + 8, ry + 10);
                            break;
                        }
                        case 4:
                            drawInfoBox(graphics, briefingTitle, briefingLines[missionIndex]);
                            break;
                        case 6:
                        case 7: {
                            // draw the map underneath, then the message on top
                            byte savedPhase = battleView;
                            battleView = 0;
                            paintScreen(graphics);
                            battleView = savedPhase;
                            drawMessage(graphics);
                            break;
                        }
                    }
                    break;
                case SCREEN_MISSION_SELECT:
                    clearScreen(graphics);
                    drawTitle(graphics, TEXT_SINGLE_PLAYER);
                    graphics.setColor(0);
                    // Mission screen frame: list on the left, scroll track between x 45 and 55,
                    // and a panel edge at 59 + panelSlideX that moves as the panel opens.
                    graphics.drawRect(2, 26, 60 - 7 + panelSlideX, 85);
                    graphics.drawLine(45, 26, 45, 110);
                    graphics.drawLine(55, 26, 55, 110);
                    graphics.drawLine(45, 34, 55, 34);
                    graphics.drawLine(45, 103, 55, 103);
                    graphics.fillRect(59 + panelSlideX, 29, 1, 80);
                    graphics.setColor(COLOR_HIGHLIGHT);
                    graphics.fillRect(56, 27, 1 + panelSlideX, 84);
                    graphics.setColor(COLOR_TEXT);
                    graphics.fillRect(57 + panelSlideX, 30, 2, 78);
                    graphics.fillRect(46, 27, 9, 7);
                    graphics.fillRect(46, 104, 9, 7);
                    // The scroll track colour differs between campaign and multiplayer mode.
                    graphics.setColor(gameMode == 0 ? COLOR_BACKGROUND : 0xCCCCCC);
                    graphics.fillRect(46, 35, 9, 68);
                    graphics.setColor(0);
                    // The thumb is outlined at 34 + scrollBarOffset and filled with
                    // scrollThumbHeight pixels.
                    graphics.drawRect(45, 34 + scrollBarOffset, 10, scrollThumbHeight + 1);
                    graphics.setColor(COLOR_TEXT);
                    graphics.fillRect(46, 35 + scrollBarOffset, 9, scrollThumbHeight);
                    int itemY = 43;
                    int listRow = 0;
                    while (listRow < listRows) {
                        graphics.setColor(0);
                        graphics.drawLine(3, itemY, 44, itemY);
                        // Five rows are shown starting at list offset firstVisibleMission, so
                        // missionTitles needs at least firstVisibleMission + 5 entries. Rows beyond
                        // campaignProgress get the locked colour.
                        int item = listRow + firstVisibleMission;
                        if (item == selectedMission) {
                            graphics.setColor(COLOR_BACKGROUND);
                        } else if (item > campaignProgress) {
                            graphics.setColor(COLOR_TEXT);
                        } else {
                            graphics.setColor(COLOR_PANEL);
                        }

                        graphics.fillRect(3, itemY - 16, 42, 16);
                        drawMultiline(graphics, missionTitles[item], 24, itemY - 15, (byte) 1);
                        itemY += 17;
                        ++listRow;
                    }

                    if (panelState != 0) {
                        drawTextAligned(graphics, briefingTitle, 88, 28, (byte) 1);
                        // Once the panel has left state 0 the highlighted mission's briefing is
                        // wrapped against the right edge at x 118.
                        drawWrapped(graphics, briefingLines[selectedMission], 54 + 4, 28 + 10, 118);
                    }

                    hudIcons.drawFrame(graphics, 12, 46, 27);
                    hudIcons.drawFrame(graphics, 13, 46, 105);
                    hudIcons.drawFrame(graphics, 28, 2, 22);
                    hudIcons.drawFrame(graphics, 29, 2, 112);
                    hudIcons.drawFrame(graphics, 30, 59 - 3 + panelSlideX, 26);
                    hudIcons.drawFrame(graphics, 31, 59 - 3 + panelSlideX, 108);
                    // slide the briefing panel open
                    if (panelState == 0) {
                        // Each frame closes half the gap to 66 plus one pixel: 0, 34, 51, 59, 63,
                        // 65, 66, so the panel is open after six frames and the list then takes
                        // keys.
                        panelSlideX += (71 - 5 - panelSlideX >> 1) + 1;
                        if (panelSlideX >= 71 - 5) {
                            panelSlideX = 66;
                            panelState = 1;
                        }
                    }

                    // Only the mission menu and the exit question draw the dialog box on top.
                    if (panelState != 2 && panelState != 3) {
                        break;
                    }

                    drawMessage(graphics);
                    break;
                case SCREEN_SAVE_SLOTS: {
                    clearScreen(graphics);
                    drawTitle(graphics, slotLoadMode ? TEXT_LOAD : SAVE_LABEL);
                    // Slots are 32-pixel boxes placed 36 pixels apart, starting at y 16.
                    int slotY = 16;
                    for (int i = 0; i < saveSlots; i++) {
                        drawBox(graphics, i == currentSlot ? COLOR_PANEL : COLOR_TEXT, 7, slotY, 118, 32);
                        textBuffer.setLength(0);
                        textBuffer.append(TEXT_SLOT).append(i + 1);
                        graphics.setColor(0);
                        graphics.drawRect(7, slotY, 27, 8);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(8, slotY + 1, 26, 7);
                        drawText(graphics, textBuffer, 9, slotY + 1);
                        if (saveTimes[i] != -1L) {
                            date.setTime(saveTimes[i]);
                            calendar.setTime(date);
                            textBuffer.setLength(0);
                            // Date and time are appended without zero padding, so 5 minutes past 9
                            // shows as 9:5 followed by the seconds.
                            textBuffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/').append(calendar.get(Calendar.YEAR)).append(' ').append(calendar.get(Calendar.HOUR_OF_DAY)).append(':').append(calendar.get(Calendar.MINUTE)).append(':').append(calendar.get(Calendar.SECOND));
                            drawText(graphics, textBuffer, 37, slotY + 1);
                            // A saved difficulty of -1 or 0 shows the mission count. In
                            // single-player saves (0) saveMissions indexes missionTitles; in
                            // multiplayer saves (1) it indexes multiplayerNames. Any other value
                            // shows only the date.
                            switch (saveModes[i]) {
                                case -1:
                                    textBuffer.setLength(0);
                                    textBuffer.append(TEXT_MISSIONS_COMPLETED).append(missionsCompleted[i]);
                                    drawText(graphics, textBuffer, 9, slotY + 9);
                                    textBuffer.setLength(0);
                                    textBuffer.append(TEXT_HEADQUARTER);
                                    drawWrapped(graphics, textBuffer, 9, slotY + 16, 121);
                                    break;
                                case 0:
                                    textBuffer.setLength(0);
                                    textBuffer.append(TEXT_MISSIONS_COMPLETED).append(missionsCompleted[i]);
                                    drawText(graphics, textBuffer, 9, slotY + 9);
                                    textBuffer.setLength(0);
                                    textBuffer.append(TEXT_SINGLE_PLAYER);
                                    drawText(graphics, textBuffer, 9, slotY + 16);
                                    textBuffer.setLength(0);
                                    textBuffer.append((Object) missionTitles[saveMissions[i]]);
                                    drawText(graphics, textBuffer, 9, slotY + 23);
                                    break;
                                case 1:
                                    textBuffer.setLength(0);
                                    textBuffer.append(TEXT_MULTIPLAYER);
                                    drawText(graphics, textBuffer, 9, slotY + 9);
                                    textBuffer.setLength(0);
                                    textBuffer.append((Object) multiplayerNames[saveMissions[i]]);
                                    drawText(graphics, textBuffer, 9, slotY + 16);
                                    break;
                            }
                        } else {
                            drawTextAligned(graphics, emptyLabel, centerX, slotY + 12, (byte) 1);
                        }
                        slotY += 36;
                    }

                    if (slotDialogState != 0) {
                        drawMessage(graphics);
                    }
                    break;
                }
                case SCREEN_KEYS:
                    clearScreen(graphics);
                    drawTitle(graphics, TEXT_KEYS);
                    graphics.translate(0, 12);
                    drawInfoBox(graphics, null, keysText);
                    graphics.translate(0, -12);
                    break;
                case SCREEN_WIPE: {
                    // wipe transition before switching to the next screen
                    int wipeWidth = wipeProgress;
                    graphics.setColor(0);
                    for (int y = 0; y < screenHeight; y += 2) {
                        graphics.fillRect(0, y, wipeWidth, 1);
                        graphics.fillRect(screenWidth - wipeWidth, screenHeight - y - 1, wipeWidth, 1);
                        wipeWidth++;
                        if (wipeWidth >= screenWidth) {
                            wipeWidth = screenWidth;
                        }
                    }

                    // Ten pixels per frame, so a 128-pixel wide screen wipes in 13 frames before
                    // setState builds the next screen.
                    wipeProgress += 10;
                    if (wipeProgress >= screenWidth) {
                        setState(nextScreen, true);
                    }
                    break;
                }
                case SCREEN_SCROLLER: {
                    clearScreen(graphics);
                    graphics.setFont(font);
                    int y = creditY;
                    // Lines are fontHeight apart, and the colour list's length decides how many
                    // lines are drawn.
                    for (int i = 0; i < creditColors.length; y += fontHeight, i++) {
                        graphics.setColor(creditColors[i]);
                        graphics.drawString(creditLines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
                    }

                    // Credits scroll up 1 pixel per frame. When the block is fully above the top,
                    // looping credits restart from the bottom edge; otherwise wipeToScreen(1) is
                    // called.
                    if (creditY < -creditHeight - fontHeight) {
                        if (creditLoop) {
                            creditY = screenHeight;
                        } else {
                            wipeToScreen(SCREEN_MAIN_MENU);
                        }
                    } else {
                        creditY--;
                    }
                    break;
                }
            }

            // Full clip restored before the corner arrows, which every screen shares.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (leftArrowVisible) {
                hudIcons.drawFrame(graphics, 13, 3, screenHeight - 9);
            }

            if (primaryArrowVisible) {
                hudIcons.drawFrame(graphics, 14, screenWidth - 8, screenHeight - 11);
            } else if (secondaryArrowVisible) {
                hudIcons.drawFrame(graphics, 13, screenWidth - 12, screenHeight - 9);
            }
        } catch (Exception err) {
        }
    }


    /**
     * Paints and flushes at once on the calling thread; updateBar uses it while loadResources
     * holds the game thread, when the frame loop cannot paint.
     */
    public void repaintNow() {
        paintScreen(screenGraphics);
        flushGraphics();
    }


   // Key codes: 0 up, 1 down, 2 left, 3 right, 4 select, 5 back
   public void handleKey( int key ) {
      switch( screenState ) {
         case SCREEN_SPLASH:
            // Any key skips to the next splash image; after the last one the looping intro roll
            // starts.
            frameTimer = 0;
            frameIndex++;
            if( frameIndex == frameImages.length ) {
               loadScrollText( 5 );
            }
            break;

         case SCREEN_MAIN_MENU:
            switch( key ) {
               case 0:
                  if( menuIndex > 0 ) {
                     menuIndex--;
                     // Sound 0 marks each menu cursor move.
                     playMusic( (byte) 0 );
                  } break;
               case 1:
                  if( menuIndex < (MAIN_MENU_ITEMS.length - 1) ) {
                     menuIndex++;
                     playMusic( (byte) 0 );
                  } break;
               case 4:
                  switch( menuIndex ) {
                     case 0: // single player
                        // A new campaign starts with only the first mission unlocked.
                        campaignProgress = 0;
                        wipeToScreen(SCREEN_MISSION_SELECT);
                        break;
                     case 1: // multiplayer
                        wipeToScreen(SCREEN_MULTIPLAYER);
                        break;
                     case 2: // load
                        wipeToScreen(SCREEN_SAVE_SLOTS);
                        // Neither wipeToScreen nor the wipe itself reads these, so they may be set
                        // after it; the slot screen reads them once it is built.
                        slotReturnScreen = SCREEN_MAIN_MENU;
                        slotLoadMode = true;
                        break;
                     case 3: // options
                        wipeToScreen(SCREEN_OPTIONS);
                        break;
                     case 4: // keys
                        wipeToScreen(SCREEN_KEYS);
                        break;
                     case 5: // credits
                        loadScrollText( 4 );
                        break;
                     case 6: // exit
                        Main.quit();
                        break;
                     default:
                        break;
                  } break;
               default:
                  break;
            } break;

         case SCREEN_MULTIPLAYER:
            switch( key ) {
               case 0: moveMessageCursor( -1 ); break;
               case 1: moveMessageCursor( 1 ); break;
               case 4:
                  // The last line is Back; any other line's index is the multiplayer map to start.
                  if( menuCursor < (menuLabels.length - 1) ) {
                     setMission( gameMode, (byte) menuCursor );
                     // setState first creates the armies and loads resources, which startLevel
                     // then fills from the level data.
                     setState(SCREEN_BATTLE, true );
                     startLevel( false );
                     break;
                  }
                  wipeToScreen(SCREEN_MAIN_MENU);
                  break;
               case 5: wipeToScreen(SCREEN_MAIN_MENU); break;
               default: break;
            } break;

         case SCREEN_OPTIONS: {
            boolean changed = false;
            switch( key ) {
               case 0: moveMessageCursor( -1 ); break;
               case 1: moveMessageCursor( 1 ); break;
               case 2:
               case 3:
                  switch( menuCursor ) {
                     case 0: musicOn = !musicOn; changed = true; break;
                     case 1: vibrateOn = !vibrateOn; changed = true; break;
                     case 2:
                        // Left steps back and right forward through difficulties 0 to 3, wrapping
                        // at both ends.
                        difficulty += key == INPUT_LEFT ? -1 : 1;
                        if( difficulty < 0 ) {
                           difficulty = 3;
                        } else if( difficulty > 3 ) {
                           difficulty = 0;
                        }
                        changed = true;
                        break;
                     default: break;
                  } break;
               case 4:
                  switch( menuCursor ) {
                     case 0: musicOn = !musicOn; changed = true; break;
                     case 1: vibrateOn = !vibrateOn; changed = true; break;
                     case 2:
                        // Select only steps forward, wrapping from 3 back to 0.
                        difficulty++;
                        difficulty %= 4;
                        changed = true;
                        break;
                     case 3:
                        saveSettings();
                        wipeToScreen(SCREEN_MAIN_MENU);
                        break;
                     default: break;
                  } break;
               case 5:
                  saveSettings();
                  wipeToScreen(SCREEN_MAIN_MENU);
                  break;
               default: break;
            }
            // Labels are rewritten after any change so the dialog shows the new values.
            if( changed ) {
               showOptionsMenu();
            } break;
         }

         case SCREEN_BATTLE:
            // A key pressed while the player may act cuts short any speech bubble.
            if( canAct() ) {
               bubbleAge = 0;
               bubbleDuration = 0;
            }
            switch( battleView ) {
               case 0:
                  // Back opens the pause menu from any battle state while the map is shown.
                  if( key == INPUT_BACK ) {
                     setPaused( true );
                     return;
                  }
                  switch( battleState ) {
                     case 2:
                        // With a unit chosen but its menu not open yet, only the next-unit key
                        // works.
                        if( key == INPUT_NEXT_UNIT && !currentArmy.aiControlled ) {
                           selectUnit( currentArmy.nextUnit( selectedUnit ), true );
                        } break;

                     case 6:
                        switch( key ) {
                           // Select during a walk jumps the unit to its destination at once.
                           case 4: finishMove(); break;
                           case 7:
                              if( !currentArmy.aiControlled ) {
                                 Fighter next = currentArmy.nextUnit( selectedUnit );
                                 if( next != null ) {
                                    finishMove();
                                    selectUnit( next, true );
                                 } else {
                                    vibratePhone( shakeStrength, 10 );
                                    playMusic( (byte) 6 );
                                 }
                              } break;
                           default: break;
                        } break;

                     case 12:
                        advanceMessage();
                        break;

                     default:
                        if( controlMode == 0 ) {
                           switch( key ) {
                              case 4:
                                 handleSelectKey();
                                 break;
                              case 6:
                                 nextArmy();
                                 break;
                              case 7: {
                                 Fighter next = currentArmy.nextUnit( selectedUnit );
                                 if( next == null ) {
                                    vibratePhone( shakeStrength, 10 );
                                    playMusic( (byte) 6 );
                                    break;
                                 }
                                 selectUnit( next, true );
                                 break;
                              }
                              case 8:
                                 playMusic( (byte) 0 );
                                 openTeamScreen();
                                 break;
                              default:
                                 // In state 11 direction keys move or reposition the action menu
                                 // instead of the cursor.
                                 if( battleState == 11 ) {
                                    handleMenuKey( key );
                                    break;
                                 }
                                 if( cursorEnabled ) {
                                    startCursorMove( key );
                                 } break;
                           }
                        } break;
                  } break;

               case 1:
                  // Phase 1 waits for the level to finish loading, which is signalled by
                  // screenReady, before a key starts the turn.
                  if( screenReady ) {
                     resetTurn();
                  } break;

               case 2: // loadout view
                  switch( key ) {
                     case 0:
                        // findUnitFrom steps backward or forward through the army from the shown
                        // unit.
                        activeUnit = currentArmy.findUnitFrom( activeUnit, -1, false );
                        playMusic( (byte) 0 );
                        break;
                     case 1:
                        activeUnit = currentArmy.findUnitFrom( activeUnit, 1, false );
                        playMusic( (byte) 0 );
                        break;
                     case 2:
                        if( infoTab > 0 ) {
                           infoTab--;
                           playMusic( (byte) 0 );
                        } break;
                     case 3:
                        // Two tabs, weapon and items, as listed in ITEM_TABS.
                        if( infoTab < (ITEM_TABS.length - 1) ) {
                           infoTab++;
                           playMusic( (byte) 0 );
                        } break;
                     case 5:
                     // Back or the team key returns to the map with its usual arrows.
                     case 8:
                        setLeftArrow( true );
                        setSecondaryArrow( true );
                        setPrimaryArrow( false );
                        battleView = 0;
                        break;
                     default: break;
                  } break;

               // Any key closes the map overlay or the briefing.
               case 3:
                  battleView = 0;
                  break;

               case 4:
                  battleView = 0;
                  break;

               case 6: // pause menu
                  switch( key ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        switch( menuCursor ) {
                           case 0:
                              // Resume, End Turn, Show Map and Briefing close the pause menu here,
                              // and openTeamScreen closes it itself; map and briefing rebuild the
                              // minimap before showing.
                              setPaused( false );
                              break;
                           case 1:
                              setPaused( false );
                              nextArmy();
                              break;
                           case 2:
                              openTeamScreen();
                              break;
                           case 3:
                              setPaused( false );
                              buildMinimap();
                              battleView = 3;
                              break;
                           case 4:
                              setPaused( false );
                              buildMinimap();
                              battleView = 4;
                              break;
                           case 5:
                           case 6:
                              setState(SCREEN_SAVE_SLOTS, false );
                              slotReturnScreen = SCREEN_BATTLE;
                              // Pause-menu items 5 and 6 share the slot screen. slotLoadMode picks
                              // loading for item 5 and saving for item 6. Passing false keeps the
                              // level loaded so it can be resumed.
                              slotLoadMode = menuCursor == 5;
                              break;
                           case 7:
                              // Exit asks first; the answer is handled in battleView 7.
                              setMessage( TEXT_REALLY_EXIT, YES_NO_OPTIONS );
                              battleView = 7;
                              break;
                           default: break;
                        } break;
                     case 5:
                        setPaused( false );
                        break;
                     default: break;
                  } break;

               case 7: // exit confirmation
                  switch( key ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        if( menuCursor == REPLY_YES ) {
                           // Campaign battles return to mission select, multiplayer battles to the
                           // main menu.
                           wipeToScreen( gameMode == 0 ? (byte) 5 : (byte) 1 );
                           break;
                        }
                        // No, or back, returns to the pause menu.
                        setPaused( true );
                        break;
                     case 5:
                        setPaused( true );
                        break;
                     default: break;
                  } break;

               default: break;
            } break;

         case SCREEN_MISSION_SELECT:
            switch( panelState ) {
               case 1: {
                  boolean changed = false;
                  switch( key ) {
                     case 0:
                        // Up moves the highlight and scrolls the list up once it leaves the top
                        // row.
                        if( selectedMission > 0 ) {
                           playMusic( (byte) 0 );
                           selectedMission--;
                           if( selectedMission < firstVisibleMission ) {
                              firstVisibleMission--;
                           }
                           changed = true;
                        } break;
                     case 1: {
                        // The cursor can reach the highest unlocked slot, campaignProgress, but
                        // never past slot 7.
                        byte maxSlot = campaignProgress < 8 ? campaignProgress : 7;
                        if( selectedMission < maxSlot ) {
                           playMusic( (byte) 0 );
                           selectedMission++;
                           // firstVisibleMission is the first visible row and the list shows 5
                           // rows. Scroll down once the cursor passes the bottom row.
                           if( selectedMission >= (firstVisibleMission + listRows) ) {
                              firstVisibleMission++;
                           }
                           changed = true;
                        } break;
                     }
                     case 4:
                        // Select opens the mission menu and back the exit question; both hide the
                        // right arrow while open.
                        setMessage( TEXT_SINGLE_PLAYER, MISSION_MENU_ITEMS );
                        setPrimaryArrow( false );
                        panelState = 2;
                        break;
                     case 5:
                        setMessage( TEXT_REALLY_EXIT, YES_NO_OPTIONS );
                        setPrimaryArrow( false );
                        panelState = 3;
                        break;
                     default: break;
                  }
                  if( changed ) {
                     // The scroll bar position is scaled from the slot index. With 5 titles and
                     // scrollThumbHeight 85, slot 2 gives 2 * (68 - 85) / 4 = -8. The result is
                     // negative whenever scrollThumbHeight is above 68.
                     scrollBarOffset = selectedMission * (68 - scrollThumbHeight) / ( missionTitles.length - 1 );
                  } break;
               }

               case 2:
                  switch( key ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        switch( menuCursor ) {
                           case 0: // start
                              // Starts the highlighted mission in campaign mode.
                              setMission( (byte) 0, selectedMission );
                              setState(SCREEN_BATTLE, true );
                              startLevel( false );
                              break;
                           case 1: // resume
                              setPrimaryArrow( true );
                              panelState = 1;
                              break;
                           case 2: // save
                           case 3: // load
                              // Save and load both go to the slot screen, which returns here
                              // afterwards.
                              wipeToScreen(SCREEN_SAVE_SLOTS);
                              slotReturnScreen = SCREEN_MISSION_SELECT;
                              slotLoadMode = menuCursor == 3;
                              break;
                           case 4: // to main menu
                              setMessage( TEXT_REALLY_EXIT, YES_NO_OPTIONS );
                              panelState = 3;
                              break;
                           default: break;
                        } break;
                     default: break;
                  } break;

               case 3:
                  switch( key ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        if( menuCursor == REPLY_YES ) {
                           wipeToScreen(SCREEN_MAIN_MENU);
                           break;
                        }
                        setPrimaryArrow( true );
                        panelState = 1;
                        break;
                     default: break;
                  } break;

               default: break;
            } break;

         case SCREEN_SAVE_SLOTS:
            switch( slotDialogState ) {
               case 0:
                  switch( key ) {
                     case 0:
                        // Up and down move between the slots.
                        if( currentSlot > 0 ) {
                           currentSlot--;
                           playMusic( (byte) 0 );
                        } break;
                     case 1:
                        if( currentSlot < saveSlots - 1 ) {
                           currentSlot++;
                           playMusic( (byte) 0 );
                        } break;
                     case 4:
                        if( slotLoadMode ) {
                           // Loading needs a used slot; an empty one only buzzes.
                           if( saveTimes[ currentSlot ] != -1L ) {
                              slotDialogState = 2;
                              setMessage( TEXT_REALLY_LOAD, YES_NO_OPTIONS );
                              break;
                           }
                           vibratePhone( shakeStrength, 10 );
                           playMusic( (byte) 6 );
                           break;
                        }
                        // Saving over a used slot asks first; an empty slot is written at once.
                        if( saveTimes[ currentSlot ] != -1L ) {
                           slotDialogState = 1;
                           setMessage( TEXT_OVERWRITE, YES_NO_OPTIONS );
                           break;
                        }
                        showSaveResult();
                        break;
                     case 5:
                        if( slotReturnScreen == SCREEN_BATTLE ) { // back into the running level
                           releaseResources();
                           screenState = SCREEN_BATTLE;
                           setPaused( true );
                           screenReady = true;
                           break;
                        }
                        // Otherwise go back through wipeToScreen to the screen that opened the
                        // slot list, which is main menu 1 or mission select 5.
                        wipeToScreen( slotReturnScreen );
                        break;
                     default: break;
                  } break;

               case 1:
               case 2:
                  switch( key ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        // State 1 is the overwrite question, state 2 the load question.
                        if( slotDialogState == 1 ) { // overwrite confirmation
                           if( menuCursor == REPLY_YES ) {
                              showSaveResult();
                              break;
                           }
                           slotDialogState = 0;
                           break;
                        }
                        if( menuCursor == REPLY_YES ) { // load confirmed
                           if( slotReturnScreen == SCREEN_BATTLE ) {
                              // free the running level's resources before loading
                              screenState = SCREEN_BATTLE;
                              releaseResources();
                              screenReady = true;
                              screenState = SCREEN_SAVE_SLOTS;
                           }
                           // A false result from readSlot is treated as a successful load, and only
                           // then is "Loaded" shown. A true result leaves slotDialogState at 2.
                           if( !readSlot( currentSlot, false ) ) {
                              setMessage( TEXT_LOADED, okOptions );
                              slotDialogState = 4;
                           } break;
                        }
                        slotDialogState = 0;
                        break;
                     default: break;
                  } break;

               case 3:
                  if( key == INPUT_SELECT ) {
                     slotDialogState = 0;
                     // Once the save result is closed, the slot header is read again so the list
                     // shows the new entry.
                     readSlot( currentSlot, true );
                  } break;

               case 4:
                  if( key == INPUT_SELECT ) {
                     // After a load without level state, the campaign resumes at mission select.
                     wipeToScreen(SCREEN_MISSION_SELECT);
                  } break;

               default: break;
            } break;

         case SCREEN_KEYS:
            switch( key ) {
               case 5:
                  wipeToScreen(SCREEN_MAIN_MENU);
                  break;
               default: break;
            } break;

         case SCREEN_WIPE:
            // Any key skips the rest of the wipe.
            setState( nextScreen, true );
            break;

         case SCREEN_SCROLLER:
            // The looping intro roll ends on any key, the one-shot credits only on back.
            if( key != INPUT_BACK && !creditLoop ) {
               break;
            }
            wipeToScreen(SCREEN_MAIN_MENU);
            break;

         default: break;
      }
   }


   // Frees what the current screen has loaded
   public synchronized void releaseResources() {
      screenReady = false;
      switch( screenState ) {
         case SCREEN_SPLASH:
            frameImages = null;
            break;

         case SCREEN_MAIN_MENU:
            menuBackground = null;
            break;

         case SCREEN_MULTIPLAYER:
         case SCREEN_OPTIONS:
            clearMessageMenu();
            break;

         case SCREEN_BATTLE:
            // Battle release clears the message, every sheet, table and text list, the armies,
            // every unit and object reference, the map arrays and the effect pools.
            clearMessage();
            terrainTiles = null;
            doorImage = null;
            mapCursorSheet = null;
            rocketSheet = null;
            humanSheet = null;
            alienSheet = null;
            effectSheet = null;
            weaponIcons = null;
            slotIcons = null;
            portraitSheet = null;
            weaponRange = null;
            attackPower = null;
            maxAmmo = null;
            ammoPerShot = null;
            apCostTable = null;
            hitChance = null;
            blastRadius = null;
            weaponShake = null;
            armourValues = null;
            scannerRanges = null;
            healAmounts = null;
            apBonuses = null;
            weaponNames = null;
            armourNames = null;
            scannerNames = null;
            healKitNames = null;
            apBonusNames = null;
            humanNames = null;
            alienNames = null;
            colorTable = null;
            moveMessages = null;
            fireShouts = null;
            hitShouts = null;
            missMessages = null;
            barrelShouts = null;
            healShouts = null;
            actionNames = null;
            rewardMessages = null;
            debrisPages = null;
            effects = null;
            projectilePaths = null;
            shotPath = null;
            buildings = null;
            armies = null;
            currentArmy = null;
            viewerArmy = null;
            selectedUnit = null;
            infoUnit = null;
            unitBeforeScript = null;
            lastRemovedUnit = null;
            attackers = null;
            attackedUnit = null;
            target = null;
            // -1 rather than null, meaning no door in use.
            usedDoorIndex = -1;
            missionTriggers = null;
            activeTrigger = null;
            doorStates = null;
            minimapImage = null;
            submenuActions = null;
            submenuHighlight = null;
            messagePages = null;
            bubbleText = null;
            bubbleUnit = null;
            tipUnit = null;
            tipText = null;
            cells = null;
            pathDirections = null;
            panPath = null;
            break;

         case SCREEN_SAVE_SLOTS:
            missionsCompleted = null;
            saveModes = null;
            saveMissions = null;
            saveTimes = null;
            calendar = null;
            date = null;
            break;

         case SCREEN_KEYS:
            keysText = null;
            keysTitle = null;
            break;

         case SCREEN_SCROLLER:
            creditLines = null;
            creditColors = null;
            break;

         default:
            break;
      }
   }


   /**
    * Switches to screen, first releasing the old screen when release is true, then clears all
    * corner arrows and loads what the new screen needs. It shares the object's lock with
    * releaseResources.
    */
   public synchronized void setState( byte screen, boolean release ) {
      if( release ) {
         releaseResources();
      }
      screenState = screen;
      setLeftArrow( false );
      setSecondaryArrow( false );
      setPrimaryArrow( false );
      switch( screenState ) {
         case SCREEN_SPLASH:
            // Two splash images from resources 0 and 1.
            frameImages = new Image[ 2 ];
            frameImages[ 0 ] = loadImage( 0, this );
            frameImages[ 1 ] = loadImage( 1, this );
            frameIndex = 0;
            frameTimer = 0;
            break;

         case SCREEN_MAIN_MENU:
            setLeftArrow( true );
            menuBackground = loadImage( 2, this );
            menuIndex = 0;
            // Arrows bob two pixels either way, one step every three paints.
            startShake( 2, 3 );
            break;

         case SCREEN_MULTIPLAYER:
            setLeftArrow( true );
            setPrimaryArrow( true );
            gameMode = 1;
            // One line per multiplayer map plus Back; the layout is computed when the last line is
            // added.
            initMessage( TEXT_MULTIPLAYER, multiplayerNames.length + 1 );
            for( int i = 0; i < multiplayerNames.length; i++ ) {
               setMessageLine( i, multiplayerNames[ i ].toString(), false );
            }
            setMessageLine( multiplayerNames.length, TEXT_BACK, true );
            break;

         case SCREEN_OPTIONS:
            setLeftArrow( true );
            setPrimaryArrow( true );
            initMessage( TEXT_OPTIONS, 4 );
            showOptionsMenu();
            break;

         case SCREEN_BATTLE:
            // battleView 1 shows the loading bar while loadResources runs; screenReady stays false
            // until startLevel finishes.
            battleView = 1;
            loadResources();
            armies = new AiController[ 2 ];
            armies[ 0 ] = new AiController();
            armies[ 1 ] = new AiController();
            buildings = new Vector();
            attackPending = false;
            attackers = new Vector();
            // Room for eight path steps.
            pathDirections = new byte[ 8 ];
            unitBeforeScript = null;
            lastRemovedUnit = null;
            usedDoorIndex = -1;
            timerStartTurn = 0;
            timerTurns = 0;
            timerRunning = false;
            timerShown = false;
            break;

         case SCREEN_MISSION_SELECT: {
            setLeftArrow( true );
            setPrimaryArrow( true );
            // This assumes missionTitles holds at least two entries, because one entry would divide
            // by zero. With 5 titles, the spacing is 340 / 4 = 85.
            scrollThumbHeight = 340 / ( missionTitles.length - 1 );
            scrollBarOffset = 0;
            selectedMission = 0;
            firstVisibleMission = 0;
            panelSlideX = 0;
            // move the cursor silently to the last unlocked mission; the list takes keys in panel
            // state 1, and state 0 then slides the briefing panel open
            panelState = 1;
            boolean savedMusicOn = musicOn;
            musicOn = false;
            // campaignProgress is the count of presses. Case 1 of the mission list caps
            // selectedMission at 7, so any press past that changes nothing.
            for( int i = 0; i < campaignProgress; i++ ) {
               handleKey( 1 );
            }
            musicOn = savedMusicOn;
            panelState = 0;
            break;
         }

         case SCREEN_SAVE_SLOTS:
            setLeftArrow( true );
            setPrimaryArrow( true );
            slotDialogState = 0;
            // One entry per slot, filled by header-only reads; a slot without a store is marked
            // empty.
            missionsCompleted = new byte[ saveSlots ];
            saveModes = new byte[ saveSlots ];
            saveMissions = new byte[ saveSlots ];
            saveTimes = new long[ saveSlots ];
            calendar = Calendar.getInstance();
            date = new Date();
            currentSlot = 0;
            for( int i = 0; i < saveSlots; i++ ) {
               readSlot( i, true );
            }
            break;

         case SCREEN_KEYS:
            try {
               // Resource 6 starts with one byte this screen does not use, then the keys text.
               DataInputStream in = openResource( 6, this );
               in.readByte();
               keysText = readString( in );
               keysTitle = new StringBuffer( TEXT_KEYS );
               in.close();
            } catch( IOException e ) {}
            setPrimaryArrow( true );
            break;

         case SCREEN_SCROLLER:
            // Only the one-shot credits show the right arrow.
            if( !creditLoop ) {
               setPrimaryArrow( true );
            } break;

         default:
            break;
      }
      // Battle setup sets screenReady itself when loading ends, because handleKey phase 1 waits
      // on it.
      if( screenState != SCREEN_BATTLE ) {
         screenReady = true;
      }
   }


   /**
    * Shows the pause menu when pause is true, or returns to the map view when false. It acts only
    * in battle views 0, 6 and 7, so the team screen, overlays and loading view are left alone.
    */
   public void setPaused( boolean pause ) {
      if( screenState == SCREEN_BATTLE && (battleView == 0 || battleView == 6 || battleView == 7) ) {
         setLeftArrow( true );
         setPrimaryArrow( false );
         setSecondaryArrow( !pause );
         if( pause ) {
            setMessage( TEXT_PAUSE, PAUSE_MENU_ITEMS );
            battleView = 6;
            // "End Turn" and "Save Game" are only offered when allowed
            menuEnabled[ 1 ] = menuEnabled[ 6 ] = canAct();
            // Briefing is offered only in campaign levels.
            menuEnabled[ 4 ] = gameMode == 0;
         } else {
            battleView = 0;
         }
         // gamePaused follows the pause menu being shown.
         gamePaused = pause;
      }
   }


   /**
    * The platform calls this when the canvas is shown, and hideNotify when it is hidden; both
    * pause a running battle.
    */
   public void showNotify() {
      setPaused( true );
   }


   public void hideNotify() {
      setPaused( true );
   }


   /**
    * Loads data shared by all screens: the bitmap font, the system font, the random source, then
    * from /res0.dat the HUD sheet, mission titles, briefings and multiplayer names in that order,
    * and finally the sounds. A failure inside the try block stops loading there and leaves the
    * later fields null.
    */
   public void initGame( Object resource ) {
      loadFontData( resource );
      font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
      fontHeight = font.getHeight();
      random = new Random( System.currentTimeMillis() );
      textBuffer = new StringBuffer();
      try {
         DataInputStream in = new DataInputStream( getClass().getResourceAsStream( RES_FILE_0 ) );
         hudIcons = new SpriteSheet( in );
         missionTitles = readStrings( in );
         briefingLines = readStrings( in );
         multiplayerNames = readStrings( in );
         in.close();
         loadMusic();
      } catch( Exception e ) {}
   }


   /**
    * Rewrites the four options lines from the current values; the last call lays the dialog out.
    */
   public void showOptionsMenu() {
      setMessageLine( 0, TEXT_SOUNDS + (musicOn ? TEXT_ON : TEXT_OFF), false );
      setMessageLine( 1, TEXT_VIBRA + (vibrateOn ? TEXT_ON : TEXT_OFF), false );
      setMessageLine( 2, TEXT_LEVEL + DIFFICULTY_NAMES[ difficulty ], false );
      setMessageLine( 3, TEXT_BACK, true );
   }

    
    /**
     * Writes the current slot, shows the matching result text and sets slotDialogState to 3.
     * writeSlot returns 0, 1 or 2, and each value indexes saveResultMessages, so a new result code
     * needs a new message at the same index.
     */
    public void showSaveResult() {
        // Game state is written only when slotReturnScreen is 4. Any other slotReturnScreen stores
        // just the header: time, save type and a false flag.
        final byte b = this.writeSlot(this.currentSlot, this.slotReturnScreen == SCREEN_BATTLE);
        this.setMessage(GameScreen.saveResultMessages[b], GameScreen.okOptions);
        this.slotDialogState = 3;
        // On a general error the slot's store is removed, so the list shows that slot as empty.
        if (b == 2) {
            this.deleteRecord(GameScreen.RECORD_SLOT + this.currentSlot);
        }
    }

    
    /**
     * Writes sounds, vibra and difficulty to the settings store; loadSettings reads them in the
     * same order. Any failure is ignored.
     */
    public void saveSettings() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(GameScreen.musicOn);
            dataOutputStream.writeBoolean(GameScreen.vibrateOn);
            dataOutputStream.writeByte(GameScreen.difficulty);
            this.writeRecord(GameScreen.RECORD_CONFIG, byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }

    
    /**
     * Reads the settings store. A missing store gives sounds and vibra on and difficulty 1; any
     * other failure leaves the values as they were.
     */
    public void loadSettings() {
        try {
            final RecordStore open = RecordStore.openRecordStore(GameScreen.RECORD_CONFIG, false);
            // The store holds a single record, fetched through the first id of an enumeration.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(open.enumerateRecords(null, null, false).nextRecordId()));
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
     * flag is true, gameMode, missionIndex and the saveState payload. readSlot depends on this
     * exact order. The return value is 0 on success, 1 when storage is full and 2 on any other
     * error.
     */
    public byte writeSlot(final int currentSlot, final boolean withState) {
        byte result = 0;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(System.currentTimeMillis());
            // This header byte is campaignProgress; readSlot reads it into missionsCompleted and
            // restores it on a full load.
            dataOutputStream.writeByte(this.campaignProgress);
            dataOutputStream.writeBoolean(withState);
            if (withState) {
                // gameMode and missionIndex are written here for the slot list, and saveState
                // writes them again at its start so loadState can read its own copy.
                dataOutputStream.writeByte(this.gameMode);
                dataOutputStream.writeByte(this.missionIndex);
                this.saveState(dataOutputStream);
            }
            this.writeRecord(GameScreen.RECORD_SLOT + currentSlot, byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        }
        catch (RecordStoreFullException ex) {
            // Thrown by writeRecord when the data does not fit, or by the store itself.
            result = 1;
        }
        catch (Exception ex2) {
            result = 2;
        }
        return result;
    }

    
    /**
     * Reads a slot's header into the slot arrays and, unless headerOnly, also restores
     * campaignProgress and, when the save carries level state, the whole level through loadState.
     * Returns whether the save carries level state; a missing store marks the slot empty and other
     * errors leave the arrays unchanged.
     */
    public boolean readSlot(final int slot, final boolean headerOnly) {
        boolean hasState = false;
        try {
            final RecordStore store = RecordStore.openRecordStore(GameScreen.RECORD_SLOT + slot, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.saveTimes[slot] = dataInputStream.readLong();
            this.missionsCompleted[slot] = dataInputStream.readByte();
            hasState = dataInputStream.readBoolean();
            if (hasState) {
                // The byte stored as gameMode is read into saveModes, and missionIndex
                // into saveMissions.
                this.saveModes[slot] = dataInputStream.readByte();
                this.saveMissions[slot] = dataInputStream.readByte();
            }
            else {
                this.saveModes[slot] = -1;
            }
            if (!headerOnly) {
                // campaignProgress comes back before loadState rebuilds the level.
                this.campaignProgress = this.missionsCompleted[slot];
                if (hasState) {
                    this.loadState(dataInputStream);
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            store.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex2) {
            this.saveTimes[slot] = -1L;
        }
        catch (Exception ex) {}
        return hasState;
    }

    
    /**
     * Removes the named store if it exists; opening it without create throws for a missing store,
     * and every error is ignored.
     */
    public void deleteRecord(final String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    
    /**
     * Stores data as the only record of the named store, creating the store when needed. Throws
     * RecordStoreFullException when the data is larger than the store's current size plus its free
     * space.
     */
    public void writeRecord(final String storeName, final byte[] data) throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        if (data.length > recordStore.getSizeAvailable() + recordStore.getSize()) {
            // A store created just now by this open call is closed and removed again, so a failed
            // write does not leave an empty store behind.
            final int records = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            if (records == 0) {
                this.deleteRecord(storeName);
            }
            throw new RecordStoreFullException();
        }
        // Recreate the store so that it only ever holds the newest record
        if (recordStore.getNumRecords() > 0) {
            // A store can only be deleted once closed; it is then reopened fresh and empty.
            recordStore.closeRecordStore();
            this.deleteRecord(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        // An existing record is overwritten; otherwise data becomes the first record, which the
        // readers fetch through the first id of an enumeration.
        final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
        if (enumerateRecords.hasNextElement()) {
            recordStore.setRecord(enumerateRecords.nextRecordId(), data, 0, data.length);
        }
        else {
            recordStore.addRecord(data, 0, data.length);
        }
        recordStore.closeRecordStore();
    }

    
    /**
     * Switches to state 8 and remembers which screen follows it. wipeProgress restarts from 0.
     */
    public void wipeToScreen(final byte nextScreen) {
        this.setState(SCREEN_WIPE, true);
        this.nextScreen = nextScreen;
        this.wipeProgress = 0;
    }

    
    /**
     * Loads a text roll from resource: a line count byte, the lines, then a colour list whose
     * length sets how many lines are drawn, so it must not be longer than the line list. Resource
     * 4 is the one-shot credits reached through a wipe; any other resource starts a looping roll
     * at once.
     */
    public void loadScrollText(final int resource) {
        try {
            final DataInputStream stream = this.openResource(resource, this);
            this.creditLines = new String[stream.read()];
            for (int i = 0; i < this.creditLines.length; i++) {
                this.creditLines[i] = this.readString(stream).toString();
            }
            this.creditColors = this.readInts(stream);
            stream.close();
            this.creditHeight = this.creditLines.length * this.fontHeight;
            // The roll starts just below the screen and rises one pixel per frame.
            this.creditY = GameScreen.screenHeight;
            if (resource == 4) {
                this.creditLoop = false;
                this.setLeftArrow(true);
                this.wipeToScreen(SCREEN_SCROLLER);
            }
            else {
                this.creditLoop = true;
                this.setState(SCREEN_SCROLLER, true);
            }
        }
        catch (IOException ex) {}
    }

    
    /**
     * Sets the mode and mission that startLevel turns into a level id.
     */
    public void setMission(final byte gameMode, final byte missionIndex) {
        this.gameMode = gameMode;
        this.missionIndex = missionIndex;
    }

    
    public void startLevel(final boolean restoring) {
        // Level ids are missionIndex plus 17 when gameMode is 0, and plus 25 otherwise. Example:
        // gameMode 1 with missionIndex 2 gives level 27.
        final int n = this.missionIndex + ((this.gameMode == 0) ? 17 : 25);
        // When restoring, the armies are left as setState made them, because loadState fills them
        // afterwards.
        if (!restoring) {
            this.armies[0].init(this, 0, false);
            this.armies[1].init(this, 1, this.gameMode == 0);
        }
        // Builds the map and the trigger list for the level id.
        this.loadMissionScript(n);
        this.resetView();
        this.resetCamera();
        this.cursorFrame = 0;
        // Start trigger entries and the minimap apply only to a fresh level; loadState drops the
        // start trigger and builds the minimap itself.
        if (!restoring) {
            this.applyStartTrigger();
        }
        if (!restoring) {
            this.buildMinimap();
        }
        this.initMenu();
        this.initBubble();
        this.clearTip();
        this.effectsActive = false;
        // The level is ready, so the frame loop resumes and the loading view switches to its key
        // prompt.
        this.screenReady = true;
        this.restoring = restoring;
        // Multiplayer starts play at once; the campaign waits on the briefing for a key, which
        // calls resetTurn.
        if (this.gameMode != 0) {
            this.resetTurn();
        }
        else {
            this.setLeftArrow(true);
        }
    }

    
    /**
     * Enters the map view with the player in control. On a fresh level it also centres the camera,
     * makes army 0 the viewer, runs start triggers of kind 0 and hands the first turn to army 0; a
     * restored level keeps its loaded turn.
     */
    public void resetTurn() {
        this.setLeftArrow(true);
        this.setSecondaryArrow(true);
        this.startShake(1, 3);
        this.battleView = 0;
        this.controlMode = 0;
        this.gamePaused = false;
        if (!this.restoring) {
            this.battleState = 0;
            this.centerOn(this.mapWidth >> 1, this.mapHeight >> 1, false);
            this.viewerArmy = this.armies[0];
            this.viewerSide = 0;
            // Triggers are checked before switchArmy, so a start script that fires sets
            // scriptRunning and the turn banner waits until advanceScript ends the script.
            this.checkTrigger(0);
            this.turnCount = 0;
            this.switchArmy(0, false);
            this.setSelected(null);
        }
        // Sound 2 marks the start of play.
        this.playMusic((byte)2);
    }

    
    /**
     * Loads the battle data from /res1.dat in the file's fixed order, advancing the bar after each
     * item so the forty-three updateBar calls fill it exactly. An IOException stops loading there
     * and leaves the remaining fields null.
     */
    public void loadResources() {
        // The bar is 43 steps of one pixel plus a 2-pixel border, so barTotal is 45. barWidth
        // grows as updateBar is called.
        this.barTotal = 43 * (this.barScale = 1) + 2;
        this.barWidth = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(GameScreen.RES_FILE_1));
            this.terrainTiles = this.readImage(dataInputStream);
            this.updateBar();
            this.doorImage = this.readImage(dataInputStream);
            this.updateBar();
            this.mapCursorSheet = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.rocketSheet = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.humanSheet = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.alienSheet = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.effectSheet = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.weaponIcons = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.slotIcons = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.portraitSheet = new SpriteSheet(dataInputStream);
            this.updateBar();
            this.moveMessages = this.readStrings(dataInputStream);
            this.updateBar();
            this.fireShouts = this.readStrings(dataInputStream);
            this.updateBar();
            this.hitShouts = this.readStrings(dataInputStream);
            this.updateBar();
            this.missMessages = this.readStrings(dataInputStream);
            this.updateBar();
            this.barrelShouts = this.readStrings(dataInputStream);
            this.updateBar();
            this.healShouts = this.readStrings(dataInputStream);
            this.updateBar();
            this.actionNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.rewardMessages = this.readStrings(dataInputStream);
            this.updateBar();
            this.weaponNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.armourNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.scannerNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.healKitNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.apBonusNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.humanNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.alienNames = this.readStrings(dataInputStream);
            this.updateBar();
            this.colorTable = this.readInts(dataInputStream);
            this.updateBar();
            GameScreen.weaponRange = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.attackPower = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.maxAmmo = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.ammoPerShot = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.apCostTable = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.hitChance = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.blastRadius = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.weaponShake = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.armourValues = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.scannerRanges = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.healAmounts = this.readBytes(dataInputStream);
            this.updateBar();
            GameScreen.apBonuses = this.readBytes(dataInputStream);
            this.updateBar();
            this.sightTable = this.readBytes(dataInputStream);
            this.updateBar();
            this.walkTable = this.readBytes(dataInputStream);
            this.updateBar();
            this.tileBlendTable = this.readBytes(dataInputStream);
            this.updateBar();
            this.readFrames(dataInputStream);
            this.updateBar();
            this.clearMessage();
            this.updateBar();
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    
    /**
     * Draws the loading bar centred on barY: a 6-pixel high box barTotal wide with barWidth pixels
     * filled.
     */
    public void drawProgressBar(final Graphics graphics, final int barY) {
        final int barX = GameScreen.centerX - (this.barTotal >> 1);
        final int barTop = barY - 3;
        this.drawBox(graphics, COLOR_TEXT, barX, barTop, this.barTotal, 6);
        graphics.setColor(4474111);
        graphics.fillRect(barX + 1, barTop + 1, this.barWidth, 4);
    }

    
    /**
     * Draws the overlays for one map object at (x, y), translated so offsets are relative to its
     * cell. Visibility 0 or 1 for viewerSide shows mark corners, the unit sprite, status icons and
     * damage numbers; visibility 2 shows two fixed frames; any other value draws nothing.
     */
    public void drawTileMarkers(final Graphics graphics, final Structure structure, final int x, final int y) {
        graphics.translate(x, y);
        switch (structure.getVisibility(this.viewerSide)) {
            case 0:
            case 1: {
                if (structure.mark != -1) {
                    // Each mark uses four consecutive frames, one per corner. Example: mark 2
                    // draws frames 8 to 11. shakeOffset pushes the corners outward.
                    final int cornerFrame = structure.mark << 2;
                    this.hudIcons.drawFrame(graphics, cornerFrame, -GameScreen.shakeOffset, 2 - GameScreen.shakeOffset);
                    this.hudIcons.drawFrame(graphics, cornerFrame + 1, 11 + GameScreen.shakeOffset, 2 - GameScreen.shakeOffset);
                    this.hudIcons.drawFrame(graphics, cornerFrame + 2, -GameScreen.shakeOffset, 13 + GameScreen.shakeOffset);
                    this.hudIcons.drawFrame(graphics, cornerFrame + 3, 11 + GameScreen.shakeOffset, 13 + GameScreen.shakeOffset);
                }
                switch (structure.type) {
                    case 1: {
                        final Fighter fighter = (Fighter)structure;
                        fighter.draw(graphics, 0, 0);
                        // Status 1 shows frame 33 while the unit can still attack; status 2 shows
                        // two bobbing frames 32.
                        switch (fighter.status) {
                            case 1: {
                                if (fighter.canAttack()) {
                                    this.hudIcons.drawFrame(graphics, 33, 10, 1);
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.hudIcons.drawFrame(graphics, 32, 7 - (GameScreen.shakeOffset >> 1), -1 + GameScreen.shakeOffset);
                                this.hudIcons.drawFrame(graphics, 32, 9 + (GameScreen.shakeOffset >> 1), 3 - GameScreen.shakeOffset);
                                break;
                            }
                        }
                        // A recent hit shows the damage in a small box; near the top or left edge
                        // the box moves to the other side of the cell.
                        if (fighter.flashTimer > 0) {
                            final int numberX = (x > 5) ? -5 : 14;
                            final int numberY = (y > 5) ? -5 : 14;
                            this.textBuffer.setLength(0);
                            this.textBuffer.append(fighter.lastDamage);
                            this.hudIcons.drawFrame(graphics, 20, numberX, numberY);
                            this.drawTextAligned(graphics, this.textBuffer, numberX + 5, numberY + 1, (byte)1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.hudIcons.drawFrame(graphics, 26, 1, 1);
                        // Frame 27 is drawn one pixel higher for each state step, from y 5 at
                        // state 0 to y 0 at state 5.
                        this.hudIcons.drawFrame(graphics, 27, 1, 5 - structure.state);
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
                this.hudIcons.drawFrame(graphics, 22, 4, 3 - (GameScreen.shakeOffset >> 1));
                this.hudIcons.drawFrame(graphics, 23, 6, 10 + (GameScreen.shakeOffset >> 1));
                break;
            }
        }
        graphics.translate(-x, -y);
    }

    
    /**
     * Shows unit in the bottom panel, or hides the panel for null, and resizes the visible board
     * to match. With width 128 and the panel shown: 8 columns, and 98 / 16 = 6 rows plus 1 for the
     * remainder, so 7.
     */
    public void setInfoUnit(final Fighter infoUnit) {
        this.infoUnit = infoUnit;
        this.boardWidth = GameScreen.screenWidth;
        // The info panel covers the screen below y = 98 while a unit is shown
        this.boardHeight = ((infoUnit == null) ? GameScreen.screenHeight : 98);
        this.boardCols = this.boardWidth >> 4;
        this.boardRows = this.boardHeight >> 4;
        this.boardCols += (((this.boardWidth & 0xF) == 0x0) ? 0 : 1);
        this.boardRows += (((this.boardHeight & 0xF) == 0x0) ? 0 : 1);
        // Scroll limits depend on the board size, so they and the cursor's screen position are
        // recomputed.
        this.clampScroll();
        this.cursorScreenX = this.toScreenX(this.cursorMapX);
        this.cursorScreenY = this.toScreenY(this.cursorMapY);
    }

    
    /**
     * Draws the 32-pixel info panel at y 98 for infoUnit: portrait, side, name, HP and AP on the
     * left; on the right the weapon icon with ammo and shot cost, or the out-of-ammo text on a red
     * box.
     */
    public void drawUnitInfo(final Graphics graphics) {
        if (this.infoUnit == null) {
            return;
        }
        graphics.translate(0, 98);
        graphics.setClip(0, 0, GameScreen.screenWidth, 32);
        graphics.setColor(COLOR_HIGHLIGHT);
        graphics.fillRect(0, 0, GameScreen.screenWidth, 32);
        graphics.setColor(0);
        graphics.drawRect(0, 0, GameScreen.screenWidth - 1, 31);
        graphics.drawRect(3, 3, 15, 15);
        this.portraitSheet.drawFrame(graphics, infoUnit.rank, 4, 4);
        this.drawText(graphics, (infoUnit.armyId == TEAM_HUMANS) ? GameScreen.humansLabel : GameScreen.aliensLabel, 22, 2);
        this.drawText(graphics, infoUnit.label, 22, 9);
        this.textBuffer.setLength(0);
        this.textBuffer.append(GameScreen.TEXT_HP);
        this.textBuffer.append(infoUnit.health);
        this.textBuffer.append('/');
        this.textBuffer.append(infoUnit.maxHealth);
        this.drawText(graphics, this.textBuffer, 22, 16);
        this.textBuffer.setLength(0);
        this.textBuffer.append(GameScreen.TEXT_AP);
        this.textBuffer.append(infoUnit.actionPoints);
        this.textBuffer.append('/');
        this.textBuffer.append(infoUnit.baseActionPoints);
        this.drawText(graphics, this.textBuffer, 22, 23);
        graphics.translate(2, 0);
        this.drawBox(graphics, (infoUnit.ammoLeft == 0) ? 16711680 : COLOR_PANEL, 66, 3, 57, 24);
        if (infoUnit.ammoLeft > 0) {
            final byte b = infoUnit.slots[0];
            this.textBuffer.setLength(0);
            this.textBuffer.append(infoUnit.ammoLeft);
            this.textBuffer.append('/');
            this.textBuffer.append(GameScreen.maxAmmo[b]);
            this.textBuffer.append(',');
            this.textBuffer.append(' ');
            this.textBuffer.append(GameScreen.TEXT_AP);
            this.textBuffer.append(GameScreen.apCostTable[b]);
            this.drawText(graphics, this.textBuffer, 69, 19);
            this.weaponIcons.drawFrameCentered(graphics, b, 94, 12);
        }
        else {
            this.drawMultiline(graphics, GameScreen.outOfAmmoMessage, 94, 14 - (this.wrapHeight(GameScreen.outOfAmmoMessage, 57) >> 1), (byte)1);
        }
        graphics.translate(-2, 0);
        graphics.translate(0, -98);
    }

    
    /**
     * One game step per frame: lets the AI act or ends a finished turn, advances the current
     * battleState, then ticks the cursor, units, doors, crates, bubble and effects.
     */
    public void updateGame() {
        if (this.battleState != 12) {
            // No turn change happens while a message is up. The player's turn ends by itself once
            // no unit is ready, and the AI makes one move per frame until none is ready.
            switch (this.controlMode) {
                case 0: {
                    if (!this.currentArmy.anyUnitReady()) {
                        this.nextArmy();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.currentArmy.anyUnitReady()) {
                        this.performAiMove();
                        break;
                    }
                    this.nextArmy();
                    break;
                }
            }
        }
        switch (this.battleState) {
            case 1: {
                // State 1 waits for the pan to end before returning to free play.
                if (this.cameraMode != 3) {
                    this.resetSelection(false);
                    break;
                }
                break;
            }
            case 2: {
                // State 2 waits for the pan, then opens the action menu for a player's unit.
                if (this.cameraMode != 3) {
                    this.updateControlMode();
                    if (!this.currentArmy.aiControlled) {
                        this.planUnitActions();
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // Walk the selected unit along its path, four sub-steps per cell
                if (this.pathStep < this.pathLength) {
                    // directions[][1] moves x and [0] moves y; the unit is turned to each new
                    // direction as it enters the next cell.
                    this.selectedUnit.posX += this.moveStepX * this.directions[this.pathDirections[this.pathStep]][1];
                    this.selectedUnit.posY += this.moveStepY * this.directions[this.pathDirections[this.pathStep]][0];
                    ++this.moveCount;
                    if (this.moveCount == 4) {
                        ++this.pathStep;
                        if (this.pathStep < this.pathLength) {
                            this.selectedUnit.setState(this.pathDirections[this.pathStep]);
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
                // State 7 waits until the door settles in phase 0 or 1, then updates visibility
                // and checks door triggers.
                final byte phase = this.getDoorPhase(this.doorStates[this.usedDoorIndex]);
                if (phase == 1 || phase == 0) {
                    this.refreshVisibility();
                    this.checkTrigger(5);
                    this.resetSelection(true);
                    break;
                }
                break;
            }
            case 8: {
                // State 8 waits for tickCrate to bring the object to level 1; a trigger takes
                // priority over the reward, and only a player is shown the reward message.
                if (this.targetBuilding.level == 1) {
                    if (this.checkTrigger(5)) {
                        this.resetSelection(false);
                    }
                    else {
                        final int randomAction = this.rollBonus(this.selectedUnit, this.targetBuilding);
                        if (!this.currentArmy.aiControlled) {
                            this.showMessage(this.rewardMessages[randomAction], (byte)1);
                            break;
                        }
                        this.resetSelection(false);
                        break;
                    }
                }
                break;
            }
            case 9: {
                // States 9, 19, 20, 21, 25 and 26 wait until every effect has ended before moving
                // on.
                if (!this.checkEffectStatus()) {
                    this.showBubble(this.target, this.healShouts[randomBelow(this.healShouts.length)], 10);
                    this.battleState = 10;
                    break;
                }
                break;
            }
            case 10: {
                if (!this.isBubbleShown()) {
                    this.resetSelection(true);
                    break;
                }
                break;
            }
            case 12: {
                if (!this.messageShown) {
                    switch (this.messageAction) {
                        case 0: {
                            this.resetSelection(false);
                            break;
                        }
                        case 1: {
                            this.resetSelection(true);
                            break;
                        }
                        case 2: {
                            // On defeat, the screen after state 8 depends on gameMode: screen 5
                            // when it is 0, screen 1 otherwise. The return skips the per-tick
                            // updates for this frame.
                            if (this.gameMode == 0) {
                                this.wipeToScreen(SCREEN_MISSION_SELECT);
                            }
                            else {
                                this.wipeToScreen(SCREEN_MAIN_MENU);
                            }
                            this.battleView = 5;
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
            // State 13 shows the script's bubble once the pan ends; state 14 waits for it to
            // close.
            case 13: {
                if (this.cameraMode != 3) {
                    this.showBubble(this.bubbleUnit, this.bubbleText, this.eventBubbleDuration);
                    this.battleState = 14;
                    break;
                }
                break;
            }
            case 14: {
                if (!this.isBubbleShown()) {
                    this.resetSelection(false);
                    break;
                }
                break;
            }
            // States 15 and 16 wait for the pan to the first candidate, then let the player choose
            // in state 4 or 5.
            case 15: {
                if (this.cameraMode != 3) {
                    this.updateControlMode();
                    this.battleState = 4;
                    break;
                }
                break;
            }
            case 16: {
                if (this.cameraMode != 3) {
                    this.updateControlMode();
                    this.battleState = 5;
                    break;
                }
                break;
            }
            case 20: {
                if (!this.checkEffectStatus()) {
                    this.showBubble(this.target, this.hitShouts[randomBelow(this.hitShouts.length)], 10);
                    this.battleState = 22;
                    break;
                }
                break;
            }
            // State 17 shows a firing shout, 18 fires once it closes, and 19 resolves the hit when
            // the effects end.
            case 17: {
                if (this.cameraMode != 3) {
                    this.showBubble(this.selectedUnit, this.fireShouts[randomBelow(this.fireShouts.length)], 10);
                    this.battleState = 18;
                    break;
                }
                break;
            }
            case 18: {
                if (!this.isBubbleShown()) {
                    final byte b = this.selectedUnit.slots[0];
                    this.selectedUnit.startJitter(GameScreen.weaponShake[b]);
                    this.spawnWeaponEffect(b, this.selectedUnit.directionTo(this.shotTargetX, this.shotTargetY, 8));
                    if (this.followAttacker) {
                        this.centerOn(this.shotTargetX, this.shotTargetY, false);
                    }
                    this.battleState = 19;
                    break;
                }
                break;
            }
            case 19: {
                if (!this.checkEffectStatus()) {
                    this.resolveShot(true);
                    break;
                }
                break;
            }
            case 22: {
                if (!this.isBubbleShown()) {
                    this.finishAction(true);
                    break;
                }
                break;
            }
            case 21: {
                if (!this.checkEffectStatus()) {
                    this.finishAction(true);
                    break;
                }
                break;
            }
            // States 23 to 26 are the cell shot: shout, fire, detonate at the cell, then look for
            // counter-fire.
            case 23: {
                if (this.cameraMode != 3) {
                    this.showBubble(this.selectedUnit, this.barrelShouts[randomBelow(this.barrelShouts.length)], 10);
                    this.battleState = 24;
                    break;
                }
                break;
            }
            case 24: {
                if (!this.isBubbleShown()) {
                    final byte b = this.selectedUnit.slots[0];
                    this.selectedUnit.startJitter(GameScreen.weaponShake[b]);
                    this.spawnWeaponEffect(b, this.selectedUnit.directionTo(this.shotTargetX, this.shotTargetY, 8));
                    if (this.followAttacker) {
                        this.centerOn(this.shotTargetX, this.shotTargetY, false);
                    }
                    this.battleState = 25;
                    break;
                }
                break;
            }
            case 25: {
                if (!this.checkEffectStatus()) {
                    this.detonateAt(7, this.targetRow, this.targetCol);
                    this.battleState = 26;
                    break;
                }
                break;
            }
            case 26: {
                if (!this.checkEffectStatus()) {
                    if (this.selectedUnit != null) {
                        this.findAttackers(this.selectedUnit);
                    }
                    this.resetSelection(true);
                    break;
                }
                break;
            }
        }
        // Per-frame ticks run whatever the state.
        this.stepCursor();
        for (int i = 0; i < this.armies.length; ++i) {
            final AiController aiController = this.armies[i];
            // unitLost marks a loss only within the current frame's step.
            aiController.unitLost = false;
            for (int j = 0; j < aiController.units.size(); ++j) {
                ((Fighter)aiController.units.elementAt(j)).tick();
            }
        }
        // Doors move one opening step per frame.
        for (int k = 0; k < this.doorStates.length; ++k) {
            this.doorStates[k] = this.tickDoor(this.doorStates[k]);
        }
        for (int l = 0; l < this.buildings.size(); ++l) {
            final Structure structure = (Structure)this.buildings.elementAt(l);
            if (structure.type == 3) {
                this.tickCrate(structure);
            }
        }
        if (this.isBubbleShown()) {
            this.layoutBubble();
        }
        if (this.effectsActive) {
            this.updateEffects();
        }
    }


	/**
	 * Acts on select in the map view according to battleState, using the object under the cursor;
	 * a unit found there is kept in fighter and building is cleared.
	 */
	public void handleSelectKey() {
		boolean cancel = true;
		int cell = cells[cursorRow][cursorCol];
		Structure building = decodeCellObject(cell);
		Fighter fighter = null;
		// objects of type 1 are units
		if (building != null && building.type == 1) {
			fighter = (Fighter) building;
			building = null;
		}
		switch (battleState) {
		case 0: {
			boolean selected = false;
			// State 0 selects one of the current army's units that can still act; anything else
			// pans to the cursor and buzzes.
			if (fighter != null && fighter.armyId == armyIndex && fighter.canAct()) {
				selectUnit(fighter, true);
				selected = true;
			}
			if (!selected) {
				scrollTo(cursorMapX, cursorMapY, true);
				vibratePhone(shakeStrength, 10);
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
				// In state 4 only a marked enemy unit or a marked type-2 object can be shot; any
				// other choice cancels, and marks are cleared either way.
				if (fighter.mark != -1 && fighter.armyId != armyIndex) {
					fireAtUnit(selectedUnit, fighter);
					cancel = false;
				}
			} else if (building != null && building.mark != -1 && building.type == 2) {
				fireAtCell(selectedUnit, cursorRow, cursorCol, true);
				cancel = false;
			}
			clearAllMarks();
			if (cancel) {
				resetSelection(false);
			}
			break;
		case 5:
			// In state 5 only a marked unit can be healed.
			if (fighter != null && fighter.mark != -1) {
				healUnit(fighter, true);
				cancel = false;
			}
			clearAllMarks();
			if (cancel) {
				resetSelection(false);
			}
			break;
		case 11:
			// Action ids: 0 attack, 1 move, 2 wait, 3 guard, 4 heal, 5 use, 6 cancel; sound 1
			// confirms the choice.
			switch (submenuActions[submenuCursor]) {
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
				useAdjacent(selectedUnit, true);
				break;
			case 6:
				resetSelection(false);
				break;
			default:
				break;
			}
			playMusic((byte) 1);
			cursorEnabled = true;
			break;
		default:
			break;
		}
	}


	/**
	 * Clears the current action. With toMenu on a player's turn it moves straight on to the
	 * selected unit if it can still act, or else the next ready unit; otherwise play returns to
	 * free-cursor state 0.
	 */
	public void resetSelection(boolean toMenu) {
		cursorFrame = 0;
		// A running script never reopens the menu and keeps the cursor hidden.
		if (scriptRunning) {
			toMenu = false;
			cursorEnabled = false;
		}
		target = null;
		targetBuilding = null;
		usedDoorIndex = -1;
		if (canAct()) {
			bubbleAge = 0;
			bubbleDuration = 0;
		}
		if (this.selectedUnit != null) {
			this.selectedUnit.setLevel(0);
			this.selectedUnit.mark = -1;
		}
		if (toMenu && !currentArmy.aiControlled && currentArmy.anyUnitReady()) {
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
			battleState = 0;
			updateControlMode();
			setSelected(null);
			clearAllMarks();
		}
		// The random source is reseeded from the clock after each action.
		random.setSeed(System.currentTimeMillis());
	}


	/**
	 * Makes unit the selected one and marks it; with end it pans to the unit and waits in state 2
	 * for updateGame to open its menu. A null unit does nothing.
	 */
	public void selectUnit(Fighter unit, boolean end) {
		if (unit == null) {
			return;
		}
		if (unit != selectedUnit) {
			resetSelection(false);
			setSelected(unit);
		}
		unit.mark = 0;
		if (end) {
			scrollTo(unit.posX, unit.posY, true);
			battleState = 2;
			controlMode = 2;
		}
	}


	/**
	 * Sets the selected unit; the info panel shows only units of an army that is not AI
	 * controlled.
	 */
	public void setSelected(Fighter unit) {
		this.selectedUnit = unit;
		if (unit != null && !armies[unit.armyId].aiControlled) {
			setInfoUnit(unit);
		} else {
			setInfoUnit(null);
		}
	}


	/**
	 * Fills the move costs around unit: the unit's cell comes from its pixel position and
	 * floodFill writes the step count into each reachable cell, which the overlay and beginMove
	 * read back. Action points must stay below 15, the unreached marker.
	 */
	public void startMove(Fighter unit, boolean end) {
		byte row = (byte) (unit.posY >> 4);
		byte col = (byte) (unit.posX >> 4);
		resetCosts();
		moveRange = unit.actionPoints;
		// The reachable area is bounded by the unit's remaining action points, so a unit with 0 action
		// points gets only its own cell.
		floodFill(row, col, (byte) 0, moveRange, false);
		// With end, the camera follows the cursor and the player picks a cell in state 3.
		if (end) {
			centerOn(unit.posX, unit.posY, true);
			cameraMode = 2;
			cursorFrame = 1;
			battleState = 3;
		}
	}


	/**
	 * Switches the first neighbouring door, or opens the first neighbouring type-3 object, for
	 * unit. Visible actions animate, a door through state 7 and an object through state 8; an
	 * object used unseen rolls its reward at once.
	 */
	public void useAdjacent(Fighter unit, boolean animate) {
		int neighbor = findUsableNeighbor(unit.posY >> 4, unit.posX >> 4);
		if (neighbor != -1) {
			byte newRow = 0;
			byte newCol = 0;
			if (isDoor(neighbor)) {
				int value = getDoorState(neighbor);
				newRow = getDoorRow(value);
				newCol = getDoorCol(value);
				// A door the viewer can see is always animated.
				if (viewerArmy.visibilityAt(newRow, newCol) <= 1) {
					animate = true;
				}
				// Using a door also unlocks it.
				if (isDoorLocked(value)) {
					value = setDoorLocked(value, false);
				}
				// A switch cell steps by 3 when its phase is 1 and by 2 otherwise; the new value
				// is stored in doorStates[usedDoorIndex] so that kind 5 triggers can find the switched cell.
				int newValue = setDoorPhase(value, getDoorPhase(value) == 1 ? (byte) 3 : (byte) 2);
				usedDoorIndex = (byte) getDoorIndex(neighbor);
				doorStates[usedDoorIndex] = newValue;
				if (animate) {
					battleState = 7;
					controlMode = 2;
				}
			} else if (getOccupantType(neighbor) == 3) {
				Structure building = decodeCellObject(neighbor);
				// Level 2 starts tickCrate's opening count.
				building.setLevel(2);
				newRow = (byte) (building.posY >> 4);
				newCol = (byte) (building.posX >> 4);
				if (building.getVisibility(viewerSide) <= 1) {
					animate = true;
				}
				if (animate) {
					targetBuilding = building;
					battleState = 8;
					controlMode = 2;
				} else {
					rollBonus(unit, building);
				}
			}
			// The unit turns to face what it used.
			unit.faceCell(newRow, newCol, 4);
			// Using a switch or building always costs 1 action point, whether or not a neighbouring
			// object was found to act on.
			unit.spendActionPoints(1);
		}
	}


	/**
	 * Rolls a reward for the unit that opened an object and returns its index into rewardMessages,
	 * 0 to 10; the bands cover every roll from 0 to 99.
	 */
	public int rollBonus(Fighter attacker, Structure crate) {
		int effectIndex = -1;
		// The roll is 0 to 99 and the bands give fixed odds: 25% refresh the attacker, 25% refresh the
		// squad, 8%, 8%, 4%, 5% and 5% for the five slot grants, 7% base action points for one, 3% for
		// all, 7% full heal for one and 3% for the whole squad.
		int effectChance = randomBelow(100);
		if (effectChance >= 0 && effectChance < 25) {
			attacker.reloadAmmo();
			effectIndex = 0;
		} else if (effectChance >= 25 && effectChance < 50) {
			AiController squad = armies[attacker.armyId];
			for (int j = 0; j < squad.units.size(); j++) {
				squad.getUnit(j).reloadAmmo();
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
			attacker.addBaseActionPoints((byte) 1);
			effectIndex = 7;
		} else if (effectChance >= 87 && effectChance < 90) {
			AiController squad = armies[attacker.armyId];
			for (int i = 0; i < squad.units.size(); i++) {
				squad.getUnit(i).addBaseActionPoints((byte) 1);
			}
			effectIndex = 8;
		} else if (effectChance >= 90 && effectChance < 97) {
			attacker.takeDamage(-attacker.maxHealth);
			effectIndex = 9;
		} else if (effectChance >= 97 && effectChance <= 99) {
			AiController squad = armies[attacker.armyId];
			for (int i = 0; i < squad.units.size(); i++) {
				Fighter unit2 = squad.getUnit(i);
				unit2.takeDamage(-unit2.maxHealth);
			}
			effectIndex = 10;
		}
		return effectIndex;
	}


	/**
	 * Finds and marks shot targets; if there is one, pans to it and waits in state 15 before the
	 * player picks in state 4.
	 */
	public void startRangedAttack(Fighter attacker) {
		Structure tile = currentArmy.findShotTarget(attacker);
		if (tile != null) {
			scrollTo(tile.posX, tile.posY, true);
			cursorFrame = 2;
			battleState = 15;
			controlMode = 2;
		}
	}


	/**
	 * Starts an animated shot from shooter at target: the camera frames both when they fit on
	 * screen, otherwise starts at the shooter, and the shot runs through states 17 to 19.
	 */
	public void fireAtUnit(Fighter shooter, Fighter target) {
		shotOriginX = shooter.posX + HALF_TILE;
		shotOriginY = shooter.posY + HALF_TILE;
		shotTargetX = target.posX + HALF_TILE;
		shotTargetY = target.posY + HALF_TILE;
		if (fitsOnScreen(shotOriginX, shotOriginY, shotTargetX, shotTargetY)) {
			scrollToMid(shotOriginX, shotOriginY, shotTargetX, shotTargetY, false);
			followAttacker = false;
		} else {
			scrollTo(shotOriginX, shotOriginY, false);
			followAttacker = true;
		}
		cursorEnabled = false;
		this.target = target;
		shooter.faceTarget(target, 4);
		setSelected(shooter);
		battleState = 17;
		controlMode = 2;
	}


	/**
	 * Shoots unit's weapon at a cell. Animated shots run through states 23 to 26; otherwise the
	 * cell is detonated at once with blast entry 7.
	 */
	public void fireAtCell(Fighter unit, byte row, byte col, boolean animate) {
		shotOriginX = unit.posX + HALF_TILE;
		shotOriginY = unit.posY + HALF_TILE;
		shotTargetX = (col << 4) + HALF_TILE;
		shotTargetY = (row << 4) + HALF_TILE;
		unit.faceCell(row, col, 4);
		byte weapon = unit.slots[0];
		// Ammo and action points are charged as soon as the shot starts, before it resolves, so a shot
		// that is not animated costs the same.
		unit.ammoLeft -= ammoPerShot[weapon];
		unit.spendActionPoints(apCostTable[weapon]);
		if (animate) {
			if (fitsOnScreen(shotOriginX, shotOriginY, shotTargetX, shotTargetY)) {
				scrollToMid(shotOriginX, shotOriginY, shotTargetX, shotTargetY, false);
				followAttacker = false;
			} else {
				scrollTo(shotOriginX, shotOriginY, false);
				followAttacker = true;
			}
			setSelected(unit);
			this.targetRow = row;
			this.targetCol = col;
			cursorEnabled = false;
			battleState = 23;
			controlMode = 2;
		} else {
			detonateAt(7, row, col);
		}
	}


	/**
	 * Applies the shot's outcome once the effect has played: weapon 6 detonates at the target
	 * cell, a hit (damage not -1) may remove the target, and a miss shows a bubble. Without
	 * animation the action finishes straight away.
	 */
	public void resolveShot(boolean animate) {
		byte damage = selectedUnit.attack(target);
		byte weapon = selectedUnit.slots[0];
		if (weapon == 6) {
			detonateAt(weapon, shotTargetY >> 4, shotTargetX >> 4);
			battleState = 26;
		} else if (damage != -1) {
			if (animate) {
				spawnDebris(shotTargetX, shotTargetY);
				// Vibration scales with damage, 5 per point.
				vibratePhone(damage * 5, 8);
			}
			if (target.health == 0) {
				removeUnit(target);
				if (animate) {
					battleState = 21;
				} else {
					finishAction(animate);
				}
			} else if (animate) {
				battleState = 20;
			} else {
				finishAction(animate);
			}
		} else if (animate) {
			showBubble(target, missMessages[randomBelow(missMessages.length)], 10);
			playMusic((byte) 6);
			battleState = 22;
		} else {
			finishAction(animate);
		}
		if (animate) {
			controlMode = 2;
		}
	}


	/**
	 * Moves unit to (row, col): traces the path, charges action points, moves the cell occupant at
	 * once, then animates the walk in state 6 or finishes immediately.
	 */
	public void beginMove(Fighter unit, byte row, byte col, boolean animate) {
		byte startRow = (byte) (unit.posY >> 4);
		byte startCol = (byte) (unit.posX >> 4);
		this.targetRow = row;
		this.targetCol = col;
		int cell = cells[this.targetRow][this.targetCol];
		pathStep = 0;
		moveCount = 0;
		// The target cell's cost is both the number of path steps and the action points spent, so
		// findPath and spendEnergy must see the same value.
		pathLength = getCost(cell);
		setAllVisited(false);
		findPath(startRow, startCol, this.targetRow, this.targetCol, (byte) 0, (byte) pathLength);
		unit.spendActionPoints(getCost(cell));
		// The occupant moves before the sprite walks, so cell lookups already find the unit at its
		// target during the walk.
		setCellOccupant(this.targetRow, this.targetCol, unit);
		setCellOccupant(startRow, startCol, null);
		selectedUnit.setState(pathDirections[0]);
		selectedUnit.setLevel(1);
		// An AI move that ends where the viewer can see it is animated after all.
		if (!animate && viewerArmy != null && viewerArmy.visibilityAt(row, col) <= 1) {
			animate = true;
			selectedUnit.setVisibility(viewerSide, (byte) 1);
		}
		if (animate) {
			this.movingUnit = unit;
			cameraMode = 1;
			cursorEnabled = false;
			// A move shout is shown for 20 frames while the unit walks.
			showBubble(unit, moveMessages[randomBelow(moveMessages.length)], 20);
			battleState = 6;
			controlMode = 2;
		} else {
			finishMove();
		}
	}


	/**
	 * Builds the action menu for the selected unit in a fixed order: move, then attack, guard,
	 * wait, heal and use when allowed, then cancel last; it then places the menu and enters state
	 * 11.
	 */
	public void planUnitActions() {
		submenuItemCount = 0;
		cursorEnabled = false;
		addMenuItem(1);
		if (currentArmy.findShotTarget(selectedUnit) != null) {
			addMenuItem(0);
			clearAllMarks();
		}
		if (selectedUnit.canGuard()) {
			addMenuItem(3);
		}
		byte energy = selectedUnit.actionPoints;
		// Waiting is offered only to a unit with full action points, meaning it has not acted this turn.
		if (energy == selectedUnit.baseActionPoints + selectedUnit.bonusActionPoints) {
			addMenuItem(2);
		}
		// Healing needs an item in slot 2 and at least 2 action points, because healUnit charges 2.
		if (selectedUnit.slots[2] != -1 && energy >= 2 && currentArmy.findWoundedAlly(selectedUnit) != null) {
			addMenuItem(4);
			currentArmy.clearMarks();
			selectedUnit.mark = 0;
		}
		int neighbor = findUsableNeighbor(selectedUnit.posY >> 4, selectedUnit.posX >> 4);
		if (neighbor != -1) {
			// A door offers use only while nobody stands in it; a type-3 object only while still
			// at level 0.
			if (isDoor(neighbor) && getOccupantType(neighbor) == 0) {
				addMenuItem(5);
			} else if (getOccupantType(neighbor) == 3 && decodeCellObject(neighbor).level == 0) {
				addMenuItem(5);
			}
		}
		addMenuItem(6);
		placeSubmenu(selectedUnit, true, true);
		battleState = 11;
	}


	/**
	 * Opens the team screen on the selected unit, or on the army's first unit when none is
	 * selected, closing the pause menu first.
	 */
	public void openTeamScreen() {
		activeUnit = selectedUnit != null ? selectedUnit : currentArmy.findUnitFrom(null, 1, false);
		setPaused(false);
		setLeftArrow(false);
		setSecondaryArrow(false);
		setPrimaryArrow(true);
		infoTab = 0;
		battleView = 2;
	}


	/**
	 * Looks for wounded allies; if there is one, pans to it and waits in state 16 before the
	 * player picks in state 5.
	 */
	public void startHeal(Fighter unit) {
		centerOn(unit.posX, unit.posY, true);
		cursorFrame = 1;
		selectedUnit.mark = -1;
		Structure tile = currentArmy.findWoundedAlly(unit);
		if (tile != null) {
			scrollTo(tile.posX, tile.posY, true);
			cursorFrame = 1;
			battleState = 16;
			controlMode = 2;
		}
	}


	/**
	 * Heals target by the amount of the healer's slot 2 item for 2 action points; takeDamage with
	 * a negative value adds health. Visible heals play sparks and bubbles through state 9.
	 */
	public void healUnit(Fighter target, boolean immediately) {
		byte item = selectedUnit.slots[2];
		if (item != -1) {
			target.takeDamage(-healAmounts[item]);
			selectedUnit.spendActionPoints(2);
			this.target = target;
			if (selectedUnit != target) {
				selectedUnit.faceTarget(target, 4);
			}
			if (immediately) {
				target.setVisibility(armyIndex, (byte) 1);
				spawnSpark(target.posX + 8, target.posY + 12, 5);
				spawnHealBubbles(target.posX + 8, target.posY + 12, 3);
				cursorEnabled = false;
				target.mark = -1;
				battleState = 9;
				controlMode = 2;
			}
		}
	}


	/**
	 * Ends the unit's turn and banks one bonus action point, up to 2, which switchArmy adds at the
	 * next refill.
	 */
	public void waitUnit(Fighter unit) {
		unit.actionPoints = 0;
		if (unit.bonusActionPoints < 2) {
			unit.bonusActionPoints++;
		}
		resetSelection(true);
	}


	/**
	 * Puts unit on guard (status 1), the status findAttackers picks for counter-fire.
	 */
	public void guardUnit(Fighter unit) {
		unit.status = 1;
		unit.clearActionPoints();
		// A guarding unit keeps 2 action points; switchArmy clears guard stage 1 at the start of its
		// army's next turn.
		unit.actionPoints = 2;
		resetSelection(true);
	}


	/**
	 * Asks the AI for its next move and applies it, animated only when the viewer can see it: the
	 * acting unit, the target for type 3, or the target cell for type 4. Type 9 ends the turn and
	 * names no unit.
	 */
	public void performAiMove() {
		ParamTable move = currentArmy.planTurn();
		Fighter unit = null;
		if (move.type != 9) {
			unit = getUnit(move.getValue(0), move.getGroup(0));
		}
		boolean visible = false;
		if (unit != null) {
			visible = unit.getVisibility(viewerSide) <= 1;
		}
		switch (move.type) {
		case 3:
			if (getUnit(move.getValue(1), move.getGroup(1)).getVisibility(viewerSide) <= 1) {
				visible = true;
			}
			break;
		case 4:
			// Type 4 is shown when the cell in data[1] and data[2] is visible to the viewer.
			if (armies[viewerSide].visibilityAt(move.data[1], move.data[2]) <= 1) {
				visible = true;
			}
			break;
		default:
			break;
		}
		applyEvent(move, visible);
	}


	/**
	 * Ends a walk: snaps the unit to the destination cell, faces the last step, updates
	 * visibility, queues counter-fire from guards, checks region triggers 1 and 2 and resets the
	 * selection.
	 */
	public void finishMove() {
		selectedUnit.posX = (short) (targetCol << 4);
		selectedUnit.posY = (short) (targetRow << 4);
		selectedUnit.setState(pathDirections[pathLength - 1]);
		refreshVisibility();
		movingUnit = null;
		cameraMode = 0;
		cursorEnabled = true;
		findAttackers(selectedUnit);
		checkTrigger(1);
		checkTrigger(2);
		resetSelection(true);
	}


	/**
	 * Ends an attack. A pending counter-attack keeps the menu closed, so play drops to state 0
	 * where attackNext fires the next shot.
	 */
	public void finishAction(boolean animate) {
		if (animate) {
			if (followAttacker) {
				centerOn(selectedUnit.posX, selectedUnit.posY, true);
			} else {
				setCursorAt(selectedUnit.posX, selectedUnit.posY);
			}
		}
		// A guarding shooter does not draw counter-fire.
		if (selectedUnit.status != 1) {
			findAttackers(selectedUnit);
		}
		target = null;
		resetSelection(!attackPending);
	}


	/**
	 * Gives control to the AI or the player according to the current army, showing the cursor only
	 * to the player.
	 */
	public void updateControlMode() {
		if (currentArmy.aiControlled) {
			controlMode = 1;
			cursorEnabled = false;
		} else {
			controlMode = 0;
			cursorEnabled = true;
		}
	}


	/**
	 * Makes army index current. A fresh turn refills action points, ends guard, ages visibility
	 * and shows the turn banner to a player; resume keeps the loaded state. Turn triggers of kind
	 * 6 are checked last.
	 */
	public void switchArmy(int index, boolean resume) {
		armyIndex = index;
		currentArmy = armies[index];
		if (!resume) {
			for (int i = 0; i < currentArmy.units.size(); i++) {
				Fighter unit = (Fighter) currentArmy.units.elementAt(i);
				// A fresh turn restores action points to base plus bonus; resume skips this so a
				// restored turn keeps each unit's spent action points.
				unit.actionPoints = (byte) (unit.baseActionPoints + unit.bonusActionPoints);
				if (unit.status == 1) {
					unit.status = 0;
				}
				// Army 0 updates actionA and every other army updates actionB.
				if (armyIndex == 0) {
					unit.visibilityA = unit.ageVisibility(unit.visibilityA);
				} else {
					unit.visibilityB = unit.ageVisibility(unit.visibilityB);
				}
				unit.movesThisTurn = 0;
			}
			refreshVisibility();
		}
		if (!currentArmy.aiControlled) {
			viewerArmy = currentArmy;
			viewerSide = currentArmy.side;
			if (!resume && !scriptRunning) {
				// An army with no unit able to act passes the turn at once.
				if (currentArmy.nextUnit(null) != null) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(".:: ");
					buffer.append(armyIndex == 0 ? (Object) humansLabel : (Object) aliensLabel);
					buffer.append(" ::.\n\n");
					buffer.append(TEXT_TURN);
					buffer.append(' ');
					buffer.append(turnCount + 1);
					buffer.append("\n");
					buffer.append(TEXT_PRESS_KEY);
					showMessage(buffer, (byte) 1);
				} else {
					nextArmy();
				}
			}
		} else {
			updateControlMode();
			setInfoUnit(null);
		}
		checkTrigger(6);
	}


	/**
	 * Passes the turn on; after the last army a new round begins, turnCount rises and nests may
	 * spawn enemies.
	 */
	public void nextArmy() {
		armyIndex++;
		if (armyIndex == armies.length) {
			turnCount++;
			armyIndex = 0;
			spawnFromNests();
		}
		tipVisible = false;
		setSelected(null);
		switchArmy(armyIndex, false);
	}


	/**
	 * Tests every active trigger of the given kind and starts the first that fires as a script;
	 * returns whether one fired. Nothing fires while a script runs.
	 */
	public boolean checkTrigger(int kind) {
		boolean fired = false;
		if (scriptRunning) {
			return false;
		}
		// The scan starts at index 1, so missionTriggers[0] is never tested here.
		for (int k = 1; k < missionTriggers.length && !fired; k++) {
			Scenario trigger = missionTriggers[k];
			if (trigger != null && kind == trigger.kind && trigger.active) {
				switch (kind) {
				case 0:
					fired = true;
					break;
				// Kind 1 fires when any unit of the army is inside the rectangle.
				case 1: {
					AiController army = armies[trigger.army];
					for (int j = 0; j < army.units.size() && !fired; j++) {
						if (army.getUnit(j).isInRect(trigger.row, trigger.col, trigger.endRow, trigger.endCol)) {
							fired = true;
						}
					}
					break;
				}
				// Kind 2 fires when every unit is inside it, and also for an army with no units.
				case 2: {
					fired = true;
					AiController army = armies[trigger.army];
					for (int j = 0; j < army.units.size() && fired; j++) {
						fired = army.getUnit(j).isInRect(trigger.row, trigger.col, trigger.endRow, trigger.endCol);
					}
					break;
				}
				// Kind 3 fires on any loss in the army, or only on the given unit when unitId is
				// set.
				case 3:
					if (armies[trigger.army].unitLost) {
						if (trigger.unitId != -1) {
							fired = lastRemovedUnit != null && lastRemovedUnit.armyId == trigger.army && lastRemovedUnit.unitNumber == trigger.unitId;
							break;
						}
						fired = true;
					}
					break;
				// Kind 4 fires when every unit has status 3, or the army is empty.
				case 4: {
					AiController army = armies[trigger.army];
					fired = true;
					for (int j = 0; j < army.units.size() && fired; j++) {
						fired = army.getUnit(j).status == 3;
					}
					break;
				}
				// Kind 5 matches the door just used, or else the object just opened, against the
				// trigger cell.
				case 5:
					if (usedDoorIndex != -1) {
						int value = doorStates[usedDoorIndex];
						byte row = getDoorRow(value);
						byte col = getDoorCol(value);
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
					if (timerRunning) {
						// The timer fires once turnCount minus timerStartTurn reaches timerTurns, then
						// turns itself off.
						fired = turnCount - timerStartTurn >= timerTurns;
						timerRunning = !fired;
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
					// The script starts at entry 0 and advanceScript plays it.
					scriptRunning = true;
					activeTrigger = trigger;
					activeTriggerIndex = k;
					activeTrigger.nextEntry = 0;
					unitBeforeScript = selectedUnit;
				}
			}
		}
		return fired;
	}


	/**
	 * Plays the running script one entry per frame while play is idle or in the action menu. At
	 * the end a start script hands the first turn to army 0, and any other restores the earlier
	 * selection.
	 */
	public void advanceScript() {
		if (battleState == 0 || battleState == 11) {
			if (activeTrigger.nextEntry < activeTrigger.entries.length) {
				applyEvent(activeTrigger.entries[activeTrigger.nextEntry], true);
				if (activeTrigger != null) {
					activeTrigger.nextEntry++;
				}
			} else {
				scriptRunning = false;
				if (activeTrigger.kind == 0) {
					switchArmy(0, false);
				} else {
					setSelected(unitBeforeScript);
					resetSelection(true);
				}
				activeTrigger = null;
			}
		}
	}

    
    /**
     * Applies a recorded script event to the game, either while
     * replaying it (undo) or while playing it out.
     */
    public void applyEvent(ParamTable e, boolean animate) {
        Fighter unit1 = null;
        Fighter unit2 = null;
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
                unit1 = getUnit(e.getValue(0), e.getGroup(0));
                if (unit1 == null) {
                    return;
                }
                break;
            case 3:
            case 7:
                // both units
                unit1 = getUnit(e.getValue(0), e.getGroup(0));
                unit2 = getUnit(e.getValue(1), e.getGroup(1));
                if (unit1 == null || unit2 == null) {
                    return;
                }
                break;
            default:
                break;
        }
        // Input is off while an event plays out (animate), so it cannot start new player
        // interaction.
        cursorEnabled = !animate;
        switch (e.type) {
            case 0:
                unit1.clearActionPoints();
                break;
            case 1:
                selectUnit(unit1, animate);
                break;
            case 2:
                // move unit
                selectUnit(unit1, animate);
                beginMove(unit1, e.data[1], e.data[2], animate);
                unit1.movesThisTurn++;
                break;
            case 3:
                // attack unit
                selectUnit(unit1, animate);
                if (animate) {
                    fireAtUnit(unit1, unit2);
                } else {
                    target = unit2;
                    resolveShot(false);
                }
                break;
            case 4:
                selectUnit(unit1, animate);
                fireAtCell(unit1, e.data[1], e.data[2], animate);
                break;
            case 5:
                selectUnit(unit1, animate);
                useAdjacent(unit1, animate);
                break;
            case 6:
                guardUnit(unit1);
                break;
            case 7:
                selectUnit(unit1, animate);
                healUnit(unit2, animate);
                break;
            case 8:
                waitUnit(unit1);
                break;
            case 9:
                nextArmy();
                break;
            case 10:
                // game over notification
                if (gameMode == 0) {
                    if (e.data[0] == 1) {
                        playMusic((byte) 3);
                        showMessage(MISSION_WON_TEXT, (byte) 2);
                        if (missionIndex == campaignProgress) {
                            if (campaignProgress == 7) {
                                showMessage(MISSION_WON_TEXT, (byte) 3);
                            }
                            campaignProgress++;
                        }
                    } else {
                        showMessage(loseMessage, (byte) 2);
                        playMusic((byte) 4);
                    }
                } else {
                    // Multiplayer names the winning player, numbered from 1.
                    textBuffer.setLength(0);
                    textBuffer.append((Object) PLAYER_NAME);
                    textBuffer.append(e.data[0] + 1);
                    textBuffer.append(TEXT_WON_MATCH);
                    showMessage(textBuffer, (byte) 2);
                }
                break;
            case 11:
                // Type 11 shows the event's own pages.
                showMessages(e.texts, (byte) 0);
                break;
            case 12:
                centerOn(unit1.posX, unit1.posY, true);
                break;
            case 13:
                scrollTo(unit1.posX, unit1.posY, true);
                // Types 13 and 14 pan and wait in state 1.
                battleState = 1;
                controlMode = 2;
                break;
            case 14:
                // scroll to the given cell
                scrollTo(e.data[1] << 4, e.data[0] << 4, true);
                battleState = 1;
                controlMode = 2;
                break;
            case 15:
                {
                    Scenario region = missionTriggers[e.data[0]];
                    if (region != null) {
                        // Type 15 switches another trigger on or off.
                        region.active = e.data[1] != 0;
                    }
                    break;
                }
            case 16:
                // Type 16 removes the running trigger so it never fires again.
                missionTriggers[activeTriggerIndex] = null;
                break;
            case 17:
                // Type 17 sets one unit's status, type 18 every unit's in an army.
                unit1.status = e.data[1];
                refreshVisibility();
                break;
            case 18:
                {
                    AiController army = armies[e.data[0]];
                    for (int n = 0; n < army.units.size(); n++) {
                        ((Fighter) army.units.elementAt(n)).status = e.data[1];
                    }
                    refreshVisibility();
                    break;
                }
            case 19:
                {
                    Structure object = getCellObject(e.data[0], e.data[1]);
                    // Type 19 enables or disables a type-4 object.
                    if (object != null && object.type == 4) {
                        object.enabled = e.data[2] != 0;
                    }
                    break;
                }
            case 20:
                {
                    AiController army = armies[e.data[0]];
                    for (int m = 0; m < army.units.size(); m++) {
                        Fighter unit = (Fighter) army.units.elementAt(m);
                        if (e.data[1] == 0) {
                            // Type 20 empties or refills an army's ammo.
                            unit.ammoLeft = 0;
                        } else {
                            unit.reloadAmmo();
                        }
                    }
                    break;
                }
            case 21:
                {
                    int cell = cells[e.data[0]][e.data[1]];
                    if (!isDoor(cell)) {
                        break;
                    }
                    int index = getDoorIndex(cell);
                    // Type 21 locks or unlocks a door cell.
                    doorStates[index] = setDoorLocked(doorStates[index], e.data[2] == 1);
                    break;
                }
            case 22:
                // Type 22 starts the turn timer from the current turn; data[1] equal to 1 also
                // shows it.
                timerStartTurn = turnCount;
                timerTurns = e.data[0];
                timerRunning = true;
                timerShown = e.data[1] == 1;
                break;
            case 23:
                // Types 23 and 24 set visibility entry 0 to 0 for a unit or an object.
                unit1.setVisibility(0, (byte) 0);
                break;
            case 24:
                {
                    Structure object = getCellObject(e.data[0], e.data[1]);
                    if (object != null) {
                        object.setVisibility(0, (byte) 0);
                    }
                    break;
                }
            case 25:
                // Type 25 pans to a unit and shows its line through states 13 and 14.
                bubbleUnit = unit1;
                bubbleText = e.texts[0];
                eventBubbleDuration = e.data[1];
                scrollTo(unit1.posX, unit1.posY, true);
                unit1.setVisibility(viewerSide, (byte) 1);
                battleState = 13;
                controlMode = 2;
                break;
            case 26:
                {
                    // Types 26 to 28 add objects of type 3, 2 and 4 at row data[0], column
                    // data[1]. A type-4 object takes its spawn count, spawn level, chance range
                    // and enabled flag from data 2 to 5, as spawnFromNests reads them.
                    Structure object = new Structure((byte) 3);
                    object.level = 0;
                    object.state = 0;
                    object.posX = (short) (e.data[1] << 4);
                    object.posY = (short) (e.data[0] << 4);
                    buildings.addElement(object);
                    setCellOccupant(e.data[0], e.data[1], object);
                    refreshVisibility();
                    break;
                }
            case 27:
                {
                    Structure object = new Structure((byte) 2);
                    buildings.addElement(object);
                    object.setPosition(e.data[1] << 4, e.data[0] << 4);
                    setCellOccupant(e.data[0], e.data[1], object);
                    refreshVisibility();
                    break;
                }
            case 28:
                {
                    Structure object = new Structure((byte) 4);
                    object.posX = (short) (e.data[1] << 4);
                    object.posY = (short) (e.data[0] << 4);
                    object.level = e.data[2];
                    object.state = e.data[3];
                    object.delay = e.data[4];
                    object.enabled = e.data[5] != 0;
                    buildings.addElement(object);
                    setCellOccupant(e.data[0], e.data[1], object);
                    refreshVisibility();
                    break;
                }
            case 29:
                {
                    int side = e.getGroup(0);
                    // Type 29 places a scripted unit: data 1 and 2 give health and action points,
                    // 3 and 4 the cell, 5 the item count, followed from index 6 by group and value
                    // pairs for slot and item.
                    Fighter unit = new Fighter(side == 0 ? humanSheet : alienSheet);
                    unit.setPosition(e.data[4] << 4, e.data[3] << 4);
                    unit.armyId = (byte) side;
                    unit.setMaxHealth(e.data[1]);
                    unit.resetActionPoints(e.data[2]);
                    unit.rank = (byte) e.getValue(0);
                    if (side == 0) {
                        unit.label = humanNames[unit.rank];
                    } else {
                        unit.label = alienNames[unit.rank];
                        unit.rank += 8; // enemy unit types use rank 8+
                    }
                    for (int k = 0; k < (e.data[5] & 0xff); k++) {
                        unit.setSlot((byte) e.getGroup(6 + k), (byte) e.getValue(6 + k));
                    }
                    AiController army = armies[side];
                    // The army's nextUnitNumber hands out the next unit number, and getUnit finds
                    // units by that id, so it only ever grows.
                    unit.unitNumber = army.nextUnitNumber++;
                    army.units.addElement(unit);
                    // e.data[3] is the row and e.data[4] the column, matching the pixel position
                    // set above.
                    setCellOccupant(e.data[3], e.data[4], unit);
                    refreshVisibility();
                    break;
                }
            case 30:
                // Type 30 places a generated enemy.
                spawnEnemyUnit(e.data[0], e.data[1], e.data[2]);
                break;
            case 31:
                // Type 31 renames a unit.
                unit1.label = e.texts[0];
                break;
            default:
                break;
        }
    }

    
    /**
     * Spawns a generated enemy at row y, column x. Nothing happens when the cell is occupied or
     * the enemy army has already issued 32 unit numbers.
     */
    public void spawnEnemyUnit(int y, int x, int level) {
        if (getCellObject(y, x) != null) {
            return;
        }
        if (armies[1].nextUnitNumber >= 32) {
            return;
        }
        // Difficulty shifts the level by -1 to +2, clamped to 0 to 6. Level 2 on hard gives 3:
        // action points 3 + 1 + 0 or 1, health 7 plus -1 to 1, and weapon (195 + r * 45) / 100 for
        // r 0 to 5, so 1 to 4.
        level += difficulty - 1;
        if (level < 0) {
            level = 0;
        } else if (level > 6) {
            level = 6;
        }
        final Fighter unit = new Fighter(alienSheet);
        unit.setPosition(x << 4, y << 4);
        unit.armyId = 1;
        unit.resetActionPoints((byte) (3 + (level >> 1) + randomBelow(2)));
        unit.setMaxHealth((byte) (4 + level + randomSigned(2)));
        unit.label = enemyName;
        // Ranks 8 to 15 are the portrait frames used for aliens.
        unit.rank = (byte) (8 + randomBelow(8));
        unit.setSlot((byte) 0, (byte) ((level * 65 + randomBelow(6) * 45) / 100));
        final byte v = apCostTable[unit.slots[0]];
        // Base action points are raised to at least the AP cost of the first slot's entry, so the
        // unit can always use it.
        if (unit.baseActionPoints < v) {
            unit.resetActionPoints(v);
        }
        // Each item slot is rolled separately at (difficulty + 1) * 8 percent, 24 on hard; levels
        // above 3 keep itemLevel at least 1, so randomBelow never receives 0.
        final int itemChance = (difficulty + 1) * 8;
        final int itemLevel = level / 3;
        final int scannerLevel = level / 2;
        if (level > 1 && randomBelow(100) < itemChance) {
            unit.setSlot((byte) 1, (byte) itemLevel);
        }
        if (level > 3 && randomBelow(100) < itemChance) {
            unit.setSlot((byte) 2, (byte) randomBelow(itemLevel));
        }
        if (level > 4 && randomBelow(100) < itemChance) {
            unit.setSlot((byte) 4, (byte) randomBelow(itemLevel));
        }
        if (level > 5 && randomBelow(100) < itemChance) {
            unit.setSlot((byte) 3, (byte) randomBelow(scannerLevel));
        }
        final AiController army = armies[1];
        // Generated enemies stop once numbers 0 to 31 are handed out, the range a cell's 5-bit
        // occupant id can hold.
        unit.unitNumber = army.nextUnitNumber++;
        army.units.addElement(unit);
        setCellOccupant(y, x, unit);
        refreshVisibility();
    }

    
    // ==================== Map / scenario loading =========================
    /** Loads the level of a map and then its triggers. */
    public void loadMissionScript(int mapIndex) {
        try {
            DataInputStream in = openResource(mapIndex, this);
            byte levelId = in.readByte();
            in.close();
            // The level's first byte picks the map resource, 7 plus the id; the file is then
            // opened again and its trigger list read.
            loadMap(7 + levelId);
            in = openResource(mapIndex, this);
            in.readByte(); // level id, already read
            byte count = in.readByte();
            missionTriggers = new Scenario[count];
            for (int i = 0; i < count; i++) {
                missionTriggers[i] = new Scenario(in);
            }
            // On IOException the scriptRunning flag is left as it was and missionTriggers may be
            // partly filled.
            scriptRunning = false;
            in.close();
            in = null;
        } catch (IOException ignored) {
        }
    }

    
    // ==================== Units / map helpers ===========================
    public void applyStartTrigger() {
        // Applies every entry of start trigger 0 without animation, then removes it.
        Scenario region = missionTriggers[0];
        region.active = false;
        for (int i = 0; i < region.entries.length; i++) {
            applyEvent(region.entries[i], false);
        }
        missionTriggers[0] = null;
    }

    
    /** Explodes at the given cell, damaging units and setting off buildings in range. */
    public void detonateAt(int weapon, int centreRow, int centreCol) {
        byte radius = blastRadius[weapon];
        // The blast square is clamped to the map: rows and columns from centre - radius to centre
        // + radius.
        int startX = centreRow - radius;
        if (startX < 0) {
            startX = 0;
        }
        int endX = centreRow + radius + 1;
        if (endX > mapRowCount) {
            endX = mapRowCount;
        }
        int startY = centreCol - radius;
        if (startY < 0) {
            startY = 0;
        }
        int endY = centreCol + radius + 1;
        if (endY > mapColCount) {
            endY = mapColCount;
        }
        // remove the building at the centre and shift the indices of the ones after it
        Structure building = getCellObject(centreRow, centreCol);
        if (building != null && building.type == 2) {
            setCellOccupant(centreRow, centreCol, null);
            cells[centreRow][centreCol] = setWalkable(cells[centreRow][centreCol], true);
            int index = buildings.indexOf(building);
            for (int i = index + 1; i < buildings.size(); i++) {
                building = (Structure) buildings.elementAt(i);
                byte bx = (byte) (building.posY >> 4);
                byte by = (byte) (building.posX >> 4);
                cells[bx][by] = withOccupantId(cells[bx][by], i - 1);
            }
            buildings.removeElementAt(index);
        }
        spawnExplosion(centreCol << 4, centreRow << 4, radius << 1);
        resetCosts();
        // Only cells the terrain-only fill reaches within radius steps are hit; the rest keep cost
        // 15 and are skipped.
        floodFill((byte) centreRow, (byte) centreCol, (byte) 0, radius, true);
        for (int x = startX; x < endX; x++) {
            for (int k = startY; k < endY; k++) {
                // value is radius minus the Chebyshev distance, raised to 1 at the rim, and damage
                // is attackPower / value before armour. With radius 3 and power 12: 6 one cell
                // away, 12 two or three cells away.
                int value = radius - Math.max(Math.abs(x - centreRow), Math.abs(k - centreCol));
                if (value == 0) {
                    value = 1;
                }
                if (getCost(cells[x][k]) == 15) {
                    continue;
                }
                Structure target = getCellObject(x, k);
                if (target == null) {
                    continue;
                }
                if (target.type == 1) {
                    Fighter enemyUnit = (Fighter) target;
                    int damage = attackPower[weapon] / value;
                    byte effect = enemyUnit.slots[1];
                    if (effect != -1) {
                        // Slot 1 of the target indexes armourValues to reduce the damage; -1 means
                        // the slot is empty.
                        damage -= armourValues[effect];
                    }
                    if (damage > 0) {
                        spawnExplosion(k << 4, x << 4, value << 1);
                        spawnDebris(enemyUnit.posX + HALF_TILE, enemyUnit.posY + HALF_TILE);
                        enemyUnit.takeDamage(damage);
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
        // After the blast: kind 7 triggers, sound 5, 10 vibration units per radius step, and
        // dormant units woken within twice the radius.
        checkTrigger(7);
        playMusic((byte) 5);
        vibratePhone(radius * 10, 10);
        wakeDormantUnits(centreRow, centreCol, radius << 1);
    }

    
    /** Resets units with behavior 2 in the given square back to behavior 0. */
    public void wakeDormantUnits(int centerRow, int centerCol, int radius) {
        // Each unit with status 2 in the square of side 2 * radius + 1 becomes status 0 and
        // jitters.
        int startX = centerRow - radius;
        int endX = centerRow + radius;
        int startY = centerCol - radius;
        int endY = centerCol + radius;
        for (int i = startX; i <= endX; i++) {
            for (int j = startY; j <= endY; j++) {
                if (i < 0 || i >= mapRowCount || j < 0 || j >= mapColCount) {
                    continue;
                }
                Structure target = getCellObject(i, j);
                if (target == null) {
                    continue;
                }
                if (target.type != 1) {
                    continue;
                }
                Fighter enemyUnit = (Fighter) target;
                if (enemyUnit.status == 2) {
                    enemyUnit.status = 0;
                    enemyUnit.startJitter(8);
                }
            }
        }
    }

    
    // ==================== Targeting ======================================
    /** Recomputes, for every side, its view of all units and buildings. */
    public void refreshVisibility() {
        for (int i = 0; i < armies.length; i++) {
            AiController attacker = armies[i];
            for (int j = 0; j < armies.length; j++) {
                AiController defender = armies[j];
                for (int m = 0; m < defender.units.size(); m++) {
                    Structure unit = defender.getUnit(m);
                    // A side always sees its own units with value 1; enemy units get what
                    // visibilityOf reports.
                    if (defender.side != attacker.side) {
                        unit.setVisibility(attacker.side, attacker.visibilityOf(unit));
                    } else {
                        unit.setVisibility(attacker.side, (byte) 1);
                    }
                }
            }
            for (int m = 0; m < buildings.size(); m++) {
                Structure building = (Structure) buildings.elementAt(m);
                building.setVisibility(attacker.side, attacker.visibilityOf(building));
            }
        }
    }

    
    /** Collects the enemy units that may fire back at the given unit. */
    public void findAttackers(Fighter attacker) {
        AiController enemy = armies[1 - attacker.armyId];
        attackers.removeAllElements();
        for (int i = 0; i < enemy.units.size(); i++) {
            Fighter unit = enemy.getUnit(i);
            if (unit.status != 1) {
                continue;
            }
            if (enemy.canShoot(unit, attacker)) {
                attackers.addElement(unit);
            }
        }
        // attackedUnit and attackPending are set only when at least one attacker was found.
        if (!attackers.isEmpty()) {
            attackerIndex = 0;
            this.attackedUnit = attacker;
            attackPending = true;
        }
    }

    
    /** Plays the next queued counter-attack, or ends the sequence. */
    public void attackNext() {
        if (battleState != 0 && battleState != 11) {
            return;
        }
        if (attackers.isEmpty()) {
            return;
        }
        if (attackerIndex < attackers.size()) {
            Fighter defender = (Fighter) attackers.elementAt(attackerIndex);
            attackerIndex++;
            // Guards that can no longer attack are skipped by recursing to the next one.
            if (defender.canAttack()) {
                fireAtUnit(defender, attackedUnit);
                return;
            }
            attackNext();
        } else {
            attackers.removeAllElements();
            attackPending = false;
            // When the queue is done, a player's attacked unit gets its menu back if it can still
            // act.
            if (!currentArmy.aiControlled) {
                if (attackedUnit.canAct()) {
                    selectUnit(attackedUnit, true);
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
        // Writes the level state in the order loadState reads it: mode, mission, turn and timer,
        // both armies, objects, door phases and locks, trigger states from index 1, scroll,
        // cursor, current army and selected unit.
        out.writeByte(gameMode);
        out.writeByte(missionIndex);
        out.writeShort(this.turnCount);
        out.writeShort(timerStartTurn);
        out.writeShort(timerTurns);
        out.writeBoolean(timerRunning);
        out.writeBoolean(timerShown);
        armies[0].save(out);
        armies[1].save(out);
        byte total = (byte) buildings.size();
        out.writeByte(total);
        for (int i = 0; i < total; i++) {
            ((Structure) buildings.elementAt(i)).save(out);
        }
        for (int i = 0; i < this.doorStates.length; i++) {
            int value = doorStates[i];
            out.writeByte(getDoorPhase(value));
            out.writeBoolean(isDoorLocked(value));
        }
        // 0: removed, 1: inactive, 2: active
        for (int i = 1; i < missionTriggers.length; i++) {
            Scenario region = missionTriggers[i];
            if (region == null) {
                out.writeByte(0);
            } else if (!region.active) {
                out.writeByte(1);
            } else {
                out.writeByte(2);
            }
        }
        out.writeShort(scrollX);
        out.writeShort(scrollY);
        // Direction 8 starts no move but first completes any cursor move in progress, so the saved
        // cursor sits at its final position.
        startCursorMove(8);
        out.writeShort(cursorMapX);
        out.writeShort(cursorMapY);
        out.writeByte(armyIndex);
        // The selection is stored as unit number and army, or as two -1 bytes.
        if (selectedUnit != null) {
            out.writeByte(selectedUnit.unitNumber);
            out.writeByte(selectedUnit.armyId);
        } else {
            out.writeByte(-1);
            out.writeByte(-1);
        }
    }

    
    public void loadState(DataInputStream in) throws IOException {
        System.gc();
        // startLevel rebuilds the map and missionTriggers from the two ids before the rest of the
        // state is applied on top.
        setMission(in.readByte(), in.readByte());
        setState(SCREEN_BATTLE, true);
        startLevel(true);
        // The start trigger already ran in the saved game.
        missionTriggers[0] = null;
        turnCount = in.readShort();
        timerStartTurn = in.readShort();
        timerTurns = in.readShort();
        timerRunning = in.readBoolean();
        timerShown = in.readBoolean();
        armies[0].load(in, this, humanSheet);
        armies[1].load(in, this, alienSheet);
        byte total = in.readByte();
        buildings.ensureCapacity(total);
        for (int i = 0; i < total; i++) {
            Structure building = new Structure((byte) 0);
            building.load(in);
            buildings.addElement(building);
            // Each object is added to buildings before setCellOccupant, so its index is found.
            setCellOccupant(building.posY >> 4, building.posX >> 4, building);
        }
        for (int i = 0; i < doorStates.length; i++) {
            // Each doorStates entry keeps its other bits and gets the saved phase and flag.
            doorStates[i] = setDoorLocked(setDoorPhase(doorStates[i], in.readByte()), in.readBoolean());
        }
        for (int i = 1; i < missionTriggers.length; i++) {
            switch (in.readByte()) {
                case 0:
                    missionTriggers[i] = null;
                    break;
                case 1:
                    // States 1 and 2 expect the region built by startLevel to still exist at this
                    // index.
                    missionTriggers[i].active = false;
                    break;
                case 2:
                    missionTriggers[i].active = true;
                    break;
                default:
                    break;
            }
        }
        scrollX = in.readShort();
        scrollY = in.readShort();
        clampScroll();
        // Arguments evaluate left to right, so x is read before y, as they were saved.
        setCursorAt(in.readShort(), in.readShort());
        setSelected(null);
        armyIndex = in.readByte();
        switchArmy(armyIndex, true);
        battleState = 0;
        byte unitId = in.readByte();
        byte unitSide = in.readByte();
        if (unitId != -1) {
            Fighter unit = getUnit(unitId, unitSide);
            // The selection is restored only for the army whose turn it is, and its action menu
            // reopens.
            if (unit != null && unitSide == armyIndex) {
                unit.mark = 0;
                setSelected(unit);
                planUnitActions();
            }
        }
        buildMinimap();
    }

    
    // ==================== Turn state =====================================
    public boolean canAct() {
        // Automatic play may act only in the listed states, while no scroll is running (controlMode
        // 2), nothing is busy and the active side is not human.
        return (battleState == 0
                || battleState == 11
                || battleState == 3
                || battleState == 4
                || battleState == 5)
                && controlMode != 2
                && !scriptRunning
                && currentArmy != null && !currentArmy.aiControlled;
    }

    
    /** Fetch a unit by its id and army index. */
    public Fighter getUnit(int teamId, int army) {
        // Looks up the unit with the given unit number in the army at index army.
        return armies[army].findUnitById(teamId);
    }

    
    /**
     * Every reference to the removed unit is cleared so no stale pointer survives. The unit is
     * kept in lastRemovedUnit before the removal triggers 3 and 4 run.
     */
    public void removeUnit(Fighter u) {
        AiController army = armies[u.armyId];
        army.units.removeElement(u);
        army.unitLost = true;
        // The cell is freed so the map no longer points at the unit.
        setCellOccupant(u.posY >> 4, u.posX >> 4, null);
        if (target == u) {
            target = null;
        }
        if (attackedUnit == u) {
            attackedUnit = null;
            this.attackPending = false;
        }
        if (selectedUnit == u) {
            selectedUnit = null;
        }
        if (infoUnit == u) {
            setInfoUnit(null);
        }
        if (unitBeforeScript == u) {
            unitBeforeScript = null;
        }
        this.attackers.removeElement(u);
        this.lastRemovedUnit = u;
        checkTrigger(3);
        checkTrigger(4);
    }

    
    /** Stores the occupant of a cell, or clears it when occupant is null. */
    public void setCellOccupant(int y, int x, Structure occupant) {
        // A unit cell stores type, army and unit number; a building cell stores type and its index
        // in buildings, so the building must already be in that vector.
        int value = cells[y][x];
        int v;
        if (occupant != null) {
            int typed = withOccupantType(value, occupant.type);
            if (occupant.type == 1) {
                Fighter unit = (Fighter) occupant;
                v = withOccupantId(withUnitArmy(typed, unit.armyId), unit.unitNumber);
            } else {
                v = withOccupantId(typed, buildings.indexOf(occupant));
            }
        } else {
            v = withOccupantType(value, 0);
        }
        cells[y][x] = v;
    }

    
    /**
     * Object in the cell at row y, column x, or null.
     */
    public Structure getCellObject(int y, int x) {
        return decodeCellObject(cells[y][x]);
    }

    
    public Structure decodeCellObject(int value) {
        Structure result = null;
        // Type 0 means an empty cell, 1 a unit looked up by unit number and army, and any other
        // value a building index.
        switch (getOccupantType(value)) {
            case 0:
                break;
            case 1:
                result = getUnit(getOccupantId(value), getUnitArmy(value));
                break;
            default:
                result = (Structure) buildings.elementAt(getOccupantId(value));
                break;
        }
        return result;
    }

    
    public int getDoorState(int value) {
        // Returns -1 for cells without bit 25; otherwise the doorStates entry named by the cell's
        // direction bits.
        int result = -1;
        if (isDoor(value)) {
            result = doorStates[getDoorIndex(value)];
        }
        return result;
    }

    
    /** Clears the marks of all units and buildings, keeping the selected unit's mark. */
    public void clearAllMarks() {
        byte b = -1;
        if (selectedUnit != null) {
            b = selectedUnit.mark;
        }
        armies[0].clearMarks();
        armies[1].clearMarks();
        for (int i = 0; i < buildings.size(); i++) {
            ((Structure) buildings.elementAt(i)).mark = -1;
        }
        if (selectedUnit != null) {
            selectedUnit.mark = b;
        }
    }


    public void loadMap(int mapIndex)
    {
        try
        {
            DataInputStream stream = openResource(mapIndex, this);
            mapRowCount = stream.readByte();
            mapColCount = stream.readByte();
            cells = new int[mapRowCount][mapColCount];
            // The first byte read (mapRowCount) is the row count and is used as the first array
            // index. The second byte (mapColCount) is the column count.
            for (int row = 0; row < mapRowCount; row++)
            {
                for (int col = 0; col < mapColCount; col++)
                {
                    // The cell type doubles as the tile number and indexes the three property
                    // tables; walkTable sets both bit 0 and bit 3.
                    byte cellType = stream.readByte();
                    cells[row][col] = withEdgeBlend(
                               setTerrainWalkable(setWalkable(setSeeThrough(withTile(0, cellType),
                                                       sightTable[cellType] == 1), walkTable[cellType] == 1),
                                       walkTable[cellType] == 1), tileBlendTable[cellType]);
                }
            }
            mapWidth = TILE_PX * mapColCount;
            mapHeight = TILE_PX * mapRowCount;
            sightTable = null;
            walkTable = null;
            tileBlendTable = null;
            byte count = stream.readByte();
            doorStates = new int[count];
            for (int unitIndex = 0; unitIndex < count; unitIndex++)
            {
                // The first byte of each record is passed to addDoor as the row and the second as
                // the column.
                byte unitX = stream.readByte();
                byte unitY = stream.readByte();
                byte unitType = stream.readByte();
                // Each unit record is three bytes: x, y, type. The unit's position in the file
                // becomes its index in doorStates.
                doorStates[unitIndex] = addDoor(unitX, unitY, unitType, unitIndex);
            }
            stream.close();
        }
        catch (IOException ex)
        {
        }
    }


    /**
     * Sets every cell's cost to 15, meaning not reached, before a flood fill.
     */
    public void resetCosts()
    {
        for (int row = 0; row < mapRowCount; row++)
        {
            for (int col = 0; col < mapColCount; col++)
            {
                cells[row][col] = withCost(cells[row][col], 15);
            }
        }
    }


    // Spreads step costs outward from (x, y) over the four neighbours, lowering a cell's cost when
    // a shorter route is found.
    public void floodFill(byte x, byte y, byte dist, byte maxDist, boolean checkUnits)
    {
        if (dist < maxDist)
        {
            byte next = (byte)(dist + 1);
            for (byte dir = 0; dir < directionCount; dir++)
            {
                byte nx = (byte)(x + directions[dir][0]);
                byte ny = (byte)(y + directions[dir][1]);
                if (nx >= 0 && nx < mapRowCount && ny >= 0 && ny < mapColCount)
                {
                    int cell = cells[nx][ny];
                    boolean passable;
                    // With checkUnits set, bit 3 decides passability. A cell whose bit 25 is set
                    // is also blocked when the door indexed by its door index field is locked.
                    // Without checkUnits, isPassable applies, which also rejects any cell with a
                    // non-zero occupant type.
                    if (checkUnits)
                    {
                        passable = isTerrainWalkable(cell);
                        if (isDoor(cell) && isDoorLocked(doorStates[getDoorIndex(cell)]))
                        {
                            passable = false;
                        }
                    }
                    else
                    {
                        passable = isPassable(cell);
                    }
                    // A cell is revisited whenever a shorter route reaches it, so the final costs
                    // are the fewest steps within maxDist: from a unit with 3 points the
                    // neighbours get 1, theirs 2, and so on up to 3.
                    if (passable && next < getCost(cell))
                    {
                        cells[nx][ny] = withCost(cells[nx][ny], next);
                        floodFill(nx, ny, next, maxDist, checkUnits);
                    }
                }
            }
        }
    }


    /**
     * Sets or clears bit 2 of every cell; findPath and markDistance need it clear first.
     */
    public void setAllVisited(boolean on)
    {
        for (int row = 0; row < mapRowCount; row++)
        {
            for (int col = 0; col < mapColCount; col++)
            {
                cells[row][col] = setVisited(cells[row][col], on);
            }
        }
    }


    // Follows increasing costs to the target, recording each chosen direction in pathDirections.
    public boolean findPath(byte x, byte y, byte goalX, byte goalY, byte step, byte maxStep)
    {
        boolean found = false;
        if ((step == maxStep) && (x == goalX) && (y == goalY))
        {
            found = true;
        }
        else
        {
            cells[x][y] = setVisited(cells[x][y], true);
            for (byte dir = 0; dir < directionCount && !found; dir++)
            {
                byte nx = (byte)(x + directions[dir][0]);
                byte ny = (byte)(y + directions[dir][1]);
                if (nx >= 0 && nx < mapRowCount && ny >= 0 && ny < mapColCount)
                {
                    int cell = cells[nx][ny];
                    // Only cells whose cost is exactly one more are followed, and a path counts
                    // only when it reaches the goal at maxStep; directions are tried up, down,
                    // left, right.
                    if (isPassable(cell) && getCost(cell) == step + 1 && !isVisited(cell))
                    {
                        // The direction is recorded before the recursive call and overwritten if
                        // that branch fails.
                        pathDirections[step] = dir;
                        found = findPath(nx, ny, goalX, goalY, (byte)(step + 1), maxStep);
                    }
                }
            }
        }
        return found;
    }


    /**
     * Starting from a cell with cost 15, this recurses through unvisited bit-3 cells that are also
     * still at cost 15. It records in bestX, bestY and bestCost the lowest dist at which a cell
     * with another cost is met. bestCost must be set to -1 beforehand. Bit 2 marks visited cells,
     * so setAllVisited(false) must precede it.
     */
    public void markDistance(byte x, byte y, byte dist)
    {
        if (getCost(cells[x][y]) == 15)
        {
            byte nextDist = (byte)(dist + 1);
            cells[x][y] = setVisited(cells[x][y], true);
            for (byte dir = 0; dir < directionCount; dir++)
            {
                byte nx = (byte)(x + directions[dir][0]);
                byte ny = (byte)(y + directions[dir][1]);
                if (nx >= 0 && nx < mapRowCount && ny >= 0 && ny < mapColCount)
                {
                    int cell = cells[nx][ny];
                    if (isTerrainWalkable(cell) && !isVisited(cell))
                    {
                        markDistance(nx, ny, nextDist);
                    }
                }
            }
        }
        else if (dist < bestCost || bestCost == -1)
        {
            bestX = x;
            bestY = y;
            bestCost = dist;
        }
    }


    /**
     * Returns the packed value of the first in-bounds neighbour that is a door or holds
     * occupant type 3. Returns -1 when no neighbour matches.
     */
    public int findUsableNeighbor(int x, int y)
    {
        int result = -1;
        for (int dir = 0; dir < directionCount && result == -1; dir++)
        {
            int nx = x + directions[dir][0];
            int ny = y + directions[dir][1];
            if (nx >= 0 && nx < mapRowCount && ny >= 0 && ny < mapColCount)
            {
                result = cells[nx][ny];
                if (!isDoor(result) && getOccupantType(result) != 3)
                {
                    result = -1;
                }
            }
        }
        return result;
    }


    // A cell value packs flags (bits 0-3, 25) and small fields (edge blend, cost, tile, occupant
    // type, army, occupant id, door index) into one int.
    public static int setWalkable(int value, boolean on)
    {
        int result;
        if (on)
        {
            result = value |= 1;
        }
        else
        {
            result = value &= -2;
        }
        return result;
    }


    /**
     * A cell can be entered when bit 0 is set and nothing occupies it.
     */
    public static boolean isPassable(int value)
    {
        boolean passable = (value & 1) == 1;
        if (getOccupantType(value) != 0)
        {
            passable = false;
        }
        return passable;
    }


    /**
     * Bit 1 marks a cell that does not block sight; a closed door clears it.
     */
    public static int setSeeThrough(int value, boolean on)
    {
        int result;
        if (on)
        {
            result = value |= 2;
        }
        else
        {
            result = value &= -3;
        }
        return result;
    }


    public static boolean isSeeThrough(int value)
    {
        return (value >> 1 & 1) == 1;
    }


    /**
     * Bit 2 is scratch space for path searches.
     */
    public static int setVisited(int value, boolean on)
    {
        int result;
        if (on)
        {
            result = value |= 4;
        }
        else
        {
            result = value &= -5;
        }
        return result;
    }


    public static boolean isVisited(int value)
    {
        return (value >> 2 & 1) == 1;
    }


    /**
     * Bit 3 is terrain walkability from the map, ignoring doors and occupants.
     */
    public static int setTerrainWalkable(int value, boolean on)
    {
        int result;
        if (on)
        {
            result = value |= 8;
        }
        else
        {
            result = value &= -9;
        }
        return result;
    }


    public static boolean isTerrainWalkable(int value)
    {
        return (value >> 3 & 1) == 1;
    }


    /**
     * Edge blend lives in bits 4 and 5, so type must be 0 to 3.
     */
    public static int withEdgeBlend(int value, int type)
    {
        return value & -49 | (type << 4);
    }


    public static byte getEdgeBlend(int value)
    {
        return ((byte)(value >> 4 & 3));
    }


    /**
     * Cost lives in bits 6 to 9 and must be 0 to 15; withCost(0, 15) gives 960, and a larger cost
     * would spill into the tile bits.
     */
    public static int withCost(int value, int cost)
    {
        return value & -961 | (cost << 6);
    }


    public static int getCost(int value)
    {
        return value >> 6 & 15;
    }


    /**
     * Tile number lives in bits 10 to 15, 0 to 63; loadMap passes the cell type here.
     */
    public static int withTile(int value, int count)
    {
        return value & -64513 | (count << 10);
    }


    public static int getTile(int value)
    {
        return value >> 10 & 63;
    }


    /**
     * Occupant type lives in bits 16 to 18: 0 none, 1 a unit, any other value an entry of
     * buildings.
     */
    public static int withOccupantType(int value, int team)
    {
        return value & -458753 | (team << 16);
    }


    public static int getOccupantType(int value)
    {
        return value >> 16 & 7;
    }


    /**
     * Army of a unit occupant, bit 19.
     */
    public static int withUnitArmy(int value, int bit)
    {
        return value & -524289 | (bit << 19);
    }


    public static int getUnitArmy(int value)
    {
        return value >> 19 & 1;
    }


    /**
     * Occupant id lives in bits 20 to 24, 0 to 31: a unit number or an index into buildings.
     */
    public static int withOccupantId(int value, int owner)
    {
        return value & -32505857 | (owner << 20);
    }


    public static int getOccupantId(int value)
    {
        return value >> 20 & 31;
    }


    /**
     * Bit 25 marks a door cell.
     */
    public static int setDoor(int value, boolean on)
    {
        int result;
        if (on)
        {
            result = value |= 33554432;
        }
        else
        {
            result = value &= -33554433;
        }
        return result;
    }


    public static boolean isDoor(int value)
    {
        return (value >> 25 & 1) == 1;
    }


    /**
     * Door index lives in bits 26 to 28, so at most eight doors can be addressed.
     */
    public static int withDoorIndex(int value, int direction)
    {
        return value & -469762049 | (direction << 26);
    }


    public static int getDoorIndex(int value)
    {
        return value >> 26 & 7;
    }


    /**
     * Stops any pan or follow and moves the camera to the map's top-left.
     */
    public void resetCamera()
    {
        movingUnit = null;
        cameraMode = 0;
        scrollY = 0;
        scrollX = 0;
        panPath = new LineWalker();
        clampScroll();
    }


    public void updateCamera()
    {
        switch (cameraMode)
        {
        case 1:
            centerOn(movingUnit.posX, movingUnit.posY, true);
            break;
        case 2:
            centerOn(cursorMapX, cursorMapY, true);
            break;
        case 3:
            if (panPath.index < panPath.length)
            {
                // A pan moves half the remaining distance plus one, at most 30 pixels per frame:
                // 100 pixels left gives 30, 10 left gives 6.
                int step = (panPath.length - panPath.index >> 1) + 1;
                if (step > 30)
                {
                    step = 30;
                }
                panPath.advance(step);
                scrollX = panPath.x;
                scrollY = panPath.y;
                clampScroll();
            }
            else
            {
                // When the pan ends, the cursor lands on the pan target.
                cameraMode = 0;
                setCursorAt(panTargetX, panTargetY);
            }
        }
    }


    public void clampScroll()
    {
        maxScrollX = mapWidth - boardWidth;
        maxScrollY = mapHeight - boardHeight;
        if (scrollX < 0)
        {
            scrollX = 0;
        }
        else if (scrollX > maxScrollX)
        {
            scrollX = maxScrollX;
        }
        if (scrollY < 0)
        {
            scrollY = 0;
        }
        else if (scrollY > maxScrollY)
        {
            scrollY = maxScrollY;
        }
        // With scrollX = 37: tile column 2, offsetX -5. A partly shown tile adds one column, so
        // drawing covers boardCols + 1 tiles, trimmed to the map edge.
        tileRowStart = ((byte)(scrollY >> 4));
        tileColStart = ((byte)(scrollX >> 4));
        offsetX = -(scrollX & 0xF);
        offsetY = -(scrollY & 0xF);
        tileRowEnd = ((byte)(tileRowStart + boardRows + (offsetY == 0 ? 0 : 1)));
        tileColEnd = ((byte)(tileColStart + boardCols + (offsetX == 0 ? 0 : 1)));
        if (tileRowEnd > mapRowCount)
        {
            tileRowEnd = ((byte)mapRowCount);
        }
        if (tileColEnd > mapColCount)
        {
            tileColEnd = ((byte)mapColCount);
        }
        drawnWidth = tileColEnd - tileColStart << 4;
        drawnHeight = tileRowEnd - tileRowStart << 4;
    }


    /**
     * Jumps the camera so (x, y) is centred, adding half a tile when center is true, and puts the
     * cursor there.
     */
    public void centerOn(int x, int y, boolean center)
    {
        scrollX = (x - (boardWidth >> 1) + (center ? HALF_TILE : 0));
        scrollY = (y - (boardHeight >> 1) + (center ? HALF_TILE : 0));
        clampScroll();
        setCursorAt(x, y);
    }


    /**
     * This clamps the target the same way clampScroll does and then pans there over several frames
     * through updateCamera. If the camera is already there, only the cursor moves.
     */
    public void scrollTo(int x, int y, boolean center)
    {
        int nx = x - (boardWidth >> 1) + (center ? HALF_TILE : 0);
        int ny = y - (boardHeight >> 1) + (center ? HALF_TILE : 0);
        if (nx < 0)
        {
            nx = 0;
        }
        else if (nx > maxScrollX)
        {
            nx = maxScrollX;
        }
        if (ny < 0)
        {
            ny = 0;
        }
        else if (ny > maxScrollY)
        {
            ny = maxScrollY;
        }
        panPath.start(scrollX, scrollY, nx, ny);
        if (panPath.length > 0)
        {
            panTargetX = x;
            panTargetY = y;
            cameraMode = 3;
        }
        else
        {
            setCursorAt(x, y);
        }
    }


    /**
     * Pans to the midpoint of two points.
     */
    public void scrollToMid(int x1, int y1, int x2, int y2, boolean center)
    {
        scrollTo(x1 + x2 >> 1, y1 + y2 >> 1, center);
    }


    /**
     * True when both points fit on the board with a tile to spare on each axis.
     */
    public boolean fitsOnScreen(int x1, int y1, int x2, int y2)
    {
        int dx = (x2 - x1);
        int dy = (y2 - y1);
        return (Math.abs(dx) < boardWidth - TILE_PX) && (Math.abs(dy) < boardHeight - TILE_PX);
    }


    public int toScreenX(int x)
    {
        return x - scrollX;
    }


    public int toScreenY(int y)
    {
        return y - scrollY;
    }


    /**
     * Puts the cursor at the map's top-left and sets its limits for the loaded map.
     */
    public void resetView()
    {
        maxCursorX = mapWidth - TILE_PX;
        maxCursorY = mapHeight - TILE_PX;
        cursorMapY = 0;
        cursorMapX = 0;
        cursorScreenY = 0;
        cursorScreenX = 0;
        cursorCol = 0;
        cursorRow = 0;
        cursorEnabled = true;
        cursorMoving = false;
    }


    /**
     * Starts a one-cell cursor move in direction 0 to 3; an unfinished move is completed first,
     * and any other value only completes it.
     */
    public void startCursorMove(int dir)
    {
        if (cursorMoving)
        {
            while (cursorMoving)
            {
                stepCursor();
            }
        }
        cursorMoving = true;
        switch (dir)
        {
        case 0:
            cursorDirection = 0;
            break;
        case 1:
            cursorDirection = 1;
            break;
        case 2:
            cursorDirection = 2;
            break;
        case 3:
            cursorDirection = 3;
            break;
        default:
            cursorMoving = false;
        }
        if (cursorMoving)
        {
            stepCount = 0;
        }
    }


    /**
     * Moves the cursor 8 pixels per call, two calls per cell, clamps it to the map and scrolls the
     * board just enough to keep it visible; the third call ends the move. With no move running it
     * only refreshes the screen position.
     */
    public void stepCursor()
    {
        if (cursorMoving)
        {
            if (stepCount < 2)
            {
                cursorMapX += directions[cursorDirection][1]<< 3;
                cursorMapY += directions[cursorDirection][0]<< 3;
                stepCount++;
                if (cursorMapX < 0)
                {
                    cursorMapX = 0;
                }
                else if (cursorMapX > maxCursorX)
                {
                    cursorMapX = maxCursorX;
                }
                if (cursorMapY < 0)
                {
                    cursorMapY = 0;
                }
                else if (cursorMapY > maxCursorY)
                {
                    cursorMapY = maxCursorY;
                }
                cursorScreenX = toScreenX(cursorMapX);
                cursorScreenY = toScreenY(cursorMapY);
                int shiftX = 0;
                int shiftY = 0;
                if (cursorScreenX < 0)
                {
                    shiftX = cursorScreenX;
                }
                else if (cursorScreenX > boardWidth - TILE_PX)
                {
                    shiftX = cursorScreenX - (boardWidth - TILE_PX);
                }
                if (cursorScreenY < 0)
                {
                    shiftY = cursorScreenY;
                }
                else if (cursorScreenY > boardHeight - TILE_PX)
                {
                    shiftY = cursorScreenY - (boardHeight - TILE_PX);
                }
                if ((shiftX != 0) || (shiftY != 0))
                {
                    scrollX += shiftX;
                    scrollY += shiftY;
                    clampScroll();
                    cursorScreenX = toScreenX(cursorMapX);
                    cursorScreenY = toScreenY(cursorMapY);
                }
            }
            else
            {
                cursorMoving = false;
            }
            cursorRow = ((byte)(cursorMapY >> 4));
            cursorCol = ((byte)(cursorMapX >> 4));
        }
        else
        {
            cursorScreenX = toScreenX(cursorMapX);
            cursorScreenY = toScreenY(cursorMapY);
        }
    }


    /**
     * Places the cursor at map pixels (x, y) and updates its cell and screen position.
     */
    public void setCursorAt(int x, int y)
    {
        cursorMapX = x;
        cursorMapY = y;
        cursorRow = ((byte)(cursorMapY >> 4));
        cursorCol = ((byte)(cursorMapX >> 4));
        cursorScreenX = toScreenX(cursorMapX);
        cursorScreenY = toScreenY(cursorMapY);
    }


    /**
     * The cursor frame is centred in its cell.
     */
    public void drawCursor(Graphics graphics)
    {
        if (cursorEnabled)
        {
            mapCursorSheet.drawFrame(graphics, cursorFrame, cursorScreenX + HALF_TILE, cursorScreenY + HALF_TILE);
        }
    }


    /**
     * Minimap cells are scaled to fit a 60-pixel square and then centred inside it. With 25
     * columns: 60 / 25 = 2 pixels each, 50 wide, so minimapX = 65 + 5 = 70. A map wider than 60
     * tiles gives zero-width cells, and a zero dimension divides by zero. The image is drawn once
     * from the count field and never redrawn after that.
     */
    public void buildMinimap()
    {
        minimapCellWidth = 60 / mapColCount;
        minimapCellHeight = 60 / mapRowCount;
        minimapWidth = mapColCount * minimapCellWidth;
        minimapHeight = mapRowCount * minimapCellHeight;
        minimapImage = Image.createImage(minimapWidth, minimapHeight);
        minimapX = (65 + (60 - minimapWidth >> 1));
        minimapY = (16 + (60 - minimapHeight >> 1));
        activeUnit = null;
        flashIndex = 0;
        infoTab = 0;
        Graphics graphics = minimapImage.getGraphics();
        int y = 0;
        for (int row = 0; row < mapRowCount; row++)
        {
            int x = 0;
            for (int col = 0; col < mapColCount; col++)
            {
                graphics.setColor(colorTable[getTile(cells[row][col])]);
                graphics.fillRect(x, y, minimapCellWidth, minimapCellHeight);
                x += minimapCellWidth;
            }
            y += minimapCellHeight;
        }
    }


    /**
     * Draws the team screen for activeUnit: side label, tab title, weapon stats or the four item
     * slots, the minimap with a flashing marker on the unit, and the unit's tip box at the left
     * with arrows above and below.
     */
    public void drawTeamScreen(Graphics graphics)
    {
        clearScreen(graphics);
        drawBox(graphics, 16777215, screenWidth - 40, 0, 40, 9);
        drawTextAligned(graphics, currentArmy.side == 0 ? humansLabel : aliensLabel, screenWidth - 20, 1, (byte)1);
        drawBox(graphics, 16777215, 7, 79, 50, 10);
        textBuffer.setLength(0);
        textBuffer.append(ITEM_TABS[infoTab]);
        drawTextAligned(graphics, textBuffer, 32, 80, (byte)1);
        drawBox(graphics, COLOR_PANEL, 7, 87, 115, 39);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (infoTab)
        {
        case 0:
            byte weapon = activeUnit.slots[0];
            textBuffer.setLength(0);
            textBuffer.append((Object)weaponNames[weapon]);
            textBuffer.append('\n');
            textBuffer.append(TEXT_AP_SHOOT);
            textBuffer.append(apCostTable[weapon]);
            textBuffer.append('\n');
            textBuffer.append(TEXT_CUR_AMMO);
            textBuffer.append(activeUnit.ammoLeft);
            textBuffer.append('\n');
            textBuffer.append(TEXT_AMMO_SHOOT);
            textBuffer.append(ammoPerShot[weapon]);
            textBuffer.append('\n');
            textBuffer.append(TEXT_MAX_AMMO);
            textBuffer.append(maxAmmo[weapon]);
            drawMultiline(graphics, textBuffer, 10, 89, (byte)0);
            weaponIcons.drawFrameCentered(graphics, weapon, 94, 108);
            hudIcons.drawFrame(graphics, 15, 118 - shakeOffset, 104);
            break;
        case 1:
            setTintColor(graphics, COLOR_PANEL, 64);
            graphics.fillRect(64, 88, 1, 38);
            graphics.fillRect(8, 106, 113, 1);
            slotIcons.drawFrame(graphics, 0, 10, 92);
            slotIcons.drawFrame(graphics, 1, 10, 111);
            slotIcons.drawFrame(graphics, 2, 67, 92);
            slotIcons.drawFrame(graphics, 3, 67, 111);
            byte item1 = activeUnit.slots[1];
            if (item1 != -1)
            {
                drawMultiline(graphics, armourNames[item1], 42, 90, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 31, 93);
            }
            byte item2 = activeUnit.slots[3];
            if (item2 != -1)
            {
                drawMultiline(graphics, scannerNames[item2], 99, 90, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 88, 93);
            }
            byte item3 = activeUnit.slots[2];
            if (item3 != -1)
            {
                drawMultiline(graphics, healKitNames[item3], 42, 109, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 31, 112);
            }
            byte item4 = activeUnit.slots[4];
            if (item4 != -1)
            {
                drawMultiline(graphics, apBonusNames[item4], 99, 109, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 88, 112);
            }
            hudIcons.drawFrame(graphics, 14, 3 + shakeOffset, 104);
            break;
        default:
            break;
        }
        drawMinimapAt(graphics, minimapX, minimapY);
        flashIndex += 1;
        if (flashIndex == flashColors.length)
        {
            flashIndex = 0;
        }
        int markerX = minimapX + (activeUnit.posX >> 4) * minimapCellWidth;
        int markerY = minimapY + (activeUnit.posY >> 4) * minimapCellHeight;
        graphics.setColor(flashColors[flashIndex]);
        graphics.fillRect(markerX, markerY, minimapCellWidth, minimapCellHeight);
        // showTip only fills the text and size here; the position is set just after, at the left
        // edge and centred on the minimap.
        showTip(activeUnit, false);
        tipX = 0;
        tipY = (minimapY + (minimapHeight - tipHeight >> 1));
        drawTip(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        hudIcons.drawFrameCentered(graphics, 12, tipWidth >> 1, tipY - shakeOffset - 5);
        hudIcons.drawFrameCentered(graphics, 13, tipWidth >> 1, tipY + tipHeight + shakeOffset + 5);
    }


    /**
     * Draws the minimap at (x, y) with a square for every unit whose visibility for the current
     * army is not 3.
     */
    public void drawMinimapAt(Graphics graphics, int x, int y)
    {
        graphics.translate(x, y);
        drawBox(graphics, COLOR_TEXT, -1, -1, minimapWidth + 2, minimapHeight + 2);
        graphics.drawImage(minimapImage, 0, 0, SpriteSheet.ANCHOR_TOP_LEFT);
        for (int armyNum = 0; armyNum < armies.length; armyNum++)
        {
            AiController army = armies[armyNum];
            graphics.setColor(groupColors[armyNum]);
            for (int unitNum = 0; unitNum < army.units.size(); unitNum++)
            {
                Structure unit = army.getUnit(unitNum);
                if (unit.getVisibility(armyIndex) != 3)
                {
                    graphics.fillRect((unit.posX >> 4) * minimapCellWidth, (unit.posY >> 4) * minimapCellHeight, minimapCellWidth, minimapCellHeight);
                }
            }
        }
        graphics.translate(-x, -y);
    }


    /**
     * Draws a 108 by 94 text box centred across the screen with an optional title line, wrapping
     * body inside it under a clip.
     */
    public void drawInfoBox(Graphics graphics, StringBuffer title, StringBuffer body)
    {
        int boxX = screenWidth - 108 >> 1;
        drawBox(graphics, COLOR_TEXT, boxX, 6, 108, 94);
        int lineY = 8;
        if (title != null)
        {
            drawTextAligned(graphics, title, centerX, lineY, (byte)1);
            lineY += 9;
        }
        graphics.setClip(boxX + 2, lineY - 1, 105, 94 - lineY + 4);
        drawWrapped(graphics, body, boxX + 3, lineY, boxX + 108 - 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Measures the pointer frame and hides any bubble.
     */
    public void initBubble()
    {
        pointerHeight = hudIcons.getFrameHeight(16);
        bubbleAge = 0;
        bubbleDuration = 0;
    }


    /**
     * Shows text next to unit for timer frames; bubbleX briefly holds the text height until
     * layoutBubble sets the position.
     */
    public void showBubble(Fighter unit, StringBuffer text, int timer)
    {
        bubbleUnit = unit;
        bubbleText = text;
        bubbleDuration = timer;
        bubbleAge = 0;
        bubbleTextWidth = multilineWidth(bubbleText);
        bubbleX = wrapHeight(bubbleText, bubbleTextWidth);
        bubbleWidth = (bubbleTextWidth + 8);
        bubbleHeight = (bubbleX + 8);
    }

    
    /**
     * Places the bubble by the speaker each frame, to the right and above when it fits with 5
     * pixels to spare, else to the left or below, and counts one frame of its life.
     */
    public void layoutBubble()
    {
        int localCursorX=0;
        int localCursorY=0;
        
        int fighterX=toScreenX(bubbleUnit.posX)+HALF_TILE;
        int fighterY=toScreenY(bubbleUnit.posY)+HALF_TILE;
        
        if (fighterX+bubbleWidth<boardWidth-5)
        {
            // panel to the right of the unit
            bubbleX=fighterX;
            pointerX=bubbleX+10;
            localCursorX=1;
        }
        else
        {
            // panel to the left of the unit
            bubbleX=fighterX-bubbleWidth;
            pointerX=bubbleX+bubbleWidth-20;
            localCursorX=0;
        }
        
        if (fighterY-bubbleHeight-pointerHeight>5)
        {
            // draw upwards
            bubbleY=fighterY-6-bubbleHeight-pointerHeight;
            pointerY=bubbleY+bubbleHeight;
            localCursorY=0;
        }
        else
        {
            // draw downwards
            pointerY=fighterY+6;
            bubbleY=pointerY+pointerHeight-1;
            localCursorY=1;
        }
        bubbleTextX=bubbleX+(bubbleTextWidth>>1)+4;
        bubbleTextY=bubbleY+4;
        pointerPose=localCursorX+(localCursorY<<1);
        bubbleAge++;
    }

    
    public boolean isBubbleShown()
    {
        return bubbleAge<bubbleDuration;
    }

    
    /**
     * Draws the rounded box, pointer frame 16 + pointerPose and the centred text.
     */
    public void drawBubble(Graphics g)
    {
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0xffffff);
        g.fillRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 8,8);
        g.setColor(0);
        g.drawRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 8,8);
        hudIcons.drawFrame(g,16+pointerPose,pointerX, pointerY);
        drawMultiline(g, bubbleText,bubbleTextX,bubbleTextY, (byte)1);
    }

    
    public void clearTip()
    {
        tipUnit = null;
        tipText = new StringBuffer();
        tipVisible = false;
    }

    
    /**
     * Builds the tip text (name, HP, AP) and size for unit; with showAtBottom it also places the
     * tip above the unit, or below when there is no room, shifted to stay on the board.
     */
    public void showTip(Fighter unit,boolean showAtBottom)
    {
        tipUnit=unit;
        tipText.setLength(0);
        tipText
        .append(tipUnit.label)
        .append('\n')
        .append(TEXT_HP)
        .append(tipUnit.health)
        .append('/')
        .append(tipUnit.maxHealth)
        .append('\n')
        .append(TEXT_AP)
        .append(tipUnit.actionPoints)
        .append('/')
        .append(tipUnit.baseActionPoints);
        
        int fh=portraitSheet.getFrameWidth(0);
        int textMargin=10;
        
        tipWidth=textMargin+fh;
        tipWidth+=multilineWidth(tipText);
        
        // The box is as tall as the portrait or three text lines plus 2, whichever is more.
        tipHeight=Math.max(fh, glyphHeight*3+2);
        
        if(showAtBottom)
        {
            int xi=toScreenX(tipUnit.posX)+HALF_TILE;
            int yi=toScreenY(tipUnit.posY)+HALF_TILE;
            int padding=11;
            
            // centre the tip over the unit, keeping it on the board
            int cursorDrawX=xi-(tipWidth>>1);
            if(cursorDrawX<0)
            {
                cursorDrawX=xi;
            }
            else if(cursorDrawX+tipWidth>boardWidth)
            {
                cursorDrawX=xi-tipWidth-padding;
            }
            
            // above the unit, or below it if there is no room
            int cursorDrawY=yi-tipHeight-padding;
            if(cursorDrawY<0)
            {
                cursorDrawY=yi+padding;
            }
            this.tipX = cursorDrawX;
            tipY = cursorDrawY;
        }
    }

    
    /**
     * Shows the tip for a visible unit under the cursor other than the selected one, during the
     * player's free or choosing states and never while a script runs.
     */
    public void updateTip()
    {
        tipVisible=false;
        if(battleState==0
        || battleState==3
        || battleState==4
        || battleState==5)
        {
            Structure selectedUnit=getCellObject(cursorRow,cursorCol);
            if(cursorEnabled
            && !scriptRunning
            && selectedUnit!=null
            && this.selectedUnit!=selectedUnit
            && selectedUnit.type==1
            && selectedUnit.getVisibility(viewerSide)<=1
            && !currentArmy.aiControlled)
            {
                showTip((Fighter)selectedUnit,true);
                tipVisible=true;
            }
        }
    }

    
    public void drawTip(Graphics g)
    {
        g.translate(tipX, tipY);
        
        drawBox(g,COLOR_PANEL, 0,0,tipWidth,tipHeight);
        drawMultiline(g, tipText, 20,1, (byte)0);
        
        setTintColor(g,COLOR_PANEL,64);
        g.drawRect(0,0,15,15);
        
        portraitSheet.drawFrame(g,tipUnit.rank,1,1);
        
        g.translate(-tipX, -tipY);
    }

    
    /**
     * Resets the action menu: seven slots, the width of frame 28, and rows two pixels taller than
     * a glyph.
     */
    public void initMenu()
    {
        submenuActions = new int[7];
        submenuHighlight = new boolean[7];
        submenuWidth = hudIcons.getFrameWidth(28);
        submenuTop = 0;
        submenuRowHeight = glyphHeight+2;
        rowOffset = (submenuRowHeight-glyphHeight)>>1;
        submenuCursor = submenuItemCount = submenuY = submenuX = 0;
    }

    
    public void addMenuItem(int oi)
    {
        if (submenuItemCount < 7)
        {
            submenuActions[submenuItemCount] = oi;
            ++submenuItemCount;
        }
    }

    
    /**
     * Places the action menu beside source, centred vertically. It tries the preferred side and
     * falls back to the other when that lacks room, and returns whether the preferred side was
     * used: with sx 40, a 40-pixel menu (53 with the gap) and a 128-pixel screen, left does not
     * fit, so a left request lands right and returns false.
     */
    public boolean placeSubmenu(final Fighter source, final boolean resetSelectedItem,final boolean placeLeft)
    {
        int sx = toScreenX(source.posX)+HALF_TILE;
        int sy = toScreenY(source.posY)+HALF_TILE;
        
        // Eight pixels of border plus one row per item; three items with glyphHeight 16 give 8+3*18
        // = 62.
        submenuHeight = 8+submenuItemCount*submenuRowHeight;
        submenuY = (boardHeight-submenuHeight)>>1;
        
        final int minMenuGap=13;
        boolean placedLeft=placeLeft;
        
        int totalWidth=submenuWidth+minMenuGap;
        boolean canPlaceLeft, canPlaceRight;
        
        // free space to the left ?
        canPlaceLeft=totalWidth<sx;
        // free space to the right ?
        canPlaceRight=sx+totalWidth<screenWidth;
        
        if((!canPlaceLeft||!placedLeft)
        &&(!canPlaceRight||placedLeft))
        {
            placedLeft=canPlaceLeft;
        }
        submenuX = sx+(placedLeft?-totalWidth:minMenuGap);
        
        if(resetSelectedItem)
        {
            submenuCursor=0;
            submenuHighlight[0] = true;
        }
        return placedLeft==placeLeft;
    }

    
    public void handleMenuKey(int key)
    {
        submenuHighlight[submenuCursor] = false;
        switch (key)
        {
        case 0:
            // Up and down wrap around the list of submenuItemCount items.
            submenuCursor=submenuCursor>0?(submenuCursor-1):(submenuItemCount-1);
            break;
        case 1:
            submenuCursor=submenuCursor<submenuItemCount-1?(submenuCursor+1):0;
            break;
        case 2:
        case 3:
            if(!placeSubmenu(selectedUnit, false,key == INPUT_LEFT))
            {
                vibratePhone(shakeStrength, 10);
                playMusic((byte)6);
            }
            break;
        default:
            break;
        }
        submenuHighlight[submenuCursor] = true;
        playMusic((byte)0);
    }

    
    /**
     * Draws the menu body between the cap frames 28 and 29, highlighting the row at submenuCursor.
     */
    public void drawSubmenu(Graphics g)
    {
        int height;
        final int shapeBorder=4;
        
        g.setClip(0,0,screenWidth,screenHeight);
        g.translate(submenuX,submenuY);
        
        g.setClip(0,shapeBorder,submenuWidth,submenuHeight-(shapeBorder<<1));
        g.setColor(COLOR_TEXT);
        g.fillRect(0,shapeBorder,submenuWidth,submenuHeight-(shapeBorder<<1));
        g.setColor( 0);
        g.drawLine(0, shapeBorder,   0, submenuHeight-shapeBorder);
        g.drawLine(submenuWidth-1, shapeBorder,   submenuWidth-1, submenuHeight-shapeBorder);
        
        g.setClip(0,0,screenWidth,screenHeight);
        height = 5;
        for (int i = 0; i < submenuItemCount; ++i)
        {
            if (i == submenuCursor)
            {
                g.setColor(COLOR_BACKGROUND);
                g.setClip(0,0,screenWidth,screenHeight);
                
                g.fillRect(1, height-1, submenuWidth-2, submenuRowHeight);
            }
            drawTextAligned(g, actionNames[submenuActions[i]], submenuWidth>>1, height+rowOffset-1, (byte)1);
            height += submenuRowHeight;
        }
        hudIcons.drawFrame(g, 28, 0, 0);
        hudIcons.drawFrame(g, 29, 0, submenuHeight-4);
        g.translate(-submenuX, -submenuY);
    }

    
    /**
     * Opens the list dialog with a title and options, all enabled.
     */
    public void setMessage(String title,String[] options)
    {
        initMessage(title,options.length);
        for(int i=0;i<options.length;++i)
            setMessageLine(i,options[i],false);
        layoutMessage();
    }

    
    /**
     * The first line starts white and the others red; the box grows in from height 0.
     */
    public void initMessage(String title,int count)
    {
        msgTitle=new String(title);
        menuLabels=new String[count];
        menuEnabled=new boolean[count];
        msgColors=new int[count];
        
        for(int i=0;i<menuEnabled.length;++i)
        {
            menuEnabled[i]=true;
            msgColors[i]=0xff0000;
        }
        menuCursor=0;
        msgColors[menuCursor]=0xffffff;
        msgAnimating=true;
        msgHeight=0;
    }

    
    public void setMessageLine(int index,String text,boolean layout)
    {
        menuLabels[index]=new String(text);
        menuEnabled[index]=true;
        if(layout)
        {
            layoutMessage();
        }
    }

    
    /**
     * Height is one title line, 2 + 5 + 2 pixels of spacing and one line per item: with font
     * height 12 and four items, 14 + 2 + 5 + 56 + 2 = 79. Width is the widest label plus 12, and
     * at least 80.
     */
    public void layoutMessage()
    {
        final int padding=2;
        final int gap=2;
        final int lineHeight=fontHeight+gap;
        final int itemCount=menuLabels.length;
        
        int yi,w,wmax;
        yi=lineHeight;
        yi+=padding;
        
        yi+=5;
        
        yi+=itemCount*(lineHeight);
        yi+=padding;
        
        msgFullHeight=yi;
        
        wmax=font.stringWidth(msgTitle);
        for(int i=0;i<itemCount;++i)
        {
            w=font.stringWidth(menuLabels[i]);
            if(w>wmax)
            {
                wmax=w;
            }
        }
        msgWidth=Math.max(wmax+(padding<<1)+(gap<<2),80);
        msgX=(screenWidth-msgWidth)>>1;
        
        msgY=msgHeight==0
                ?centerY
                :(screenHeight-msgHeight)>>1;
    }

    
    /**
     * Moves the dialog cursor by step, wrapping and skipping disabled lines, and lights the new
     * line white; at least one line must be enabled.
     */
    public void moveMessageCursor(int step)
    {
        do
        {
            menuCursor+=step;
            if(menuCursor<0)
                menuCursor=menuLabels.length-1;
            else if(menuCursor>=menuLabels.length)
                menuCursor=0;
        }
        while(!menuEnabled[menuCursor]);
        playMusic((byte)0);
        msgColors[menuCursor]=0xffffff;
    }

    
    /**
     * Draws the list dialog; it first grows in, then shows the title, a rule and the lines.
     */
    public void drawMessage(Graphics g)
    {
        final int margin=10;
        int yi,colorIndex;
        final int py=msgY;
        
        g.translate(msgX,msgY);
        g.setClip(0, 0, msgWidth+1, msgHeight+1);
        g.setColor(0);
        g.fillRect(0,0,msgWidth,msgHeight);
        
        g.setColor(0xc0c0c0);
        g.drawRect(0,0,msgWidth,msgHeight);
        
        if(!msgAnimating)
        {
            g.setFont(font);
            yi=3;
            
            colorIndex=0xc0c0c0;
            g.setColor(colorIndex);
            
            g.drawString(msgTitle,msgWidth>>1,yi,17);
            
            yi+=fontHeight+3;
            
            g.setColor(colorIndex);
            g.drawLine(margin, yi, msgWidth-margin, yi);
            
            yi+=4;
            
            for(int i=0;i<menuLabels.length;++i)
            {
                // unselected entries fade back towards red
                if(i!=menuCursor && msgColors[i]>0xff0000)
                {
                    // Each frame takes 0x1111 off an unselected line, so white reaches red exactly
                    // after 15 frames.
                    msgColors[i]-=0x1111;
                }
                if(!menuEnabled[i])
                {
                    colorIndex=0x707070;
                }
                else
                {
                    colorIndex=msgColors[i];
                }
                
                g.setColor(colorIndex);
                
                g.drawString(menuLabels[i],msgWidth>>1,yi,17);
                
                yi+=fontHeight;
                
                if(i<menuLabels.length-1)
                {
                    yi+=2;
                }
            }
        }
        else
        {
            // grow the box towards its full height
            int stepY=msgFullHeight-msgHeight;
            stepY>>=1;
            
            // Growth halves the remaining height, at least one pixel per frame: for 79 it goes 39,
            // 59, 69, 74, 76, 77, 78, 79.
            msgHeight+=stepY==0?1:stepY;
            if(msgHeight>=msgFullHeight)
            {
                msgHeight=msgFullHeight;
                msgAnimating=false;
            }
            msgY=(screenHeight-msgHeight)>>1;
        }
        
        // py keeps the y used for the translate, since msgY moves while the box grows.
        g.translate(-msgX, -py);
    }

    
    public void clearMessageMenu()
    {
        menuEnabled=null;
        msgTitle=null;
        menuLabels=null;
        msgColors=null;
    }

    
    /**
     * Reads the eight debris pages and sets up the effect pools: 50 sprites, 10 bullet paths and
     * the shared shot path.
     */
    public void readFrames(DataInputStream stream) throws IOException
    {
        debrisPages=new byte[8][];
        for(int i=0;i<8;++i)
        {
            debrisPages[i]=readBytes(stream);
        }
        
        effects=new SpriteInfo[50];
        for(int i=0;i<50;++i)
        {
            effects[i]=new SpriteInfo();
        }
        projectilePaths=new LineWalker[10];
        for(int i=0;i<10;++i)
        {
            projectilePaths[i]=new LineWalker();
        }
        shotPath=new LineWalker();
    }

    
    /**
     * Steps every live effect by one frame. Bullets keep being added, one per frame, until
     * projectileLimit, which is how weapon 2 fires ten in a stream.
     */
    public void updateEffects()
    {
        if(projectileCount<projectileLimit)
        {
            spawnBullet(5);
        }
        for (int i=0;i<effects.length ;++i)
        {
            SpriteInfo currentFx=effects[i];
            if(currentFx.framesLeft>0)
            {
                switch(currentFx.effectKind)
                {
                case 0:
                {
                    // offsets are packed as two nibbles per frame
                    byte[] page=debrisPages[currentFx.effectParam];
                    // The step index counts up from 0 as framesLeft counts down from the page
                    // length, so each page entry is used once per frame, in order.
                    byte step=(byte)(page.length-currentFx.framesLeft);
                    // Low nibble is x and high nibble y, each minus 8: 0x5A moves x by 2 and y by
                    // -3, plus a little jitter.
                    byte offsetX=(byte)(((page[step]&15)-8));
                    byte offsetY=(byte)((((page[step]>>4)&15)-8));
                    currentFx.headX+=(offsetX+randomSigned(3));
                    currentFx.headY+=(offsetY+randomSigned(3));
                    break;
                }
                case 1:
                {
                    currentFx.tailX=currentFx.headX;
                    currentFx.tailY=currentFx.headY;
                    // Each bullet follows its own path 15 pixels per frame, with the tail one
                    // frame behind.
                    LineWalker lw=projectilePaths[currentFx.effectParam];
                    lw.advance(15);
                    currentFx.headX=(short)lw.x;
                    currentFx.headY=(short)lw.y;
                    break;
                }
                case 2:
                    currentFx.tailX=currentFx.headX;
                    currentFx.tailY=currentFx.headY;
                    shotPath.advance(15);
                    currentFx.headX=(short)shotPath.x;
                    currentFx.headY=(short)shotPath.y;
                    break;
                case 3:
                    // Only the chain head (sprite frame 0) runs this; it ticks itself and the next
                    // four slots, then skips them with i += 4.
                    if(currentFx.spriteFrame==0)
                    {
                        // the head moves the whole chain of five segments
                        -- currentFx.framesLeft;
                        byte intensity=(byte)randomSigned(64);
                        currentFx.headX+=randomSigned(5);
                        currentFx.headY+=randomSigned(5);
                        currentFx.effectParam = intensity;
                        SpriteInfo lastFx=currentFx;
                        // Each segment starts where the previous one ends, so tailX/tailY take
                        // the predecessor's new headX/headY.
                        for(int j=i+1;j<i+5;++j)
                        {
                            currentFx=effects[j];
                            currentFx.headX+=randomSigned(5);
                            currentFx.headY+=randomSigned(5);
                            currentFx.tailX=lastFx.headX;
                            currentFx.tailY=lastFx.headY;
                            currentFx.effectParam =intensity;
                            --currentFx.framesLeft;
                            lastFx=currentFx;
                        }
                        // The decrement after the switch hits the last segment again, so this
                        // increment leaves every segment one frame shorter per tick.
                        ++currentFx.framesLeft;
                        i+=4;
                    }
                    break;
                case 4:
                    currentFx.headX=(short)(currentFx.tailX+randomSigned(3));
                    currentFx.headY=(short)(currentFx.tailY+randomSigned(3));
                    break;
                case 5:
                    shotPath.advance(15);
                    currentFx.headX=(short)shotPath.x;
                    currentFx.headY=(short)shotPath.y;
                    break;
                case 6:
                    ++currentFx.spriteFrame;
                    // An explosion spawns a smaller one nearby each frame until the level goes
                    // negative.
                    spawnExplosion(currentFx.headX+randomSigned(5),currentFx.headY+randomSigned(5),currentFx.effectParam-1);
                    break;
                case 7:
                    ++currentFx.spriteFrame;
                    if(currentFx.framesLeft==1)
                    {
                        spawnSpark(currentFx.headX,currentFx.headY,currentFx.effectParam-1);
                    }
                    break;
                case 8:
                    currentFx.headY-=randomBelow(2)+1;
                    // Healing bubbles rise and spawn a smaller bubble every fourth frame.
                    if((currentFx.framesLeft&3)==1)
                    {
                        spawnHealBubbles(currentFx.tailX,currentFx.tailY,currentFx.effectParam-1);
                    }
                    break;
                default:
                    break;
                }
                --currentFx.framesLeft;
            }
        }
    }

    
    /**
     * Returns true while any effect still has frames, storing the result in effectsActive.
     */
    public boolean checkEffectStatus()
    {
        boolean allStopped=true;
        for(int i=0;i<effects.length&&allStopped;++i)
            allStopped&=effects[i].framesLeft<=0;
        return effectsActive=!allStopped;
    }

    
    /**
     * Starts the firing effect for weapon: bullets for 0 to 2, then beam, arc, flames or rocket
     * for 3 to 6. Dormant units near the origin wake within twice (blast radius + 1).
     */
    public void spawnWeaponEffect(final byte weapon, final int facing)
    {
        // move the effect origin 8 pixels in the given direction
        shotOriginX+=directions[facing][1]<<3;
        shotOriginY+=directions[facing][0]<<3;
        
        switch(weapon)
        {
        case 0:
            projectileCount=0;
            projectileLimit=1;
            spawnBullet(2);
            break;
        case 1:
            projectileLimit=4;
            projectileCount=0;
            
            for(int i=0;i<4;++i)
            {
                spawnBullet(8);
            }
            
            break;
        case 2:
            projectileCount=0;
            projectileLimit=10;
            spawnBullet(5);
            break;
        case 3:
            spawnLaser();
            break;
        case 4:
            spawnArc();
            break;
        case 5:
            spawnFlames();
            break;
        case 6:
            spawnRocket(facing);
            break;
        default:
            break;
        }
        effectsActive=true;
        wakeDormantUnits(shotOriginY>>4, shotOriginX>>4, (blastRadius[weapon]+1)<<1);
    }

    
    /**
     * Bursts up to twenty debris sprites at (x, y), stopping once the pool is full, then wakes
     * adjacent sleepers and plays sound 5.
     */
    public void spawnDebris(int x,int y)
    {
        int i=0,effectSlot=0;
        while(i<debrisPageOrder.length && effectSlot!=-1)
        {
            if( (effectSlot=findFreeEffect())!=-1)
            {
                SpriteInfo frame=effects[effectSlot];
                frame.headX=(short)x;
                frame.headY=(short)y;
                frame.effectParam=debrisPageOrder[i];
                frame.effectKind=0;
                frame.spriteFrame=(byte)randomBelow(8);
                frame.framesLeft=(byte)(debrisPages[frame.effectParam].length);
                
                effectsActive=true;
            }
            ++i;
        }
        wakeDormantUnits(y>>4,x>>4, 1);
        
        playMusic((byte)5);
    }

    
    /**
     * A beam sprite that travels the shot path 15 pixels per frame; 100 pixels gives 100 / 15 + 1
     * = 7 frames.
     */
    public void spawnLaser()
    {
        int effectSlot=findFreeEffect();
        if(effectSlot!=-1)
        {
            shotPath.start(shotOriginX, shotOriginY, shotTargetX, shotTargetY);
            SpriteInfo beam=effects[effectSlot];
            beam.headX=(short)shotOriginX;
            beam.headY=(short)shotOriginY;
            beam.tailX=(short)shotPath.x;
            beam.tailY=(short)shotPath.y;
            beam.effectKind=2;
            beam.spriteFrame=9;
            beam.framesLeft=(byte)(shotPath.length/15+1);
        }
    }

    
    /**
     * Builds a five-segment arc in consecutive slots, each a sixth of the path long with the last
     * one ending at the target; all segments last 10 frames.
     */
    public void spawnArc()
    {
        shotPath.start(shotOriginX, shotOriginY, shotTargetX, shotTargetY);
        int segmentLength=shotPath.length/6;
        int slot=findFreeEffectSlots(5);

        if(slot!=-1)
        {
            SpriteInfo frame=effects[slot];
            frame.effectKind=3;
            frame.framesLeft=10;
            frame.effectParam=0;
            frame.tailX=(short)shotOriginX;
            frame.tailY=(short)shotOriginY;
            frame.spriteFrame=0;
            shotPath.advance(segmentLength);
            frame.headX=(short)shotPath.x;
            frame.headY=(short)shotPath.y;
            SpriteInfo previousSegment=frame;
            for(int i=1;i<4;++i)
            {
                frame=effects[slot+i];
                frame.effectKind=3;
                frame.framesLeft=10;
                frame.effectParam=0;
                frame.spriteFrame=1;
                frame.tailX=previousSegment.headX;
                frame.tailY=previousSegment.headY;
    
                for(int j=0;j<segmentLength;++j)
                    shotPath.step();
                
                frame.headX=(short)shotPath.x;
                frame.headY=(short)shotPath.y;
                previousSegment=frame;
            }
            // the last segment ends at the cursor
            frame=effects[slot+5-1];
            frame.spriteFrame=1;
            frame.effectKind=3;
            frame.framesLeft=10;
            frame.effectParam=0;
            frame.headX=(short)shotTargetX;
            frame.headY=(short)shotTargetY;
            frame.tailX=previousSegment.headX;
            frame.tailY=previousSegment.headY;
        }
    }

    
    /**
     * The facing direction picks the rocket frame.
     */
    public void spawnRocket(int facing)
    {
        int effectSlot=findFreeEffect();
        if(effectSlot!=-1)
        {
            shotPath.start(shotOriginX, shotOriginY, shotTargetX, shotTargetY);
            SpriteInfo frame=effects[effectSlot];
            frame.headX=(short)shotOriginX;
            frame.headY=(short)shotOriginY;
            frame.effectKind=5;
            frame.framesLeft=(byte)(shotPath.length/15+1);
            frame.spriteFrame=(byte)facing;
        }
    }

    
    public void spawnFlames()
    {
        shotPath.start(shotOriginX, shotOriginY, shotTargetX, shotTargetY);
        // Rounds up so 25 steps of stepLength cover the whole path: a length of 60 gives 60/25=2
        // plus 1 for the remainder, so 3.
        int stepLength=shotPath.length/25;
        if((shotPath.length%25)>0)
            ++stepLength;
        if(stepLength==0)
            stepLength=1;
        
        int effectSlot=findFreeEffectSlots(25);
        if(effectSlot!=-1)
        {
            for(int j=0;j<25;++j)
            {
                SpriteInfo frame=effects[effectSlot+j];
                // sprite frames 11 to 14, one per group of six
                frame.spriteFrame=(byte)(11+j/6);
                if(frame.spriteFrame>14)
                    frame.spriteFrame=14;
                frame.headX=(short)(shotPath.x-(effectSheet.getFrameWidth(frame.spriteFrame)>>1));
                frame.headY=(short)(shotPath.y-(effectSheet.getFrameHeight(frame.spriteFrame)>>1));
                frame.tailX=frame.headX;
                frame.tailY=frame.headY;
                frame.effectKind=4;
                frame.framesLeft=20;
                
                shotPath.advance(stepLength);
            }
        }
    }

    
    public void spawnBullet(int spread)
    {
        if(findFreeEffect()==-1)
        {
            return;
        }
        // The projectile number indexes both projectilePaths and effects, so projectileLimit must
        // stay at most 10 (projectilePaths length), and slots 0 to limit-1 are used whether or not
        // findFreeEffect returned them.
        LineWalker lw=projectilePaths[projectileCount];
        
        lw.start(shotOriginX,shotOriginY,shotTargetX+randomSigned(spread)
        ,shotTargetY+randomSigned(spread));
        
        SpriteInfo frame=effects[projectileCount];
        frame.headX=frame.tailX=(short)shotOriginX;
        frame.headY=frame.tailY=(short)shotOriginY;
        frame.effectKind=1;
        frame.effectParam=(byte)projectileCount;
        frame.spriteFrame=8;
        frame.framesLeft=(byte)(lw.length/15+1);
        ++projectileCount;
    }

    
    /**
     * Negative levels are ignored, which ends the chains that updateEffects respawns.
     */
    public void spawnSpark(int x, int y, int intensityLevel)
    {
        if(intensityLevel>=0)
        {
            int index=findFreeEffect();
            if(index!=-1)
            {
                SpriteInfo frame=effects[index];
                frame.headX=(short)x;
                frame.headY=(short)y;
                frame.tailX=frame.headX;
                frame.tailY=frame.headY;
                frame.effectKind=7;
                frame.spriteFrame=19;
                frame.framesLeft=6;
                frame.effectParam=(byte)intensityLevel;
            }
            effectsActive=true;
        }
    }

    
    public void spawnHealBubbles(int x, int y,int intensityLevel)
    {
        if(intensityLevel>=0)
        {
            int index=findFreeEffect();
            if(index!=-1)
            {
                SpriteInfo frame=effects[index];
                frame.tailX=(short)x;
                frame.tailY=(short)y;
                
                frame.headX=(short)(x+randomSigned(8));
                frame.headY=(short)y;
                frame.effectKind=8;
                frame.spriteFrame=10;
                frame.framesLeft=(byte)(10+randomSigned(5));
                
                frame.effectParam=(byte)intensityLevel;
            }
            effectsActive=true;
        }
    }

    
    public void spawnExplosion(int x,int y,int intensityLevel)
    {
        if(intensityLevel>=0)
        {
            int index=findFreeEffect();
            if(index!=-1)
            {
                SpriteInfo frame=effects[index];
                frame.headX=(short)x;
                frame.headY=(short)y;
                frame.effectKind=6;
                frame.spriteFrame=15;
                frame.framesLeft=4;
                frame.effectParam=(byte)intensityLevel;
            }
            effectsActive=true;
        }
    }

    
    /**
     * First slot with no frames left, or -1 when all 50 are busy.
     */
    public int findFreeEffect()
    {
        for(int i=0;i<effects.length;++i)
        {
            if(effects[i].framesLeft<=0)
                return i;
        }
        return -1;
    }


    // Returns the first index at which count consecutive effect slots are free, or -1
    public int findFreeEffectSlots(int count) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].framesLeft <= 0) {
                boolean used = false;
                // Slots past the end of the array count as used, so a run that starts near the
                // end is not returned.
                for (int k = i; k < i + count && !used; k++) {
                    if (k >= effects.length || effects[k].framesLeft > 0) {
                        used = true;
                    }
                }
                if (!used) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Draws live effects in map coordinates under the camera translate.
     */
    public void drawEffects(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.translate(-scrollX, -scrollY);
        for (int i = 0; i < effects.length; i++) {
            SpriteInfo effect = effects[i];
            if (effect.framesLeft > 0) {
                switch (effect.effectKind) {
                    case 0:
                    case 4:
                    case 6:
                    case 8:
                        effectSheet.drawFrame(graphics, effect.spriteFrame, effect.headX, effect.headY);
                        break;
                    case 1:
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(effect.headX, effect.headY, effect.tailX, effect.tailY);
                        effectSheet.drawFrameCentered(graphics, effect.spriteFrame, effect.headX, effect.headY);
                        break;
                    case 2:
                        graphics.setColor(0x0000C0);
                        graphics.drawLine(effect.headX, effect.headY, effect.tailX, effect.tailY);
                        effectSheet.drawFrameCentered(graphics, effect.spriteFrame, effect.headX, effect.headY);
                        break;
                    case 3:
                        // effectParam comes from randomSigned(64), so the red and green channels
                        // range from 1 to 127.
                        graphics.setColor(64 + effect.effectParam, 64 + effect.effectParam, 255);
                        graphics.drawLine(effect.headX + 1, effect.headY, effect.tailX + 1, effect.tailY);
                        graphics.drawLine(effect.headX + 2, effect.headY, effect.tailX + 2, effect.tailY);
                        break;
                    case 5:
                        rocketSheet.drawFrame(graphics, effect.spriteFrame, effect.headX, effect.headY);
                        break;
                    case 7:
                        effectSheet.drawFrameCentered(graphics, effect.spriteFrame, effect.headX, effect.headY);
                        break;
                    default:
                        break;
                }
            }
        }
        graphics.translate(scrollX, scrollY);
    }


    public void clearMessage() {
        messagePages = null;
        messageShown = false;
        messageAction = 0;
    }


    public void showMessage(StringBuffer buffer, byte action) {
        messagePages = new StringBuffer[1];
        messagePages[0] = buffer;
        showMessages(messagePages, action);
    }


    /**
     * Opens the battle message in state 12 with its pages and after-action; the box fits the
     * tallest page wrapped at 91 pixels.
     */
    public void showMessages(StringBuffer[] messages, byte action) {
        messagePages = messages;
        messageIndex = 0;
        messageShown = true;
        cursorEnabled = false;
        messageAction = action;
        battleState = 12;
        controlMode = 0;
        battleView = 0;

        int maxWidth = 0;
        for (int i = 0; i < messagePages.length; i++) {
            int lineWidth = wrapHeight(messagePages[i], 91);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        // maxWidth holds the tallest wrapped height, not a width.
        messageBoxHeight = maxWidth + 10 + hudIcons.getFrameHeight(13);
        messageBoxX = screenWidth - 100 >> 1;
        messageBoxY = screenHeight - messageBoxHeight >> 1;
        moreArrowX = messageBoxX + 100 - hudIcons.getFrameWidth(13) - 3;
        moreArrowY = messageBoxY + messageBoxHeight - hudIcons.getFrameHeight(13) - 3;
    }


    public void advanceMessage() {
        // Pages through the messages. After the last page the dialog is hidden, but messagePages is
        // kept until clearMessage.
        if (messageIndex < messagePages.length - 1) {
            messageIndex++;
        } else {
            messageShown = false;
        }
    }


    /**
     * Draws the current page in a 100-pixel rounded box, with the more arrow while pages remain.
     */
    public void paintMessage(Graphics graphics) {
        if (messageShown) {
            graphics.setClip(messageBoxX, messageBoxY, 101, messageBoxHeight + 1);
            graphics.setColor(COLOR_TEXT);
            graphics.fillRoundRect(messageBoxX, messageBoxY, 100, messageBoxHeight, 8, 8);
            graphics.setColor(COLOR_HIGHLIGHT);
            graphics.drawRoundRect(messageBoxX + 1, messageBoxY + 1, 99, messageBoxHeight - 1, 8, 8);
            graphics.setColor(0x000000);
            graphics.drawRoundRect(messageBoxX, messageBoxY, 100, messageBoxHeight, 8, 8);

            drawWrapped(graphics, messagePages[messageIndex], messageBoxX + 5, messageBoxY + 5, messageBoxX + 100 - 4);

            if (messageIndex < messagePages.length - 1) {
                hudIcons.drawFrame(graphics, 13, moreArrowX, moreArrowY + shakeOffset);
            }
        }
    }


    /**
     * Adds barScale pixels to the bar and repaints at once.
     */
    public void updateBar() {
        barWidth += barScale;
        repaintNow();
    }


    // Packed door state: column in bits 11-15, row in bits 6-10, opening in bits 3-5,
    // phase in bits 1-2, axis in bit 0, lock in bit 16
    public int addDoor(int row, int col, int flags, int doorIndex) {
        // Builds the packed door state returned to the caller: column in bits 11-15, row in bits
        // 6-10 and the caller's flags in the low bits. Row and column above 31 do not fit their
        // 5-bit fields. For example row 3, col 2, flags 1 gives (2 << 11) | (3 << 6) | 1 = 4289.
        int packedCoords = (col << 11) | (row << 6) | flags;
        int cellData = cells[row][col];
        cellData = setDoor(cellData, true);
        cellData = withDoorIndex(cellData, doorIndex);
        // A new door cell starts closed, blocking sight and movement.
        cellData = setSeeThrough(cellData, false);
        cellData = setWalkable(cellData, false);
        // Flags doorIndex 1 sets the axis bit of the packed state, and in that case the grid cell
        // also gets edge blend 3.
        if (flags == 1) {
            cellData = withEdgeBlend(cellData, 3);
        }
        cells[row][col] = cellData;
        return packedCoords;
    }


    /**
     * Row and column are 5-bit fields, 0 to 31.
     */
    public byte getDoorRow(int coords) {
        return (byte) ((coords >> 6) & 0x1F);
    }


    public byte getDoorCol(int coords) {
        return (byte) ((coords >> 11) & 0x1F);
    }


    public byte getDoorAxis(int coords) {
        return (byte) (coords & 0x1);
    }


    public byte getDoorOpening(int coords) {
        return (byte) ((coords >> 3) & 0x7);
    }


    public int setDoorOpening(int coords, byte opening) {
        // Clears bits 3-5 before OR-ing in the new value. An opening above 7 would spill into the
        // phase and axis bits, so callers keep it in 0-7.
        coords &= ~(0x7 << 3);
        coords |= (opening << 3);
        return coords;
    }


    public boolean isDoorLocked(int value) {
        return (value & (1 << 16)) == (1 << 16);
    }


    public int setDoorLocked(int coords, boolean locked) {
        coords &= ~(1 << 16);
        if (locked) {
            coords |= 1 << 16;
        }
        return coords;
    }


    public byte getDoorPhase(int value) {
        return (byte) ((value >> 1) & 0x3);
    }


    public int setDoorPhase(int value, byte phase) {
        // Clears phase bits 1-2 before writing the new phase, so a phase above 3 would overwrite
        // bit 3 of the opening.
        value &= ~(0x3 << 1);
        value |= phase << 1;
        byte gx = getDoorRow(value);
        byte gy = getDoorCol(value);
        int cellValue = cells[gx][gy];
        // Phases 2 and 3 only record the phase here. Phases 0 and 1 settle the state: opening 0 or
        // 6 with the grid cell's bits cleared or set to match.
        switch (phase) {
            case 0: {
                value = setDoorOpening(value, (byte) 0);
                cellValue = setSeeThrough(cellValue, false);
                cellValue = setWalkable(cellValue, false);
                cells[gx][gy] = cellValue;
                break;
            }
            case 1: {
                value = setDoorOpening(value, (byte) 6);
                cellValue = setSeeThrough(cellValue, true);
                cellValue = setWalkable(cellValue, true);
                cells[gx][gy] = cellValue;
                break;
            }
        }
        return value;
    }


    public int tickDoor(int value) {
        byte phase = getDoorPhase(value);
        // Phases 0 and 1 are at rest. Phase 2 counts the opening up to 6 and phase 3 counts it
        // down to 0, one step per call.
        if (phase > 1) {
            byte opening = getDoorOpening(value);
            if (phase == 2) {
                opening++;
                // On reaching 6 the cell settles into phase 1. setDoorOpening below then rewrites
                // the same value 6.
                if (opening == 6) {
                    value = setDoorPhase(value, (byte) 1);
                }
            } else if (phase == 3) {
                opening--;
                if (opening == 0) {
                    value = setDoorPhase(value, (byte) 0);
                }
            }
            value = setDoorOpening(value, opening);
        }
        return value;
    }


    public void tickCrate(Structure crate) {
        // Only level 2 advances. After five increments of state from 0 the crate drops to level
        // 1, and state keeps its last value.
        if (crate.level == 2) {
            crate.state++;
            if (crate.state == 5) {
                crate.level = 1;
            }
        }
    }


    /**
     * For each enabled type-4 object with spawns left, rolls randomBelow(delay) + difficulty - 1
     * enemies and makes up to ten tries to place them on passable cells next to it; each placed
     * enemy uses one of the object's level count.
     */
    public void spawnFromNests() {
        for (int i = 0; i < buildings.size(); i++) {
            Structure biome = (Structure) buildings.elementAt(i);
            if (biome.type == 4 && biome.level > 0 && biome.enabled) {
                int tx = biome.posY >> 4;
                int ty = biome.posX >> 4;

                int spawnChance = randomBelow(biome.delay);
                spawnChance += difficulty - 1;

                int attempts = 10;
                for (int j = 0; spawnChance > 0 && j < attempts; j++) {
                    // randomSigned(2) returns -1, 0 or 1, so each spawn lands within one tile of
                    // the structure. The bounds check below rejects tiles off the map.
                    int gx = tx + randomSigned(2);
                    int gy = ty + randomSigned(2);
                    if (gx >= 0 && gx < mapRowCount
                            && gy >= 0 && gy < mapColCount && isPassable(cells[gx][gy])) {
                        // randomBelow(1) is always 0, so the spawn level is the object's state.
                        spawnEnemyUnit(gx, gy, biome.state + randomBelow(1));
                        biome.level--;
                        spawnChance--;
                    }
                }
            }
        }
    }


    /**
     * Opens /res2.dat positioned at resource's data. After the count int comes one int per
     * resource holding the distance from the end of that int to the data; an id out of range
     * leaves the stream just after the count.
     */
    public static DataInputStream openResource(int resource, Object owner) {
        DataInputStream di = null;

        try {
            di = new DataInputStream(owner.getClass().getResourceAsStream(RES_FILE_2));
            int numResources = di.readInt();
            if (resource >= 0 && resource < numResources) {
                di.skipBytes(resource << 2);
                di.skipBytes(di.readInt());
            }
        } catch (IOException e) {
        }

        return di;
    }


    /**
     * A short byte count followed by image file bytes, decoded by Image.createImage.
     */
    public static Image readImage(DataInputStream dataStream) throws IOException {
        byte[] buf = new byte[dataStream.readShort()];
        dataStream.readFully(buf, 0, buf.length);
        return Image.createImage(buf, 0, buf.length);
    }


    /**
     * Returns null when reading fails.
     */
    public static Image loadImage(int resource, Object owner) {
        Image img = null;

        try {
            DataInputStream dataStream = openResource(resource, owner);
            img = readImage(dataStream);
            dataStream.close();
            dataStream = null;
        } catch (IOException e) {
        }

        return img;
    }


    /**
     * A length byte, 0 to 255, then that many bytes.
     */
    public static byte[] readBytes(DataInputStream dataStream) throws IOException {
        int count = dataStream.read();
        byte[] b = new byte[count];
        dataStream.readFully(b, 0, count);
        return b;
    }


    /**
     * A length byte, then that many big-endian ints.
     */
    public static int[] readInts(DataInputStream dataStream) throws IOException {
        int count = dataStream.read();
        int[] i = new int[count];
        for (int j = 0; j < count; j++) {
            i[j] = dataStream.readInt();
        }
        return i;
    }


    /**
     * A short length, then one byte per character, so only codes 0 to 255 survive.
     */
    public static StringBuffer readString(DataInputStream dataStream) throws IOException {
        int count = dataStream.readShort();
        StringBuffer strBuf = new StringBuffer(count);
        for (int j = 0; j < count; j++) {
            strBuf.append((char) dataStream.read());
        }
        return strBuf;
    }


    /**
     * Mirror of readString; each char keeps only its low 8 bits.
     */
    public static void writeString(StringBuffer strBuf, DataOutputStream dataStream) throws IOException {
        int count = strBuf.length();
        dataStream.writeShort(count);
        for (int i = 0; i < count; i++) {
            dataStream.write(strBuf.charAt(i));
        }
    }


    /**
     * A count byte, then that many strings.
     */
    public static StringBuffer[] readStrings(DataInputStream dataStream) throws IOException {
        int count = dataStream.read();
        StringBuffer[] ss = new StringBuffer[count];
        for (int i = 0; i < count; i++) {
            ss[i] = readString(dataStream);
        }
        return ss;
    }


    public void loadMusic() {
        music = new Player[soundCount];
        try {
            for (int i = 0; i < soundCount; i++) {
                // One MIDI player for each of resources /m0 through /m6. If one fails, the catch
                // ends the loop, and the entries after it stay null, which releaseMusic and
                // playMusic's stop loop skip.
                music[i] = Manager.createPlayer(getClass().getResourceAsStream("/m" + i), "audio/midi");
            }
            for (int i = 0; i < soundCount; i++) {
                music[i].realize();
            }
        } catch (Exception e) {

        }
    }


    public void playMusic(byte track) {
        if (musicOn) {
            try {
                for (int i = 0; i < soundCount; i++) {
                    // Every track is stopped first, so only one plays at a time. A track that
                    // loadMusic left null throws below, and the catch then just prints the error.
                    if (music[i] != null) {
                        music[i].stop();
                    }
                }
                music[track].setLoopCount(1);
                music[track].prefetch();
                music[track].start();
            } catch (Exception e) {
                System.out.println(e);
            } // end of try-catch

        }//end if

    }
//end playMusic();

    public void releaseMusic() {
        for (int i = 0; i < soundCount; i++) {
            if (music[i] != null) {
                music[i].deallocate();
            }
        }//end for
        music = null;
    }
//end releaseMusic();

    public void vibratePhone(int strength, int duration) {
        if (vibrateOn) {
            try {
                // The duration is given in steps of 67 ms, so 3 gives 201 ms. The strength argument
                // is unused.
                Display.getDisplay(Main.instance).vibrate(67 * duration);
            } catch (Exception e) {
            }
        } // end if

    }
//end vibratePhone();

    public void startShake(int amount, int speed) {
        shakeOffset = 0;
        shakeDir = 1;
        shakeMax = (byte) amount;
        shakeDelay = (byte) speed;
        shakeTimer = 0;
    }
//end startShake(...);

    public void updateShake() {
        shakeTimer++;
        if (shakeTimer == shakeDelay) {
            if (Math.abs(shakeOffset) == shakeMax) {
                shakeDir = (byte) (-shakeDir);
            }//end if
            shakeOffset += shakeDir;
            shakeTimer = 0;
        }//end if
    }
//end updateShake();

    public static void loadFontData(Object owner) {
        DataInputStream dataStream = null;
        try {
            dataStream = openResource(3, owner);
            fontSheet = new SpriteSheet(dataStream);
            glyphHeight = fontSheet.getFrameHeight(0);
            glyphCount = dataStream.readShort();
            glyphChars = new char[glyphCount];
            glyphAltChars = new char[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                glyphChars[i] = (char) dataStream.read();
                glyphAltChars[i] = (char) dataStream.read();
            }
            dataStream.close();
        } catch (IOException e) {
        }
    }


    /**
     * Pixel width of the whole buffer drawn on one line.
     */
    public static int textWidth(StringBuffer strBuf) {
        return measureText(strBuf, 0, strBuf.length());
    }


    /**
     * Width of the widest newline-separated line.
     */
    public static int multilineWidth(StringBuffer strBuf) {
        int start1a = 0;

        int maxWidth = 0;
        int count = strBuf.length();
        for (int i = 1; i < count; i++) {
            if (strBuf.charAt(i) == '\n') {
                int width = measureText(strBuf, start1a, i);
                start1a = i + 1;
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        int width = measureText(strBuf, start1a, strBuf.length());
        if (width > maxWidth) {
            maxWidth = width;
        }

        return maxWidth;
    }


    /**
     * Sums glyph widths from start to end with one pixel between glyphs and none after the last;
     * characters without a glyph add nothing. Glyphs 5 and 2 pixels wide measure 8 together.
     */
    public static int measureText(StringBuffer strBuf, int start, int end) {
        int space = 1;
        int width = 0;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < glyphCount; j++) {
                char c = strBuf.charAt(i);
                if ((c == glyphChars[j])
                        || (c == glyphAltChars[j])) {
                    width += fontSheet.getFrameWidth(j);
                    if (i < end - 1) {
                        width += space;
                    }
                    break;
                }
            }
        }
        return width;
    }


    /**
     * Height the text takes when wrapped at wrapWidth, counted from x 0, using the same word rule
     * as drawWrapped, so the two must change together.
     */
    public static int wrapHeight(StringBuffer strBuf, int wrapWidth) {
        int wrapAdd;
        wrapAdd = glyphHeight;
        int start2a = 0;
        int x = 0;
        int end = strBuf.length() - 1;
        for (int i = 0; i < strBuf.length(); i++) {
            char c = strBuf.charAt(i);
            if (c == ' ' || c == '\n' || i == end) {
                // A word runs up to and including its space or newline; it moves to a new line
                // when it would pass wrapWidth by more than 3 pixels.
                int tokenWidth = measureText(strBuf, start2a, i + 1);
                if (x + tokenWidth - 3 > wrapWidth) {
                    wrapAdd += glyphHeight;
                    x = 0;
                }
                if (c != '\n') {
                    x += tokenWidth;
                } else {
                    wrapAdd += glyphHeight;
                    x = 0;
                }
                start2a = i + 1;
            }
        }

        // Starts from one line height, so an empty buffer still reports glyphHeight.
        return wrapAdd;
    }


    public static void drawText(Graphics graphics, StringBuffer strBuf, int x, int y) {
        drawTextRun(graphics, strBuf, 0, strBuf.length(), x, y, ALIGN_0);
    }


    /**
     * flags 1 centres the text on x and 0 starts it at x.
     */
    public static void drawTextAligned(Graphics graphics, StringBuffer strBuf, int x, int y, byte flags) {
        drawTextRun(graphics, strBuf, 0, strBuf.length(), x, y, flags);
    }


    /**
     * Draws each newline-separated line one glyph height lower; the scan starts at index 1, so a
     * newline at index 0 is not a break.
     */
    public static void drawMultiline(Graphics graphics, StringBuffer strBuf, int x, int y, byte flags) {
        char c = 0;
        int start3 = 0;
        int count = strBuf.length();
        for (int i = 1; i < count; i++) {
            c = strBuf.charAt(i);
            if (c == '\n') {
                drawTextRun(graphics, strBuf, start3, i, x, y, flags);
                y += glyphHeight;
                start3 = i + 1;
            }
        }
        if (c != '\n') {
            drawTextRun(graphics, strBuf, start3, strBuf.length(), x, y, flags);
        }
    }


    /**
     * Draws word by word with the rule wrapHeight measures, except that here wrapWidth is an
     * absolute right edge compared with the pen position.
     */
    public static void drawWrapped(Graphics g, StringBuffer strBuf, int x, int y, int wrapWidth) {
        int drawX = x;
        int drawY = y;
        int start4a = 0;

        int end = strBuf.length() - 1;
        for (int k = 0; k < strBuf.length(); k++) {
            char c = strBuf.charAt(k);
            if (c == ' ' || c == '\n' || k == end) {
                int tokenWidth = measureText(strBuf, start4a, k + 1);
                if (drawX + tokenWidth - 3 > wrapWidth) {
                    drawY += glyphHeight;
                    drawX = x;
                }
                drawTextRun(g, strBuf, start4a, k + 1, drawX, drawY, (byte) 0);
                if (c != '\n') {
                    drawX += tokenWidth;
                } else {
                    drawY += glyphHeight;
                    drawX = x;
                }
                start4a = k + 1;
            }
        }
    }


    /**
     * Draws glyphs from start to end at y, from x for flags 0 or centred on x for flags 1; any
     * other flag starts at x 0. The caller's clip is restored afterwards.
     */
    public static void drawTextRun(Graphics graphics, StringBuffer strBuf, int start, int end, int x, int y, byte flags) {
        // do horizontal alignment
        int drawX = 0;
        switch (flags) {
            case 0:
                drawX = x;
                break;
            case 1:
                drawX = x - (measureText(strBuf, start, end) >> 1);
                break;
            default:
                break;
        }
        // we should cache the current clip values: x, y, width, height
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // render each character
        for (int i = start; i < end; i++) {
            for (int k = 0; k < glyphCount; k++) {
                char c = strBuf.charAt(i);
                if (c == glyphChars[k]
                        || c == glyphAltChars[k]) {
                    int width = fontSheet.getFrameWidth(k);
                    fontSheet.drawFrame(graphics, k, drawX, y);
                    drawX += width + 1;
                    break;
                }
            }
        }
        // set the clip to its original value
        graphics.setClip(clipX, clipY, clipW, clipH);
    }


    /**
     * Draws a string in the system font, one line per newline, fontHeight + 1 apart; stringHeight
     * measures the same layout.
     */
    public void drawStringLines(Graphics graphics, String s, int color, int x, int y, int anchor) {
        char c = 0;
        int start = 0;
        graphics.setColor(color);
        graphics.setFont(font);
        int strLength = s.length();
        for (int i = 1; i < strLength; i++) {
            c = s.charAt(i);
            if (c == '\n') {
                graphics.drawSubstring(s, start, i - start, x, y, anchor);
                y += fontHeight + 1;
                start = i + 1;
            }//end if
        }//end for
        if (c != '\n') {
            graphics.drawSubstring(s, start, s.length() - start, x, y, anchor);
        }//end if
    }
//end drawStringLines(...);

    public int stringHeight(String s) {
        int h = fontHeight;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                h += fontHeight + 1;
            }//end if
        }//end for
        return h;
    }
//end stringHeight(String);

    public static int randomBelow(int max) {
        return ((random.nextInt() >>> 1) % max);
    }
//end randomBelow(...);

    public static int randomSigned(int range) {
        return (random.nextInt() % range);
    }
//end randomSigned(.);

    public void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
//end clearScreen(Graphics);

    public void drawTitle(Graphics graphics, String s) {
        graphics.setFont(font);
        graphics.setColor(COLOR_PANEL);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(s, 3, 2, Graphics.TOP | Graphics.LEFT);
    }
//end drawTitle(Graphics, String);

    public void drawBox(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.translate(x, y);
        graphics.setClip(0, 0, width + 3, height + 3);

        // box interior
        graphics.setColor(color);
        graphics.fillRect(1, 1, width - 1, height - 1);

        // box border
        setTintColor(graphics, color, 64);
        graphics.drawRect(0, 0, width - 1, height - 1);

        // box bottom-right shadow (soft)
        setTintColor(graphics, color, 112);
        graphics.drawLine(2, height, width, height);
        graphics.drawLine(width, 2, width, height);

        // box bottom-right shadow (hard)
        setTintColor(graphics, color, 160);
        graphics.drawLine(4, height + 1, width, height + 1);
        graphics.drawLine(width + 1, 4, width + 1, height + 1);

        graphics.setClip(0, 0, width, height);
        graphics.translate(-x, -y);
    }


    /**
     * Sets color darkened by delta in each channel, clamped at 0; drawBox uses 64, 112 and 160.
     */
    public void setTintColor(Graphics graphics, int color, int delta) {
        int r = ((color >> 16) & 0xFF) - delta;
        int g = ((color >> 8) & 0xFF) - delta;
        int b = ((color) & 0xFF) - delta;
        if (r < 0) {
            r = 0;
        } else if (r > 0xFF) {
            r = 0xFF;
        }
        if (g < 0) {
            g = 0;
        } else if (g > 0xFF) {
            g = 0xFF;
        }
        if (b < 0) {
            b = 0;
        } else if (b > 0xFF) {
            b = 0xFF;
        }
        graphics.setColor(r, g, b);
    }
}
