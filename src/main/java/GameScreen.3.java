import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen
extends GameCanvas
implements Runnable {

   public static final byte MODE_ATTACK = 2;
   public static final byte ACTION_CANCEL = 5;

   public byte screenState;   // number of the screen in progress
   public boolean redrawPending;
   public boolean inputLocked;   // pause menu is shown
   public boolean active;

   public static final String[] MAIN_MENU_ITEMS = new String[]{"Single\nPlayer", "Multi\nPlayer", "Load\nGame", "Options", "Keys", "Credits", "Exit"};
   public static final String[] DIFFICULTY_NAMES = new String[]{"Easy", "Normal", "Hard", "Evil"};
   public static final String[] PAUSE_MENU_ITEMS = new String[]{"Resume", "End Turn", "Team Menu", "Show Map", "Briefing", "Load Game", "Save Game", "Exit"};
   public static final String[] MISSION_MENU_ITEMS = new String[]{"Start Mission", "Resume", "Save Game", "Load Game", "To Main Menu"};
   public static final String[] ITEM_TABS = new String[]{"Weapon", "Items"};
   public static final String[] YES_NO_OPTIONS = new String[]{"No", "Yes"};
   public static final String[] OK_OPTION = new String[]{"Ok"};

   public static final String LOAD_LABEL = "Load...";
   public static final String SAVE_LABEL = "Save...";
   public static final StringBuffer loseMessage = new StringBuffer("You have lost!\n\n");

   public SpriteSheet hudIcons;
   public StringBuffer[] titleStrings;
   public StringBuffer[] briefingLines;
   public StringBuffer[] multiplayerNames;
   public StringBuffer textBuffer;
   public Font font;
   public int fontHeight;
   public Image loadingImage;
   public byte menuIndex;
   public Image[] frameImages;
   public int frameIndex;
   public int frameTimer;
   public byte mode;   // first visible row of the mission list
   public int itemSpacing;
   public int scrollBarOffset;
   public int panelSlideX;
   public int panelState;
   public byte selectedSlot;
   public static boolean musicOn;
   public static boolean vibrateOn;
   public static byte difficulty;
   public byte currentSaveType;
   public byte saveSlots;
   public byte[] missionsCompleted;
   public byte[] saveDifficulties;
   public byte[] saveFlags;
   public long[] saveTimes;   // -1 marks an empty slot
   public Calendar calendar;
   public Date date;
   public int currentSlot;
   public boolean confirmLoad;   // true when the slot screen loads, false when it saves
   public byte nextState;   // screen to return to from the slot screen
   public byte resultState;
   public StringBuffer keysText;
   public StringBuffer creditsText;
   public byte nextScreen;
   public String[] creditLines;
   public int[] creditColors;
   public boolean creditLoop;
   public Image backgroundImage;
   public Image logoImage;
   public SpriteSheet hudSprites;
   public SpriteSheet effectSprites;
   public SpriteSheet playerSheet;
   public SpriteSheet cursorSprites;
   public SpriteSheet iconSheet;
   public SpriteSheet cursorSheet2;
   public SpriteSheet cursorSheet;
   public SpriteSheet dialogPanel;
   public StringBuffer[] mapNames;
   public StringBuffer[] missionBriefings;
   public StringBuffer[] itemNamesA;
   public StringBuffer[] humanLines;
   public StringBuffer[] unitDescriptions;
   public StringBuffer[] moveTexts;
   public StringBuffer[] itemNamesB;
   public StringBuffer[] alienLines;
   public StringBuffer[] itemNames;
   public StringBuffer[] enemyTurnTexts;
   public StringBuffer[] labels;
   public StringBuffer[] mapLabels;
   public StringBuffer[] briefingTexts;
   public StringBuffer[] equipTexts;
   public StringBuffer[] itemNamesD;
   public int[] colorTable;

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
   public static byte[] levelTable;

   public AiController[] armies;
   public AiController activeSquad;   // army whose turn it is
   public int activeSquadIndex;
   public AiController fallbackMap;
   public Vector buildings;
   public int[] unitIds;
   public Scenario[] regions;
   public Scenario activeTrigger;
   public Fighter selectedUnit2;
   public Fighter activeUnit2;
   public Fighter hoverUnit;
   public Vector attackers;
   public Fighter attackUnit;
   public boolean attackPending;
   public Fighter selectedUnit;
   public Fighter targetUnit;
   public byte selectedMission;
   public short bonusTurns;
   public short cursorPosX;
   public boolean cursorVisible;
   public boolean paused;
   public byte gameMode;   // 0 single player, 1 multiplayer
   public final byte TILE_W;
   public final byte TILE_H;
   public byte state;
   public byte actionPhase;
   public final byte MAX_ACTIONS;
   public byte inputPhase;
   public int frameCounter;
   public int[][] cells;
   public byte[] cellFlags;
   public LineWalker currentMission;
   public static final byte STEP_SIZE = 2;
   public boolean canSelect;
   public boolean confirming;
   public int infoTab;
   public Image minimapImage;
   public Fighter activeUnit;
   public StringBuffer bannerText;
   public Fighter eventUnit;
   public int holdFrames;
   public int actionTimer;
   public Fighter reserveUnit;
   public StringBuffer messageText;
   public int[] menuItemIndex;
   public boolean[] menuItemEnabled;
   public int menuOffset;
   public int menuCursor;
   public boolean[] menuEnabled;
   public String[] menuLabels;
   public final byte listLimit;
   public SpriteInfo[] effects;
   public byte[][] frameData;
   public LineWalker[] missions;
   public LineWalker nextMission;
   public StringBuffer[] menuTexts;
   public static final byte KEY_PAUSE = 17;
   public int shakeStrength;
   public final int maxTurns;
   public static int frameCount;
   public static Random random;

   // Key codes: 0 up, 1 down, 2 left, 3 right, 4 select, 5 back
   public void handleKey( int keyCode ) {
      switch( screenState ) {
         case 0: // splash pictures
            frameTimer = 0;
            frameIndex++;
            // Each key skips to the next splash picture, and the credits-type sequence starts
            // after the last one.
            if( frameIndex == frameImages.length ) {
               startSequence( 5 );
            }
            break;

         case 1: // main menu
            switch( keyCode ) {
               case 0:
                  if( menuIndex > 0 ) {
                     menuIndex--;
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
                        currentSaveType = 0;
                        changeScreen( (byte) 5 );
                        break;
                     case 1: // multiplayer
                        changeScreen( (byte) 2 );
                        break;
                     case 2: // load
                        changeScreen( (byte) 6 );
                        nextState = 1;
                        confirmLoad = true;
                        break;
                     case 3: // options
                        changeScreen( (byte) 3 );
                        break;
                     case 4: // keys
                        changeScreen( (byte) 7 );
                        break;
                     case 5: // credits
                        startSequence( 4 );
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

         case 2: // multiplayer
            switch( keyCode ) {
               case 0: moveMessageCursor( -1 ); break;
               case 1: moveMessageCursor( 1 ); break;
               case 4:
                  // The last line of this list is "Back", added in setState. Every line before it
                  // starts the multiplayer map at that index.
                  if( menuCursor < (menuLabels.length - 1) ) {
                     setMission( gameMode, (byte) menuCursor );
                     setState( (byte) 4, true );
                     startLevel( false );
                     break;
                  }
                  changeScreen( (byte) 1 );
                  break;
               case 5: changeScreen( (byte) 1 ); break;
               default: break;
            } break;

         case 3: { // options
            boolean changed = false;
            switch( keyCode ) {
               case 0: moveMessageCursor( -1 ); break;
               case 1: moveMessageCursor( 1 ); break;
               case 2:
               case 3:
                  switch( menuCursor ) {
                     case 0: musicOn = !musicOn; changed = true; break;
                     case 1: vibrateOn = !vibrateOn; changed = true; break;
                     case 2:
                        // Left lowers the difficulty and right raises it, wrapping around the four
                        // DIFFICULTY_NAMES entries. showOptionsMenu indexes that array with this
                        // value, so it must stay in 0 to 3.
                        difficulty += keyCode == 2 ? -1 : 1;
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
                        // Select cycles forward only, and % 4 keeps the value in 0 to 3.
                        difficulty++;
                        difficulty %= 4;
                        changed = true;
                        break;
                     case 3:
                        saveSettings();
                        changeScreen( (byte) 1 );
                        break;
                     default: break;
                  } break;
               case 5:
                  saveSettings();
                  changeScreen( (byte) 1 );
                  break;
               default: break;
            }
            // Only a changed setting redraws the lines. Moving the cursor goes through
            // moveMessageCursor instead.
            if( changed ) {
               showOptionsMenu();
            } break;
         }

         case 4: // battle
            // Any key press in battle resets the idle counters.
            if( canAct() ) {
               holdFrames = 0;
               actionTimer = 0;
            }
            switch( inputPhase ) {
               case 0:
                  // Back always opens pause in the normal phase, whatever the battle state is.
                  if( keyCode == 5 ) {
                     setPaused( true );
                     return;
                  }
                  switch( state ) {
                     case 2:
                        // Key 7 cycles units only for the human side. When the AI owns the turn
                        // the key is ignored.
                        if( keyCode == 7 && !activeSquad.aiControlled ) {
                           selectUnit( activeSquad.nextUnit( selectedUnit ), true );
                        } break;

                     case 6:
                        switch( keyCode ) {
                           case 4: finishMove(); break;
                           case 7:
                              if( !activeSquad.aiControlled ) {
                                 Fighter next = activeSquad.nextUnit( selectedUnit );
                                 // When no other unit is left, the shake and sound give feedback
                                 // in place of a selection.
                                 if( next != null ) {
                                    finishMove();
                                    selectUnit( next, true );
                                 } else {
                                    startShake( shakeStrength, 10 );
                                    playMusic( (byte) 6 );
                                 }
                              } break;
                           default: break;
                        } break;

                     case 12:
                        advanceMessage();
                        break;

                     default:
                        if( actionPhase == 0 ) {
                           switch( keyCode ) {
                              case 4:
                                 processState();
                                 break;
                              case 6:
                                 endTurn();
                                 break;
                              case 7: {
                                 Fighter next = activeSquad.nextUnit( selectedUnit );
                                 if( next == null ) {
                                    startShake( shakeStrength, 10 );
                                    playMusic( (byte) 6 );
                                    break;
                                 }
                                 selectUnit( next, true );
                                 break;
                              }
                              case 8:
                                 playMusic( (byte) 0 );
                                 openTeamMenu();
                                 break;
                              default:
                                 // The menu state 11 takes the remaining keys before cursor
                                 // scrolling does.
                                 if( state == 11 ) {
                                    handleMenuKey( keyCode );
                                    break;
                                 }
                                 if( canSelect ) {
                                    startScroll( keyCode );
                                 } break;
                           }
                        } break;
                  } break;

               case 1:
                  // Phase 1 waits for the level to finish loading, which is signalled by
                  // redrawPending, before a key starts the turn.
                  if( redrawPending ) {
                     resetTurn();
                  } break;

               case 2: // loadout view
                  switch( keyCode ) {
                     case 0:
                        // Up and down step backward and forward through the active squad's units
                        // for the loadout view.
                        activeUnit = activeSquad.findUnitFrom( activeUnit, -1, false );
                        playMusic( (byte) 0 );
                        break;
                     case 1:
                        activeUnit = activeSquad.findUnitFrom( activeUnit, 1, false );
                        playMusic( (byte) 0 );
                        break;
                     case 2:
                        if( infoTab > 0 ) {
                           infoTab--;
                           playMusic( (byte) 0 );
                        } break;
                     case 3:
                        if( infoTab < (ITEM_TABS.length - 1) ) {
                           infoTab++;
                           playMusic( (byte) 0 );
                        } break;
                     // Leaving the loadout view restores the battle's soft-key arrows before
                     // returning to phase 0.
                     case 5:
                     case 8:
                        setLeftArrow( true );
                        setSecondaryArrow( true );
                        setPrimaryArrow( false );
                        inputPhase = 0;
                        break;
                     default: break;
                  } break;

               // The map and briefing overlays close on any key.
               case 3:
                  inputPhase = 0;
                  break;

               case 4:
                  inputPhase = 0;
                  break;

               case 6: // pause menu
                  switch( keyCode ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        switch( menuCursor ) {
                           case 0:
                              setPaused( false );
                              break;
                           case 1:
                              setPaused( false );
                              endTurn();
                              break;
                           case 2:
                              openTeamMenu();
                              break;
                           case 3:
                              setPaused( false );
                              prepareOverlay();
                              inputPhase = 3;
                              break;
                           case 4:
                              setPaused( false );
                              prepareOverlay();
                              inputPhase = 4;
                              break;
                           case 5:
                           case 6:
                              setState( (byte) 6, false );
                              // A return state of 4 tells the slot screen's back key and load path
                              // that a level is running underneath.
                              nextState = 4;
                              // Pause-menu items 5 and 6 share the slot screen. confirmLoad picks
                              // loading for item 5 and saving for item 6. Passing false keeps the
                              // level loaded so it can be resumed.
                              confirmLoad = menuCursor == 5;
                              break;
                           case 7:
                              setMessage( "Really exit?", YES_NO_OPTIONS );
                              inputPhase = 7;
                              break;
                           default: break;
                        } break;
                     case 5:
                        setPaused( false );
                        break;
                     default: break;
                  } break;

               case 7: // exit confirmation
                  switch( keyCode ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        if( menuCursor == 1 ) {
                           // Exiting a battle returns to mission select in single player and to
                           // the main menu in multiplayer.
                           changeScreen( gameMode == 0 ? (byte) 5 : (byte) 1 );
                           break;
                        }
                        // Answering "No" goes back to the pause menu and not to the game.
                        setPaused( true );
                        break;
                     case 5:
                        setPaused( true );
                        break;
                     default: break;
                  } break;

               default: break;
            } break;

         case 5: // mission select
            switch( panelState ) {
               case 1: {
                  boolean changed = false;
                  switch( keyCode ) {
                     case 0:
                        if( selectedSlot > 0 ) {
                           playMusic( (byte) 0 );
                           selectedSlot--;
                           // Scroll up once the cursor moves above the first visible row.
                           if( selectedSlot < mode ) {
                              mode--;
                           }
                           changed = true;
                        } break;
                     case 1: {
                        // The cursor can reach the highest unlocked slot, currentSaveType, but
                        // never past slot 7.
                        byte maxSlot = currentSaveType < 8 ? currentSaveType : (byte) 7;
                        if( selectedSlot < maxSlot ) {
                           playMusic( (byte) 0 );
                           selectedSlot++;
                           // mode is the first visible row and the list shows 5 rows. Scroll down
                           // once the cursor passes the bottom row.
                           if( selectedSlot >= (mode + 5) ) {
                              mode++;
                           }
                           changed = true;
                        } break;
                     }
                     case 4:
                        setMessage( "Single Player", MISSION_MENU_ITEMS );
                        setPrimaryArrow( false );
                        panelState = 2;
                        break;
                     case 5:
                        setMessage( "Really exit?", YES_NO_OPTIONS );
                        setPrimaryArrow( false );
                        panelState = 3;
                        break;
                     default: break;
                  }
                  if( changed ) {
                     // The scroll bar position is scaled from the slot index. With 5 titles and
                     // itemSpacing 85, slot 2 gives 2 * (68 - 85) / 4 = -8. The result is negative
                     // whenever itemSpacing is above 68.
                     scrollBarOffset = selectedSlot * (68 - itemSpacing) / ( titleStrings.length - 1 );
                  } break;
               }

               case 2:
                  switch( keyCode ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        switch( menuCursor ) {
                           case 0: // start
                              setMission( (byte) 0, selectedSlot );
                              setState( (byte) 4, true );
                              startLevel( false );
                              break;
                           case 1: // resume
                              setPrimaryArrow( true );
                              panelState = 1;
                              break;
                           case 2: // save
                           case 3: // load
                              changeScreen( (byte) 6 );
                              nextState = 5;
                              // Menu item 3 is "Load Game" and item 2 is "Save Game".
                              confirmLoad = menuCursor == 3;
                              break;
                           case 4: // to main menu
                              setMessage( "Really exit?", YES_NO_OPTIONS );
                              panelState = 3;
                              break;
                           default: break;
                        } break;
                     default: break;
                  } break;

               case 3:
                  switch( keyCode ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        if( menuCursor == 1 ) {
                           changeScreen( (byte) 1 );
                           break;
                        }
                        setPrimaryArrow( true );
                        panelState = 1;
                        break;
                     default: break;
                  } break;

               default: break;
            } break;

         case 6: // save slots
            switch( resultState ) {
               case 0:
                  switch( keyCode ) {
                     case 0:
                        if( currentSlot > 0 ) {
                           currentSlot--;
                           playMusic( (byte) 0 );
                        } break;
                     case 1:
                        // The cursor stays within 0 to saveSlots - 1, the length of the per-slot
                        // arrays built in setState.
                        if( currentSlot < saveSlots - 1 ) {
                           currentSlot++;
                           playMusic( (byte) 0 );
                        } break;
                     case 4:
                        if( confirmLoad ) {
                           // saveTimes holds -1 for an empty slot, so loading an empty slot only
                           // shakes the screen and plays a sound.
                           if( saveTimes[ currentSlot ] != -1L ) {
                              resultState = 2;
                              setMessage( "Really load?", YES_NO_OPTIONS );
                              break;
                           }
                           startShake( shakeStrength, 10 );
                           playMusic( (byte) 6 );
                           break;
                        }
                        // Saving over a used slot asks first, and an empty slot is written at
                        // once.
                        if( saveTimes[ currentSlot ] != -1L ) {
                           resultState = 1;
                           setMessage( "Overwrite?", YES_NO_OPTIONS );
                           break;
                        }
                        showSaveResult();
                        break;
                     case 5:
                        // When the slot screen was opened from the pause menu, the level is still
                        // loaded under screenState 4. Going back frees only the slot screen's data
                        // and reopens the pause menu, without rebuilding the battle.
                        if( nextState == 4 ) { // back into the running level
                           releaseResources();
                           screenState = 4;
                           setPaused( true );
                           redrawPending = true;
                           break;
                        }
                        // Otherwise go back through changeScreen to the screen that opened the
                        // slot list, which is main menu 1 or mission select 5.
                        changeScreen( nextState );
                        break;
                     default: break;
                  } break;

               case 1:
               case 2:
                  switch( keyCode ) {
                     case 0: moveMessageCursor( -1 ); break;
                     case 1: moveMessageCursor( 1 ); break;
                     case 4:
                        if( resultState == 1 ) { // overwrite confirmation
                           if( menuCursor == 1 ) {
                              showSaveResult();
                              break;
                           }
                           resultState = 0;
                           break;
                        }
                        if( menuCursor == 1 ) { // load confirmed
                           if( nextState == 4 ) {
                              // free the running level's resources before loading
                              screenState = 4;
                              releaseResources();
                              redrawPending = true;
                              screenState = 6;
                           }
                           // A false result from readSlot is treated as a successful load, and
                           // only then is "Loaded" shown. A true result leaves resultState at 2.
                           if( !readSlot( currentSlot, false ) ) {
                              setMessage( "Loaded", OK_OPTION );
                              resultState = 4;
                           } break;
                        }
                        resultState = 0;
                        break;
                     default: break;
                  } break;

               case 3:
                  if( keyCode == 4 ) {
                     resultState = 0;
                     readSlot( currentSlot, true );
                  } break;

               case 4:
                  if( keyCode == 4 ) {
                     changeScreen( (byte) 5 );
                  } break;

               default: break;
            } break;

         case 7: // keys
            switch( keyCode ) {
               case 5:
                  changeScreen( (byte) 1 );
                  break;
               default: break;
            } break;

         case 8: // briefing
            setState( nextScreen, true );
            break;

         case 9: // credits
            // Credits close only on back, unless creditLoop is set, in which case any key closes
            // them.
            if( keyCode != 5 && !creditLoop ) {
               break;
            }
            changeScreen( (byte) 1 );
            break;

         default: break;
      }
   }

   // Frees what the current screen has loaded
   public synchronized void releaseResources() {
      // Each case frees only what the matching setState case loaded. Calling this with the wrong
      // screenState leaks one set and drops another.
      redrawPending = false;
      switch( screenState ) {
         case 0:
            frameImages = null;
            break;

         case 1:
            loadingImage = null;
            break;

         case 2:
         case 3:
            clearMessage();
            break;

         case 4:
            clearMessage();
            backgroundImage = null;
            logoImage = null;
            hudSprites = null;
            effectSprites = null;
            playerSheet = null;
            cursorSprites = null;
            iconSheet = null;
            cursorSheet2 = null;
            cursorSheet = null;
            dialogPanel = null;
            tileData = null;
            attackPower = null;
            maxAmmo = null;
            ammoPerShot = null;
            apCostTable = null;
            missionData = null;
            blastRadius = null;
            levelData = null;
            animData = null;
            soundData = null;
            attackCosts = null;
            levelTable = null;
            itemNames = null;
            enemyTurnTexts = null;
            labels = null;
            mapLabels = null;
            briefingTexts = null;
            equipTexts = null;
            itemNamesD = null;
            colorTable = null;
            mapNames = null;
            missionBriefings = null;
            itemNamesA = null;
            humanLines = null;
            unitDescriptions = null;
            moveTexts = null;
            itemNamesB = null;
            alienLines = null;
            frameData = null;
            effects = null;
            missions = null;
            nextMission = null;
            buildings = null;
            armies = null;
            activeSquad = null;
            fallbackMap = null;
            selectedUnit = null;
            targetUnit = null;
            selectedUnit2 = null;
            hoverUnit = null;
            attackers = null;
            attackUnit = null;
            activeUnit2 = null;
            // -1 means no mission is selected, the same value setState uses for a fresh battle.
            selectedMission = -1;
            regions = null;
            activeTrigger = null;
            unitIds = null;
            minimapImage = null;
            menuItemIndex = null;
            menuItemEnabled = null;
            menuTexts = null;
            bannerText = null;
            eventUnit = null;
            reserveUnit = null;
            messageText = null;
            cells = null;
            cellFlags = null;
            currentMission = null;
            break;

         case 6:
            missionsCompleted = null;
            saveDifficulties = null;
            saveFlags = null;
            saveTimes = null;
            calendar = null;
            date = null;
            break;

         case 7:
            keysText = null;
            creditsText = null;
            break;

         case 9:
            creditLines = null;
            creditColors = null;
            break;

         default:
            break;
      }
   }

   /**
    * With release set, the old screen's resources are freed first, which depends on screenState
    * still naming the old screen. It then loads the new screen's data. Soft-key arrows are
    * cleared, and each case turns back on the ones it needs.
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
         case 0: // splash pictures
            frameImages = new Image[ 2 ];
            frameImages[ 0 ] = loadImage( 0, this );
            frameImages[ 1 ] = loadImage( 1, this );
            frameIndex = 0;
            frameTimer = 0;
            break;

         case 1: // main menu
            setLeftArrow( true );
            loadingImage = loadImage( 2, this );
            menuIndex = 0;
            playTrack( 2, 3 );
            break;

         case 2: // multiplayer
            setLeftArrow( true );
            setPrimaryArrow( true );
            gameMode = 1;
            // One extra line is reserved for "Back", after the map names.
            initMessage( "Multiplayer", multiplayerNames.length + 1 );
            for( int i = 0; i < multiplayerNames.length; i++ ) {
               setMessageLine( i, multiplayerNames[ i ].toString(), false );
            }
            setMessageLine( multiplayerNames.length, "Back", true );
            break;

         case 3: // options
            setLeftArrow( true );
            setPrimaryArrow( true );
            initMessage( "Options", 4 );
            showOptionsMenu();
            break;

         case 4: // battle
            inputPhase = 1;
            loadResources();
            armies = new AiController[ 2 ];
            armies[ 0 ] = new AiController();
            armies[ 1 ] = new AiController();
            buildings = new Vector();
            attackPending = false;
            attackers = new Vector();
            // There are 8 cell flags, created fresh for every battle.
            cellFlags = new byte[ 8 ];
            selectedUnit2 = null;
            hoverUnit = null;
            selectedMission = -1;
            bonusTurns = 0;
            cursorPosX = 0;
            cursorVisible = false;
            paused = false;
            break;

         case 5: { // mission select
            setLeftArrow( true );
            setPrimaryArrow( true );
            // This assumes titleStrings holds at least two entries, because one entry would divide
            // by zero. With 5 titles, the spacing is 340 / 4 = 85.
            itemSpacing = 340 / ( titleStrings.length - 1 );
            scrollBarOffset = 0;
            selectedSlot = 0;
            mode = 0;
            panelSlideX = 0;
            panelState = 0;
            // move the cursor silently to the last unlocked mission
            boolean savedMusicOn = musicOn;
            musicOn = false;
            // currentSaveType is the count of presses. Case 1 of the mission list caps
            // selectedSlot at 7, so any press past that changes nothing.
            for( int i = 0; i < currentSaveType; i++ ) {
               handleKey( 1 );
            }
            musicOn = savedMusicOn;
            break;
         }

         case 6: // save slots
            setLeftArrow( true );
            setPrimaryArrow( true );
            resultState = 0;
            // The per-slot arrays are sized to saveSlots. Each slot is then filled by readSlot in
            // header-only mode.
            missionsCompleted = new byte[ saveSlots ];
            saveDifficulties = new byte[ saveSlots ];
            saveFlags = new byte[ saveSlots ];
            saveTimes = new long[ saveSlots ];
            calendar = Calendar.getInstance();
            date = new Date();
            currentSlot = 0;
            for( int i = 0; i < saveSlots; i++ ) {
               readSlot( i, true );
            }
            break;

         case 7: // keys
            try {
               DataInputStream in = openResource( 6, this );
               // The first byte of this resource is skipped before the keys text.
               in.readByte();
               keysText = readString( in );
               creditsText = new StringBuffer( "Keys" );
               in.close();
            } catch( IOException e ) {}
            setPrimaryArrow( true );
            break;

         case 9: // credits
            if( !creditLoop ) {
               setPrimaryArrow( true );
            } break;

         default:
            break;
      }
      // Battle setup sets redrawPending itself when loading ends, because handleKey phase 1 waits
      // on it.
      if( screenState != 4 ) {
         redrawPending = true;
      }
   }

   public void setPaused( boolean pause ) {
      // Pause only applies in battle, while in normal play, the pause menu or the exit
      // confirmation, so overlays and the loadout view are not interrupted.
      if( screenState == 4 && (inputPhase == 0 || inputPhase == 6 || inputPhase == 7) ) {
         setLeftArrow( true );
         setPrimaryArrow( false );
         setSecondaryArrow( !pause );
         if( pause ) {
            setMessage( "Pause", PAUSE_MENU_ITEMS );
            inputPhase = 6;
            // "End Turn" and "Save Game" are only offered when allowed
            menuEnabled[ 1 ] = menuEnabled[ 6 ] = isPlayerTurn();
            menuEnabled[ 4 ] = gameMode == 0;
         } else {
            inputPhase = 0;
         }
         // inputLocked follows the pause menu being shown.
         inputLocked = pause;
      }
   }

   /**
    * Showing or hiding the canvas always tries to pause, so the game never runs on unattended
    * after an interruption.
    */
   public void showNotify() {
      setPaused( true );
   }

   public void hideNotify() {
      setPaused( true );
   }

   public void initGame( Object resource ) {
      loadFontData( resource );
      font = Font.getFont( 0, 0, 8 );
      fontHeight = font.getHeight();
      // The random source is seeded from the clock, so every run differs.
      random = new Random( System.currentTimeMillis() );
      textBuffer = new StringBuffer();
      try {
         DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/res0.dat" ) );
         hudIcons = new SpriteSheet( in );
         titleStrings = readStrings( in );
         briefingLines = readStrings( in );
         multiplayerNames = readStrings( in );
         in.close();
         loadMusic();
      } catch( Exception e ) {}
   }

   /**
    * Line 3 is "Back", the option that saves settings and leaves.
    */
   public void showOptionsMenu() {
      setMessageLine( 0, "Sounds: " + (musicOn ? "On" : "Off"), false );
      setMessageLine( 1, "Vibra: " + (vibrateOn ? "On" : "Off"), false );
      setMessageLine( 2, "Level: " + DIFFICULTY_NAMES[ difficulty ], false );
      setMessageLine( 3, "Back", true );
   }
}
