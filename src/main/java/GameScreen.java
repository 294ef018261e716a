import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Canvas that also acts as its own game loop: the constructor starts a thread on this object, so
 * run() can begin while the caller still holds the freshly built screen.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_5 = 5;
    public static final byte STATE_6 = 6;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;
    public static final byte STATE_9 = 9;
    /**
     * Holds one of STATE_0 to STATE_9; the constructor leaves it at -1, outside that range, so no
     * state handler matches before one is chosen.
     */
    public byte state;
    public boolean stateReady;
    public boolean redrawRequested;
    public final int layoutTop;
    public final int layoutSide;
    public final int layoutMenuTop;
    public Thread gameThread;
    /**
     * These screen sizes are static, so every GameScreen instance shares one set of values and the
     * last size seen wins.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int screenMidX;
    public static int screenMidY;
    /**
     * Colours are packed 0xRRGGBB integers, as Graphics.setColor(int) takes them; for example
     * 15645474 is 0xEEBB22.
     */
    public static final int COLOR_PANEL = 15645474;
    public static final int COLOR_TEXT = 12294519;
    public static final int COLOR_HIGHLIGHT = 14535850;
    public static final int COLOR_BACKGROUND = 15654365;
    public final int INPUT_0;
    public final int INPUT_1;
    public final int INPUT_2;
    public final int INPUT_3;
    public final int INPUT_4;
    public final int INPUT_5;
    public final int INPUT_6;
    public final int INPUT_7;
    public final int INPUT_8;
    public final int inputRepeatDelay;
    /**
     * Nine counters, one for each of INPUT_0 to INPUT_8; adding an input constant needs a matching
     * slot here or indexing by it runs past the end.
     */
    public int[] inputCounters;
    public boolean pressedFlag;
    public boolean releasedFlag;
    public boolean repeatFlag;
    public Graphics graphics;
    public static final String RES_FILE_0 = "/res0.dat";
    public static final String RES_FILE_1 = "/res1.dat";
    public static final String RES_FILE_2 = "/res2.dat";
    public static final String RECORD_SLOT = "G_AC.Slot";
    public static final String RECORD_CONFIG = "G_AC.Cfg";
    /**
     * Seven entries, matching MENU_ITEM_0 to MENU_ITEM_6 by position; the embedded newline splits
     * a label over two lines, so reordering entries changes which index each label answers to.
     */
    public static final String[] MAIN_MENU_ITEMS = {"Single\nPlayer", "Multi\nPlayer", "Load\nGame", "Options", "Keys", "Credits",
            "Exit"};
    /**
     * Four names, indexed by DIFFICULTY_0 to DIFFICULTY_3 in the same order.
     */
    public static final String[] DIFFICULTY_NAMES = {"Easy", "Normal", "Hard", "Evil"};
    /**
     * Eight entries, matching pauseItemCount and PAUSE_ITEM_0 to PAUSE_ITEM_7 by position.
     */
    public static final String[] PAUSE_MENU_ITEMS = {"Resume", "End Turn", "Team Menu", "Show Map", "Briefing", "Load Game",
            "Save Game", "Exit"};
    public static final String[] HQ_MENU_ITEMS = {"Start Mission", "Resume", "Save Game", "Load Game", "To Main Menu"};
    public static final String[] EQUIP_TABS = {"Weapon", "Items"};
    public final int menuStep;
    /**
     * "No" sits at index 0 and "Yes" at index 1, matching REPLY_NO and REPLY_YES, so a reply can
     * index this array directly.
     */
    public static final String[] YES_NO = {"No", "Yes"};
    public static final String[] OK_OPTION = {"Ok"};
    /**
     * Three outcome texts; an index outside 0 to 2 would fail when read.
     */
    public static final String[] SAVE_RESULTS = {"Saved", "Save space full", "Saving error"};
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
    public static final String TEXT_SAVE = "Save...";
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
     * Declared final, yet each StringBuffer stays mutable and is shared by every user of the
     * class; appending to or editing one changes the text everywhere it is shown.
     */
    public static final StringBuffer TEXT_EMPTY = new StringBuffer("Empty");
    public static final StringBuffer TEXT_HUMANS = new StringBuffer("Humans");
    public static final StringBuffer TEXT_ALIENS = new StringBuffer("Aliens");
    public static final StringBuffer TEXT_MAP_TITLE = new StringBuffer(".:: Map ::.");
    public static final StringBuffer TEXT_BRIEFING_TITLE = new StringBuffer(".:: Briefing ::.");
    public static final StringBuffer TEXT_OUT_OF_AMMO = new StringBuffer("Out of\nammo");
    public static final StringBuffer TEXT_MISSION_COMPLETED = new StringBuffer("Mission Completed!\n\n");
    public static final StringBuffer TEXT_LOST = new StringBuffer("You have lost!\n\n");
    public static final StringBuffer TEXT_ENEMY = new StringBuffer("Enemy");
    public static final StringBuffer TEXT_PLAYER = new StringBuffer("Player ");
    public static final StringBuffer TEXT_GAME_COMPLETED = new StringBuffer("Game Completed!\n\nAt the dawn of a new day the colony is safe and peace is granted. Thanks to your help the interplanetary alliance is safe!");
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
    public SpriteSheet mainSheet;
    public StringBuffer[] wrappedText;
    public StringBuffer[] menuLabels;
    public StringBuffer[] infoLines;
    public StringBuffer messageText;
    public Font font;
    public int fontHeight;
    public final byte MENU_ITEM_0;
    public final byte MENU_ITEM_1;
    public final byte MENU_ITEM_2;
    public final byte MENU_ITEM_3;
    public final byte MENU_ITEM_4;
    public final byte MENU_ITEM_5;
    public final byte MENU_ITEM_6;
    public Image menuImage;
    public byte menuCursor;
    public final int ANIM_0;
    public final int ANIM_1;
    public final int ANIM_2;
    public final int ANIM_3;
    public final int animDelay;
    public Image[] images;
    public int scrollPos;
    public int scrollMax;
    public final int listRows;
    public final int listTop;
    public byte listIndex;
    public int listOffset;
    public int listCount;
    public int listWidth;
    public final int listLeft;
    public final int LIST_0;
    public final int LIST_1;
    public final int LIST_2;
    public final int LIST_3;
    public int listTimer;
    public final byte OPTION_0;
    public final byte OPTION_1;
    public final byte OPTION_2;
    public final byte OPTION_3;
    public final byte OPTION_4;
    public byte optionIndex;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static byte difficulty;
    public byte slotIndex;
    public byte slotCount;
    public byte[] slotData;
    public byte[] slotLevels;
    public byte[] slotMissions;
    public long[] slotTimes;
    public Calendar calendar;
    public Date date;
    public int dialogResult;
    public boolean dialogOpen;
    public byte dialogType;
    public final int dialogPadding;
    public final int dialogWidth;
    public final int dialogLineHeight;
    public final int dialogTop;
    public final byte DIALOG_0;
    public final byte DIALOG_1;
    public final byte DIALOG_2;
    public final byte DIALOG_3;
    public final byte DIALOG_4;
    public byte dialogMode;
    public final byte CONFIRM_0;
    public final byte CONFIRM_1;
    public final byte CONFIRM_2;
    public StringBuffer dialogTitle;
    public StringBuffer dialogText;
    public byte textPage;
    public short textLength;
    public String[] textRows;
    public int[] rowWidths;
    public int textX;
    public int textY;
    public boolean textVisible;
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
     * HALF_TILE is TILE_PX / 2; change both together so centre offsets stay at half a tile.
     */
    public static final int TILE_PX = 16;
    public static final int HALF_TILE = 8;
    public Image mapImage;
    public Image tilesImage;
    public SpriteSheet unitSheet;
    public SpriteSheet alienSheet;
    public SpriteSheet effectSheet;
    public SpriteSheet iconSheet;
    public SpriteSheet cursorSheet;
    public SpriteSheet hudSheet;
    public SpriteSheet fontSheet;
    public SpriteSheet tileSheet;
    public StringBuffer[] mapNames;
    public StringBuffer[] helpTexts;
    public StringBuffer[] unitDescriptions;
    public StringBuffer[] weaponNames;
    public StringBuffer[] itemNames;
    public StringBuffer[] missionNames;
    public StringBuffer[] briefingTexts;
    public StringBuffer[] creditLines;
    public StringBuffer[] keyLines;
    public StringBuffer[] hintTexts;
    public StringBuffer[] resultTexts;
    public StringBuffer[] storyTexts;
    public StringBuffer[] teamNames;
    public StringBuffer[] rankNames;
    public StringBuffer[] statusTexts;
    public int[] levelCosts;
    public byte[] missionOrder;
    public byte[] unitTypes;
    public byte[] unitLevels;
    public static byte[] dataTable1;
    public static byte[] dataTable2;
    public static byte[] dataTable3;
    public static byte[] dataTable4;
    public static byte[] dataTable5;
    public static byte[] dataTable6;
    public static byte[] dataTable7;
    public static byte[] dataTable8;
    public static byte[] dataTable9;
    public static byte[] dataTable10;
    public static byte[] dataTable11;
    public static byte[] dataTable12;
    public final int pauseItemCount;
    public final int PAUSE_ITEM_0;
    public final int PAUSE_ITEM_1;
    public final int PAUSE_ITEM_2;
    public final int PAUSE_ITEM_3;
    public final int PAUSE_ITEM_4;
    public final int PAUSE_ITEM_5;
    public final int PAUSE_ITEM_6;
    public final int PAUSE_ITEM_7;
    public Weapon[] weapons;
    public Weapon currentWeapon;
    public int weaponIndex;
    public Weapon selectedWeapon;
    public int weaponCount;
    public Vector effectList;
    public int[] effectOrder;
    public Item[] items;
    public boolean itemsChanged;
    public Item currentItem;
    public int itemIndex;
    public Fighter activeFighter;
    public int cursorX;
    public int cursorY;
    public int cameraX;
    public int cameraY;
    public boolean cursorMoved;
    public Fighter selectedUnit;
    public Fighter targetUnit;
    public Vector spawnList;
    public int spawnIndex;
    public Fighter attackTarget;
    public boolean attacking;
    public final int moveStepX;
    public final int moveStepY;
    public byte targetX;
    public byte targetY;
    public byte pathX;
    public byte pathY;
    public byte pathLength;
    public Fighter pathUnit;
    public Fighter lastUnit;
    public byte direction;
    public Animation currentAnimation;
    public short animationX;
    public short animationY;
    public short animationTime;
    public boolean animationActive;
    public boolean animationDone;
    public final byte TEAM_HUMANS;
    public final byte TEAM_ALIENS;
    public byte currentTeam;
    public byte winner;
    public boolean teamChanged;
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
    public byte actionState;
    public final byte PHASE_0;
    public final byte PHASE_1;
    public final byte PHASE_2;
    public byte phase;
    public final byte DIR_0;
    public final byte DIR_1;
    public final byte DIR_2;
    public final byte DIR_3;
    public final byte DIR_4;
    public final byte DIR_5;
    public final byte DIR_6;
    public final byte DIR_7;
    public byte moveDir;
    public int moveFromX;
    public int moveFromY;
    public int moveToX;
    public int moveToY;
    public final int mapViewWidth;
    public final int mapViewHeight;
    public int[][] distanceMap;
    public int mapMinX;
    public int mapMinY;
    public int mapMaxX;
    public int mapMaxY;
    public byte[] pathBuffer;
    public int pathSize;
    public final int directionCount;
    public final byte[][] directionOffsets;
    public byte fireX;
    public byte fireY;
    public byte fireRange;
    /**
     * Two fixed range values, 15 and 7, kept as bytes; anything compared against them must stay
     * within byte range.
     */
    public static final byte LONG_RANGE = 15;
    public static final byte SHORT_RANGE = 7;
    public final byte hitChanceBase;
    public final byte HIT_0;
    public final byte HIT_1;
    public final byte HIT_2;
    public final byte HIT_3;
    public byte hitResult;
    public int shotX;
    public int shotY;
    public int shotDX;
    public int shotDY;
    public Structure targetStructure;
    public int structureX;
    public int structureY;
    public Animation hitAnimation;
    public byte damageType;
    public byte damageValue;
    public byte damageCounter;
    public byte damageFrame;
    public int popupX;
    public int popupY;
    public int popupValue;
    public int popupTimer;
    public final byte POPUP_0;
    public final byte POPUP_1;
    public final byte POPUP_2;
    /**
     * -1 marks the absence of a tile, set apart from the valid TILE_0 to TILE_2 codes.
     */
    public static final byte TILE_NONE = -1;
    public static final byte TILE_0 = 0;
    public static final byte TILE_1 = 1;
    public static final byte TILE_2 = 2;
    public final int tileBorder;
    public int aiState;
    public int aiTarget;
    public int aiStep;
    public int aiBestScore;
    public int aiBestX;
    public int aiBestY;
    public int aiTimer;
    public byte aiUnitIndex;
    public byte aiAction;
    public boolean aiThinking;
    public int aiDelay;
    public byte aiMode;
    public boolean aiDone;
    public final int barX;
    public final int barHeight;
    public final int barWidth;
    public final int barMax;
    public int hudValue1;
    public int hudValue2;
    public int hudValue3;
    public int hudValue4;
    public int hudValue5;
    public int hudValue6;
    public int hudValue7;
    public final int[] teamColors;
    public final int[] grayShades;
    public int shadeIndex;
    public Image portraitImage;
    public Fighter infoUnit;
    public final int infoWidth;
    public final int infoHeight;
    public final int infoPadX;
    public final int infoPadY;
    public final int infoLeft;
    public final int infoLineGap;
    public final int infoRows;
    public StringBuffer infoText;
    public Fighter infoTarget;
    public int statValue1;
    public int statValue2;
    public int statValue3;
    public int statValue4;
    public int statValue5;
    public int statValue6;
    public int statValue7;
    public int statValue8;
    public int statValue9;
    public int statValue10;
    public int statValue11;
    public int statValue12;
    public int statValue13;
    public int statValue14;
    public int statValue15;
    public int statValue16;
    public int statValue17;
    public int statValue18;
    public int statValue19;
    public boolean statsShown;
    public Fighter statsUnit;
    public StringBuffer statsText;
    public final int TEAM_MENU_0;
    public final int TEAM_MENU_1;
    public final int TEAM_MENU_2;
    public final int TEAM_MENU_3;
    public final int TEAM_MENU_4;
    public final int TEAM_MENU_5;
    public final int TEAM_MENU_6;
    public final int TEAM_MENU_7;
    public int[] teamSlots;
    public boolean[] teamSelected;
    public int teamValue1;
    public int teamValue2;
    public int teamValue3;
    public int teamValue4;
    public int teamValue5;
    public int teamValue6;
    public int teamValue7;
    public int teamValue8;
    public int teamValue9;
    public final int teamRows;
    public final int teamCols;
    public final int teamGap;
    public final int teamBorder;
    public final int teamTop;
    public final int colorSilver;
    public final int colorFrame;
    public final int colorDark;
    public int mapViewX;
    public int mapViewY;
    public int mapScrollX;
    public int mapScrollY;
    public int mapViewW;
    public int mapViewH;
    public boolean[] revealed;
    public int[] revealOrder;
    public String briefingText;
    public String[] briefingLines;
    public boolean briefingShown;
    public int briefingPage;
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
    public Scenario[] scenarios;
    public final byte objectCount;
    public byte[][] objectData;
    public byte[] objectFrames;
    public final int structureSize;
    public final int structureMax;
    public Structure[] enemySpawns;
    public int spawnCount;
    public int spawnTimer;
    public final byte scoreStep1;
    public final byte scoreStep2;
    public final byte scoreStep3;
    public final byte scoreStep4;
    public Structure selectedStructure;
    public boolean structureSelected;
    public final int limit1;
    public final int limit2;
    public final int limit3;
    public final int limit4;
    public final int limit5;
    public StringBuffer[] resultLines;
    public byte resultType;
    public final byte RESULT_0;
    public final byte RESULT_1;
    public final byte RESULT_2;
    public final byte RESULT_3;
    public byte resultIndex;
    public boolean resultShown;
    public int animX;
    public int animY;
    public int animFrame;
    public int animTimer;
    public int animCount;
    public final int animFrames;
    public int splashX;
    public int splashY;
    public int splashTimer;
    /**
     * Player modes and difficulty levels are static, so they are shared by every instance rather
     * than kept per screen.
     */
    public static final byte PLAYER_MODE_0 = 0;
    public static final byte PLAYER_MODE_1 = 1;
    public static final byte DIFFICULTY_0 = 0;
    public static final byte DIFFICULTY_1 = 1;
    public static final byte DIFFICULTY_2 = 2;
    public static final byte DIFFICULTY_3 = 3;
    public static final byte SCREEN_0 = 0;
    public static final byte SCREEN_1 = 1;
    public static final byte SCREEN_2 = 2;
    public static final byte SCREEN_3 = 3;
    public static final byte SCREEN_4 = 4;
    public static final byte SCREEN_5 = 5;
    public static final byte SCREEN_6 = 6;
    public static final byte SCREEN_7 = 7;
    /**
     * RANGE_LOW 17 and RANGE_HIGH 25 bound a span of 9 values inclusive.
     */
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
    public Player[] players;
    public int volumeLevel;
    public static byte soundSetting;
    public static byte currentSound;
    public static byte nextSound;
    public static byte soundLoop;
    public static byte soundDelay;
    /**
     * SWITCH_ and FLAG_ constants share the values 0 and 1 but appear in opposite order; compare
     * against the matching pair, not against each other.
     */
    public static final byte SWITCH_OFF = 0;
    public static final byte SWITCH_ON = 1;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_OFF = 0;
    public final int soundChannels;
    public static SpriteSheet sheetCache;
    public static char[] digitChars;
    public static char[] letterChars;
    public static int glyphWidth;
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
     * One shared random source for the whole class; it stays null here until some other code
     * assigns it.
     */
    public static Random random;

    /**
     * Sets every final constant, switches to full screen, reads the resulting size, runs initGame
     * and init, marks the state as unset, and only then starts the game thread, so the thread
     * never sees unassigned finals.
     */
    public GameScreen() {
        // Passing false keeps key events enabled, so keyPressed and the related callbacks still
        // fire alongside the polled key states of GameCanvas.
        super(false);
        layoutTop = 20;
        layoutSide = 17;
        layoutMenuTop = 67;
        INPUT_0 = 0;
        INPUT_1 = 1;
        INPUT_2 = 2;
        INPUT_3 = 3;
        INPUT_4 = 4;
        INPUT_5 = 5;
        INPUT_6 = 6;
        INPUT_7 = 7;
        INPUT_8 = 8;
        // Repeat delay of 5, counted against the per-input values in inputCounters.
        inputRepeatDelay = 5;
        // All counters start at 0, one for each of the nine input constants.
        inputCounters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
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
        MENU_ITEM_0 = 0;
        MENU_ITEM_1 = 1;
        MENU_ITEM_2 = 2;
        MENU_ITEM_3 = 3;
        MENU_ITEM_4 = 4;
        MENU_ITEM_5 = 5;
        MENU_ITEM_6 = 6;
        ANIM_0 = 0;
        ANIM_1 = 1;
        ANIM_2 = 2;
        ANIM_3 = 3;
        // Delay value 50, held as a final int and fixed for the lifetime of the screen.
        animDelay = 50;
        // Five visible list rows; listOffset and listIndex scroll within them.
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
        // Three save slots; slotData, slotLevels, slotMissions and slotTimes are expected to hold
        // one entry for each.
        slotCount = 3;
        dialogPadding = 7;
        dialogWidth = 118;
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
        // Stored as a long so it can be compared directly with other long time values.
        messageDuration = 10000L;
        boxWidth = 166;
        boxHeight = 86;
        boxLeft = 0;
        boxTop = 88;
        // Must agree with the length of PAUSE_MENU_ITEMS, which is 8.
        pauseItemCount = 8;
        PAUSE_ITEM_0 = 0;
        PAUSE_ITEM_1 = 1;
        PAUSE_ITEM_2 = 2;
        PAUSE_ITEM_3 = 3;
        PAUSE_ITEM_4 = 4;
        PAUSE_ITEM_5 = 5;
        PAUSE_ITEM_6 = 6;
        PAUSE_ITEM_7 = 7;
        // A 4-pixel step divides the 16-pixel TILE_PX evenly, so four steps cover exactly one tile
        // in each axis.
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
        // The first four entries of directionOffsets are the straight neighbours, so a count of 4
        // selects exactly those and leaves out the diagonals; reordering the table would change
        // that.
        directionCount = 4;
        // neighbour offsets: the four straight directions first, then the diagonals
        directionOffsets = new byte[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
        // Base value 30, held as a byte, so any value built on it must stay within -128 to 127.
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
        // Width and maximum are both 60, so a full value fills the whole bar one pixel per unit.
        barWidth = 60;
        barMax = 60;
        // Red 0xFF0000 at index 0 and blue 0x0000FF at index 1, in the same order as TEAM_HUMANS
        // and TEAM_ALIENS.
        teamColors = new int[]{16711680, 255};
        // Four greys that step down from white: 0xFFFFFF, 0xDDDDDD, 0xBBBBBB and 0x999999.
        grayShades = new int[]{16777215, 14540253, 12303291, 10066329};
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
        // colorSilver and colorFrame are both 0xC0C0C0; colorDark is 0x707070.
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
        // Eight objects; every value in objectFrames lies between 0 and 7, so each entry can be
        // read as one of these objects.
        objectCount = 8;
        // Twenty entries: 0 to 7 twice, then 0, 1, 4 and 5.
        objectFrames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 4, 5};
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
        // Seven sounds, matching SOUND_0 to SOUND_6; players is expected to hold one entry for
        // each.
        soundCount = 7;
        SOUND_0 = 0;
        SOUND_1 = 1;
        SOUND_2 = 2;
        SOUND_3 = 3;
        SOUND_4 = 4;
        SOUND_5 = 5;
        SOUND_6 = 6;
        volumeLevel = 15;
        soundChannels = 2;
        glyphSpacing = 1;
        // Full-screen mode must be set before the size is read, because switching it changes what
        // getWidth and getHeight return.
        setFullScreenMode(true);
        // Feeds the current size through sizeChanged so the size-dependent fields are filled
        // without waiting for the platform to call it.
        sizeChanged(getWidth(), getHeight());
        // Runs after every final field has been assigned, so initGame and init see the real
        // constants rather than their defaults.
        initGame(this);
        init();
        // no state selected until the game thread picks one
        state = -1;
        // Any exception while creating or starting the thread is caught and dropped; the
        // constructor still returns normally, with gameThread possibly null or not running.
        try {
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception ex) {}
    }
}
