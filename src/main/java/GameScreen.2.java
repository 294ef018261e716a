import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static final byte ACTION_SELECT = 1;
    public static final byte ACTION_CANCEL = 5;
    public byte screenState;
    public boolean redrawPending;
    public boolean inputLocked;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public int[] keyStates;
    public boolean leftArrowVisible;
    public boolean primaryArrowVisible;
    public boolean active;
    public Graphics screenGraphics;
    public static final String[] MAIN_MENU_ITEMS = {
        "Single\nPlayer", "Multi\nPlayer", "Load\nGame", "Options", "Keys", "Credits", "Exit"
    };
    public static final String SAVE_LABEL = "Save...";
    public static final StringBuffer emptyLabel = new StringBuffer("Empty");
    public static final StringBuffer mapTitle = new StringBuffer(".:: Map ::.");
    public static final StringBuffer briefingTitle = new StringBuffer(".:: Briefing ::.");
    public static final StringBuffer loseMessage = new StringBuffer("You have lost!\n\n");
    public static final StringBuffer enemyName = new StringBuffer("Enemy");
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
    public final int bufferSize;
    public byte mode;
    public int itemSpacing;
    public int scrollBarOffset;
    public int panelSlideX;
    public int panelState;
    public byte selectedSlot;
    public byte currentSaveType;
    public byte saveSlots;
    public byte[] missionsCompleted;
    public byte[] saveDifficulties;
    public byte[] saveFlags;
    public long[] saveTimes;
    public Calendar calendar;
    public Date date;
    public int currentSlot;
    public boolean confirmLoad;
    public byte resultState;
    public StringBuffer keysText;
    public byte nextScreen;
    public short idleTicks;
    public String[] creditLines;
    public int[] creditColors;
    public int creditY;
    public int creditHeight;
    public boolean creditLoop;
    public Image backgroundImage;
    public Image logoImage;
    public SpriteSheet dialogPanel;
    public int armyIndex;
    public boolean busy;
    public Fighter selectedUnit2;
    public boolean attackPending;
    public byte actionPoints;
    public Fighter selectedUnit;
    public short turnsPlayed;
    public short bonusTurns;
    public short turnLimit;
    public boolean turnLimitEnabled;
    public boolean turnCounterVisible;
    public final byte mapColumns;
    public byte menuFlag;
    public byte briefingIndex;
    public final byte mapRows;
    public byte state;
    public final byte maxMoves;
    public final byte maxArmies;
    public byte inputPhase;
    public int frameCount;
    public int[][] cells;
    public int cameraX2;
    public int cameraY2;
    public byte tileRowStart;
    public byte tileRowEnd;
    public byte tileColStart;
    public byte tileColEnd;
    public int offsetX;
    public int offsetY;
    public static final byte MODE_ATTACK2 = 2;
    public byte cursorRow;
    public byte cursorCol;
    public int dialogWidth;
    public int dialogHeight;
    public int actionTimer;
    public boolean armyChanged;
    public int actionCount;
    public final int maxUnits;
    public final byte defaultTile;
    public boolean effectsActive;
    public boolean aiEnabled;
    public static final byte KEY_PAUSE = 17;
    public static byte arrowSpacing;
    public static SpriteSheet fontSheet;
    public static int frameCounter;
    public static int cellSize;
    public static final byte MAX_LEVEL = 5;
    public static final byte ACTION_CONFIRM = 1;

    /**
     * Keeps the static screen metrics and centre in step with the canvas size; the centre is half
     * the width and height.
     */
    public void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * Frame loop. While redrawPending is false the loop spins without sleeping or yielding. When
     * it is true, each pass paints, flushes and dispatches keys, then pads the frame to about 67
     * ms (roughly 15 frames a second). A paint that already took 67 ms or more only yields.
     */
    public void run() {
        screenGraphics = getGraphics();
        while (true) {
            if (redrawPending) {
                long millis = System.currentTimeMillis();
                try {
                    paintScreen(screenGraphics);
                    flushGraphics();
                    dispatchKeys();
                } catch (Exception ex) {
                }
                long elapsed = System.currentTimeMillis() - millis;
                // keep each frame at least 67 ms long
                if (elapsed < 67L) {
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
     * Runs once per frame, after the paint. Each slot that holds a pending press is handled by
     * processKey and then reset to 0. A held key therefore fires once per press, not once per
     * frame.
     */
    public void dispatchKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] == 1) {
                processKey(i);
                keyStates[i] = 0;
            }
        }
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode, 1);
    }

    public void keyReleased(int keyCode) {
        handleKey(keyCode, 0);
    }

    // maps device key codes (soft keys, navigation and number pad) onto logical key slots
    public void handleKey(int keyCode, int value) {
        switch (keyCode) {
            case -62:
                setKeyState(3, value);
                break;
            case -61:
                setKeyState(2, value);
                break;
            case -60:
                setKeyState(1, value);
                break;
            case -59:
                setKeyState(0, value);
                break;
            case -26:
                setKeyState(4, value);
                break;
            case -4:
                setKeyState(5, value);
                break;
            case -1:
                setKeyState(4, value);
                break;
            case 35:
                setKeyState(8, value);
                break;
            case 42:
                setKeyState(7, value);
                break;
            case 48:
                setKeyState(6, value);
                break;
            case 49:
                setKeyState(0, value);
                setKeyState(2, value);
                break;
            case 50:
                setKeyState(0, value);
                break;
            case 51:
                setKeyState(0, value);
                setKeyState(3, value);
                break;
            case 52:
                setKeyState(2, value);
                break;
            case 53:
                setKeyState(4, value);
                break;
            case 54:
                setKeyState(3, value);
                break;
            case 55:
                setKeyState(1, value);
                setKeyState(2, value);
                break;
            case 56:
                setKeyState(1, value);
                break;
            case 57:
                setKeyState(1, value);
                setKeyState(3, value);
                break;
            default:
                break;
        }
    }

    // a pending press is kept until it has been dispatched, even if the key is released first
    public void setKeyState(int index, int value) {
        // A press (1) followed by a release (0) before dispatchKeys runs leaves the slot at 1.
        // This keeps a quick tap that falls between two frames from being lost. Only dispatchKeys
        // clears a slot back to 0.
        if (keyStates[index] == 1 && value == 0) {
            keyStates[index] = 1;
        } else {
            keyStates[index] = value;
        }
    }

    public void setLeftArrow(boolean enabled) {
        leftArrowVisible = enabled;
    }

    /**
     * The secondary and primary arrows exclude each other, so turning one on hides the other.
     * Turning one off leaves the other as it is.
     */
    public void setSecondaryArrow(boolean enabled) {
        active = enabled;
        primaryArrowVisible = enabled ? false : primaryArrowVisible;
    }

    public void setPrimaryArrow(boolean enabled) {
        primaryArrowVisible = enabled;
        active = enabled ? false : active;
    }

    public void paintScreen(Graphics graphics) {
        try {

            switch (screenState) {
                case 0:
                    // Each splash frame is held for 52 paints (frameTimer 0 through 51) before
                    // advancing. After the last frame, loadSaveList(5) is called and painting
                    // stops for this pass.
                    if (frameIndex < frameImages.length) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(frameImages[frameIndex], centerX, centerY, 2 | 1);
                        if (frameTimer > 50) {
                            frameTimer = 0;
                            frameIndex++;
                        } else {
                            frameTimer++;
                        }
                    } else {
                        loadSaveList(5);
                        return;
                    }
                    break;
                case 1: {
                    updateShake();
                    graphics.drawImage(loadingImage, 0, 0, 0x14);

                    int centerX3 = 95;
                    int centerY3 = 77;
                    int textHeight = stringHeight(MAIN_MENU_ITEMS[menuIndex]);

                    drawStringLines(graphics, MAIN_MENU_ITEMS[menuIndex], 0xFF0000, centerX3, centerY3 - (textHeight >> 1), 17);

                    // The up and down arrows appear only when there is a previous or next menu
                    // item. The arrows sit 8 + arrowSpacing pixels beyond the text block around
                    // the fixed point (95, 77).
                    if (menuIndex > 0) {
                        hudIcons.drawFrameAlt(graphics, 12, centerX3, centerY3 - (textHeight >> 1) - 8 - arrowSpacing);
                    }
                    if (menuIndex < MAIN_MENU_ITEMS.length - 1) {
                        hudIcons.drawFrameAlt(graphics, 13, centerX3, centerY3 + (textHeight >> 1) + 8 + arrowSpacing);
                    }
                }
                break;
                case 2:
                case 3:
                    clearScreen(graphics);
                    drawMessage(graphics);
                    break;
                case 4:
                    updateShake();
                    switch (inputPhase) {
                        case 0:
                            // Game logic advances only when input is not locked, and only inside
                            // the phase-0 paint. If an update moves inputPhase away from 0, the
                            // rest of this frame is skipped, and the next frame draws the new
                            // phase. A frame painted during phase 6 or 7 sees inputLocked as it
                            // stands; if it is false, the update runs here as well.
                            if (!inputLocked) {
                                updateState();
                                if (attackPending) {
                                    attackNext();
                                }
                                if (busy) {
                                    advanceScript();
                                }
                                if (inputPhase != 5) {
                                    updateTip();
                                    updateGame();
                                    if (inputPhase != 0) {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }

                            int drawY = offsetY;
                            for (int row = tileRowStart; row < tileRowEnd; ++row) {
                                int drawX = offsetX;
                                for (int col = tileColStart; col < tileColEnd; ++col) {
                                    int cell = cells[row][col];
                                    byte type = getType(cell);
                                    // Bits 1 and 2 of the type draw the left and right 8-pixel
                                    // halves of the cell using the tile index of the neighbour on
                                    // that side. This reads cells[row][col - 1] and cells[row][col
                                    // + 1], so a cell with these bits needs a neighbour on that
                                    // side. Neighbour tile indices above 6 fall back to tile 0.
                                    if ((type & 1) == 1) {
                                        int leftTile = getCount(cells[row][col - 1]);
                                        if (leftTile > 6) {
                                            leftTile = 0;
                                        }

                                        graphics.setClip(drawX, drawY, 8, 16);
                                        // The background image is a sheet 7 tiles wide with
                                        // 16-pixel tiles. Tile t sits at column t % 7 and row t /
                                        // 7. For example, t = 9 is shifted left 32 px and up 16
                                        // px.
                                        graphics.drawImage(backgroundImage, drawX - (leftTile % 7 << 4), drawY - (leftTile / 7 << 4), 0x14);
                                    }

                                    if ((type & 2) == 2) {
                                        int rightTile = getCount(cells[row][col + 1]);
                                        if (rightTile > 6) {
                                            rightTile = 0;
                                        }

                                        graphics.setClip(drawX + 8, drawY, 8, 16);
                                        graphics.drawImage(backgroundImage, drawX - (rightTile % 7 << 4), drawY - (rightTile / 7 << 4), 0x14);
                                    }

                                    if (isBit25(cell)) {
                                        graphics.translate(drawX, drawY);
                                        graphics.setClip(0, 0, 16, 16);
                                        int cellValue = getCellValue(cell);
                                        if (getBlocked(cellValue) == 0) {
                                            int tile = getCount(cell);
                                            graphics.setClip(0, 0, 16, 16);
                                            graphics.drawImage(backgroundImage, -(tile % 7 << 4), -(tile / 7 << 4), 0x14);
                                        }

                                        byte blocked = getBlocked(cellValue);
                                        byte subType = getSubType(cellValue);
                                        // The cell is drawn from five clipped strips of logoImage,
                                        // with subType moving the two inner pieces. When blocked
                                        // is 0 the pieces run horizontally: 1-pixel edges at x 0
                                        // and 15, and two inner strips of width 8 - subType.
                                        // Otherwise the same pattern is laid out vertically.
                                        // translate is undone afterwards so the following cells
                                        // keep screen coordinates.
                                        if (blocked == 0) {
                                            graphics.setClip(0, 0, 1, 16);
                                            graphics.drawImage(logoImage, 0, 0, 0x14);
                                            graphics.setClip(15, 0, 1, 16);
                                            graphics.drawImage(logoImage, 15, 0, 0x14);
                                            graphics.setClip(1, 1, 8 - subType, 14);
                                            graphics.drawImage(logoImage, -subType, 1, 0x14);
                                            graphics.setClip(7 + subType, 1, 8 - subType, 14);
                                            graphics.drawImage(logoImage, subType - 2, 1, 0x14);
                                        } else {
                                            graphics.setClip(5, 0, 6, 1);
                                            graphics.drawImage(logoImage, 4, -15, 0x14);
                                            graphics.setClip(5, 15, 6, 1);
                                            graphics.drawImage(logoImage, 4, 0, 0x14);
                                            graphics.setClip(6, 1, 4, 8 - subType);
                                            graphics.drawImage(logoImage, -11, 1 - subType, 0x14);
                                            graphics.setClip(6, 7 + subType, 4, 8 - subType);
                                            graphics.drawImage(logoImage, -11, subType - 1, 0x14);
                                        }

                                        graphics.translate(-drawX, -drawY);
                                    } else {
                                        int tile = getCount(cell);
                                        graphics.setClip(drawX, drawY, 16, 16);
                                        graphics.drawImage(backgroundImage, drawX - (tile % 7 << 4), drawY - (tile / 7 << 4), 0x14);
                                    }
                                    if (state == 3) {
                                        int movementCost;
                                        movementCost = getCost(cell);
                                        // A cost of 15 marks a cell that cannot be reached in this
                                        // move. Other cells show the points left after moving
                                        // there (actionPoints - cost) as a font frame offset by 2.
                                        // The cursor cell uses marker frame 21 instead of 20.
                                        if (movementCost != 15) {
                                            graphics.setClip(drawX, drawY, 16, 16);
                                            int point = actionPoints - movementCost;
                                            if (cursorRow == row && cursorCol == col) {
                                                hudIcons.drawFrame(graphics, 21, drawX + 3, drawY + 4);
                                            } else {
                                                hudIcons.drawFrame(graphics, 20, drawX + 3, drawY + 4);
                                            }

                                            fontSheet.drawFrameAlt(graphics, 2 + point, drawX + 8, drawY + 8);
                                        }
                                    }

                                    drawX += 16;
                                }

                                drawY += 16;
                            }

                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            // Markers are placed in map pixel space (col << 4, row << 4) under a
                            // camera translate. The selected unit is skipped here and drawn after
                            // the translate is undone, so it lands on top and can sit between
                            // cells at pixelX/pixelY.
                            graphics.translate(-cameraX2, -cameraY2);
                            for (int row = tileRowStart; row < tileRowEnd; ++row) {
                                for (int col = tileColStart; col < tileColEnd; ++col) {
                                    Structure structure = getCellObject(row, col);
                                    if (structure != null && structure != selectedUnit) {
                                        drawTileMarkers(graphics, structure, col << 4, row << 4);
                                    }
                                }
                            }

                            graphics.translate(cameraX2, cameraY2);
                            if (selectedUnit != null) {
                                drawUnit(graphics, selectedUnit, selectedUnit.pixelX - cameraX2, selectedUnit.pixelY - cameraY2);
                            }

                            if (effectsActive) {
                                paintShots(graphics);
                            }

                            drawPlayer(graphics);
                            drawUnitInfo(graphics);
                            if (turnLimitEnabled && turnCounterVisible) {
                                // Turns left = turnLimit - turnsPlayed + bonusTurns. For example,
                                // 20 - 18 + 1 = 3 gives " -3 Turns", and exactly 1 gives the
                                // singular. The box moves to the left edge once the view has
                                // scrolled past column 4, and is otherwise at the right edge.
                                int turns = turnLimit - turnsPlayed + bonusTurns;
                                textBuffer.setLength(0);
                                textBuffer.append(" -").append(turns).append(' ').append(turns != 1 ? "Turns" : "Turn");
                                int boxWidth = textWidth(textBuffer) + 6;
                                int boxHeight = cellSize + 2;
                                int boxX = tileColStart > 4 ? 0 : screenWidth - boxWidth - 2;
                                drawBox(graphics, 0xBB9977, boxX, 0, boxWidth, boxHeight);
                                drawText(graphics, textBuffer, boxX + 3, 1);
                            }

                            if (armyChanged) {
                                drawTip(graphics);
                            }

                            if (hasMoreSteps()) {
                                drawPanel(graphics);
                            }

                            switch (state) {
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
                            int barY = centerY;
                            if (menuFlag == 0) {
                                graphics.translate(0, 12);
                                drawInfoBox(graphics, briefingTitle, briefingLines[briefingIndex]);
                                graphics.translate(0, -12);
                                barY = screenHeight - 6 - 3;
                            }

                            // The progress bar is shown only while loading. Once redrawPending is
                            // set, the prompt asks for a key to start instead.
                            if (!redrawPending) {
                                drawProgressBar(graphics, barY);
                            }

                            drawTitle(graphics, redrawPending ? "Press a key to start..." : "Loading...");
                            break;
                        }
                        case 2:
                            drawHud(graphics);
                            break;
                        case 3: {
                            int rx = screenWidth - dialogWidth >> 1;
                            int ry = screenHeight - dialogHeight >> 1;
                            rx -= 8;
                            ry -= 10;
                            drawBox(graphics, 0xBB9977, rx, ry, dialogWidth + 18, dialogHeight + 22);
                            drawTextAligned(graphics, mapTitle, centerX, ry + 1, (byte) 1);
                            drawMinimapAt(graphics, rx + 8, ry + 10);
                            break;
                        }
                        case 4:
                            drawInfoBox(graphics, briefingTitle, briefingLines[briefingIndex]);
                            break;
                        case 6:
                        case 7: {
                            // draw the map underneath, then the message on top
                            byte savedPhase = inputPhase;
                            inputPhase = 0;
                            paintScreen(graphics);
                            inputPhase = savedPhase;
                            drawMessage(graphics);
                            break;
                        }
                    }
                    break;
                case 5:
                    clearScreen(graphics);
                    drawTitle(graphics, "Single Player");
                    graphics.setColor(0);
                    graphics.drawRect(2, 26, 60 - 7 + panelSlideX, 85);
                    graphics.drawLine(45, 26, 45, 110);
                    graphics.drawLine(55, 26, 55, 110);
                    graphics.drawLine(45, 34, 55, 34);
                    graphics.drawLine(45, 103, 55, 103);
                    graphics.fillRect(59 + panelSlideX, 29, 1, 80);
                    graphics.setColor(0xDDCCAA);
                    graphics.fillRect(56, 27, 1 + panelSlideX, 84);
                    graphics.setColor(0xBB9977);
                    graphics.fillRect(57 + panelSlideX, 30, 2, 78);
                    graphics.fillRect(46, 27, 9, 7);
                    graphics.fillRect(46, 104, 9, 7);
                    graphics.setColor(menuFlag == 0 ? 0xEEDDDD : 0xCCCCCC);
                    graphics.fillRect(46, 35, 9, 68);
                    graphics.setColor(0);
                    graphics.drawRect(45, 34 + scrollBarOffset, 10, itemSpacing + 1);
                    graphics.setColor(0xBB9977);
                    graphics.fillRect(46, 35 + scrollBarOffset, 9, itemSpacing);
                    int itemY = 43;
                    int line = 0;
                    while (line < 5) {
                        graphics.setColor(0);
                        graphics.drawLine(3, itemY, 44, itemY);
                        // Five rows are shown starting at list offset mode, so titleStrings needs
                        // at least mode + 5 entries. Rows beyond currentSaveType get the locked
                        // colour.
                        int item = line + mode;
                        if (item == selectedSlot) {
                            graphics.setColor(0xEEDDDD);
                        } else if (item > currentSaveType) {
                            graphics.setColor(0xBB9977);
                        } else {
                            graphics.setColor(0xEEBB22);
                        }

                        graphics.fillRect(3, itemY - 16, 42, 16);
                        drawMultiline(graphics, titleStrings[item], 24, itemY - 15, (byte) 1);
                        itemY += 17;
                        ++line;
                    }

                    if (panelState != 0) {
                        drawTextAligned(graphics, briefingTitle, 88, 28, (byte) 1);
                        drawWrapped(graphics, briefingLines[selectedSlot], 54 + 4, 28 + 10, 118);
                    }

                    hudIcons.drawFrame(graphics, 12, 46, 27);
                    hudIcons.drawFrame(graphics, 13, 46, 105);
                    hudIcons.drawFrame(graphics, 28, 2, 22);
                    hudIcons.drawFrame(graphics, 29, 2, 112);
                    hudIcons.drawFrame(graphics, 30, 59 - 3 + panelSlideX, 26);
                    hudIcons.drawFrame(graphics, 31, 59 - 3 + panelSlideX, 108);
                    // slide the briefing panel open
                    if (panelState == 0) {
                        // Each frame closes half the remaining gap to 66 plus 1 pixel, so from 0
                        // it goes 0, 34, 51, 60, 64, 66. On reaching 66 it is clamped and
                        // panelState becomes 1, which makes the briefing text appear.
                        panelSlideX += (71 - 5 - panelSlideX >> 1) + 1;
                        if (panelSlideX >= 71 - 5) {
                            panelSlideX = 66;
                            panelState = 1;
                        }
                    }

                    if (panelState != 2 && panelState != 3) {
                        break;
                    }

                    drawMessage(graphics);
                    break;
                case 6: {
                    clearScreen(graphics);
                    drawTitle(graphics, confirmLoad ? "Load..." : SAVE_LABEL);
                    int slotY = 16;
                    for (int i = 0; i < saveSlots; i++) {
                        drawBox(graphics, i == currentSlot ? 0xEEBB22 : 0xBB9977, 7, slotY, 118, 32);
                        textBuffer.setLength(0);
                        textBuffer.append("Slot").append(i + 1);
                        graphics.setColor(0);
                        graphics.drawRect(7, slotY, 27, 8);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(8, slotY + 1, 26, 7);
                        drawText(graphics, textBuffer, 9, slotY + 1);
                        // A save time of -1 marks an empty slot. The date is built from Calendar
                        // fields 5, 2, 1, 11, 12 and 13 (day, month, year, hour, minute, second);
                        // the month is 0-based, hence the + 1. No fields are zero-padded, so 9:05
                        // prints as "9:5".
                        if (saveTimes[i] != -1L) {
                            date.setTime(saveTimes[i]);
                            calendar.setTime(date);
                            textBuffer.setLength(0);
                            textBuffer.append(calendar.get(5)).append('/').append(calendar.get(2) + 1).append('/').append(calendar.get(1)).append(' ').append(calendar.get(11)).append(':').append(calendar.get(12)).append(':').append(calendar.get(13));
                            drawText(graphics, textBuffer, 37, slotY + 1);
                            // A saved difficulty of -1 or 0 shows the mission count. In
                            // single-player saves (0) saveFlags indexes titleStrings; in
                            // multiplayer saves (1) it indexes multiplayerNames. Any other value
                            // shows only the date.
                            switch (saveDifficulties[i]) {
                                case -1:
                                    textBuffer.setLength(0);
                                    textBuffer.append("Missions completed: ").append(missionsCompleted[i]);
                                    drawText(graphics, textBuffer, 9, slotY + 9);
                                    textBuffer.setLength(0);
                                    textBuffer.append("Headquarter");
                                    drawWrapped(graphics, textBuffer, 9, slotY + 16, 121);
                                    break;
                                case 0:
                                    textBuffer.setLength(0);
                                    textBuffer.append("Missions completed: ").append(missionsCompleted[i]);
                                    drawText(graphics, textBuffer, 9, slotY + 9);
                                    textBuffer.setLength(0);
                                    textBuffer.append("Single Player");
                                    drawText(graphics, textBuffer, 9, slotY + 16);
                                    textBuffer.setLength(0);
                                    textBuffer.append((Object) titleStrings[saveFlags[i]]);
                                    drawText(graphics, textBuffer, 9, slotY + 23);
                                    break;
                                case 1:
                                    textBuffer.setLength(0);
                                    textBuffer.append("Multiplayer");
                                    drawText(graphics, textBuffer, 9, slotY + 9);
                                    textBuffer.setLength(0);
                                    textBuffer.append((Object) multiplayerNames[saveFlags[i]]);
                                    drawText(graphics, textBuffer, 9, slotY + 16);
                                    break;
                            }
                        } else {
                            drawTextAligned(graphics, emptyLabel, centerX, slotY + 12, (byte) 1);
                        }
                        slotY += 36;
                    }

                    if (resultState != 0) {
                        drawMessage(graphics);
                    }
                    break;
                }
                case 7:
                    clearScreen(graphics);
                    drawTitle(graphics, "Keys");
                    graphics.translate(0, 12);
                    drawInfoBox(graphics, null, keysText);
                    graphics.translate(0, -12);
                    break;
                case 8: {
                    // wipe transition before switching to the next screen
                    int wipeWidth = idleTicks;
                    graphics.setColor(0);
                    for (int y = 0; y < screenHeight; y += 2) {
                        graphics.fillRect(0, y, wipeWidth, 1);
                        graphics.fillRect(screenWidth - wipeWidth, screenHeight - y - 1, wipeWidth, 1);
                        wipeWidth++;
                        if (wipeWidth >= screenWidth) {
                            wipeWidth = screenWidth;
                        }
                    }

                    idleTicks += 10;
                    if (idleTicks >= screenWidth) {
                        setState(nextScreen, true);
                    }
                    break;
                }
                case 9: {
                    clearScreen(graphics);
                    graphics.setFont(font);
                    int y = creditY;
                    for (int i = 0; i < creditColors.length; y += fontHeight, i++) {
                        graphics.setColor(creditColors[i]);
                        graphics.drawString(creditLines[i], centerX, y, 17);
                    }

                    // Credits scroll up 1 pixel per frame. When the block is fully above the top,
                    // looping credits restart from the bottom edge; otherwise setPlayerSide(1) is
                    // called.
                    if (creditY < -creditHeight - fontHeight) {
                        if (creditLoop) {
                            setPlayerSide((byte) 1);
                        } else {
                            creditY = screenHeight;
                        }
                    } else {
                        creditY--;
                    }
                    break;
                }
            }

            // The clip is reset before the soft-key arrows are drawn, because the screen painters
            // above leave it narrowed. The primary arrow takes priority over the secondary one.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (leftArrowVisible) {
                hudIcons.drawFrame(graphics, 13, 3, screenHeight - 9);
            }

            if (primaryArrowVisible) {
                hudIcons.drawFrame(graphics, 14, screenWidth - 8, screenHeight - 11);
            } else if (active) {
                hudIcons.drawFrame(graphics, 13, screenWidth - 12, screenHeight - 9);
            }
        } catch (Exception err) {
        }
    }

    public void repaintNow() {
        paintScreen(screenGraphics);
        flushGraphics();
    }
}
