import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {
    public static final byte MAX_LEVEL = 5;
    public static int screenWidth;
    public static int screenHeight;
    public boolean active;
    public static final String OFF_TEXT = "Off";
    public static final StringBuffer LOST_TEXT = new StringBuffer("You have lost!\n\n");
    public static final StringBuffer enemyName = new StringBuffer("Enemy");
    public final byte cellWidth;
    public final byte cellHeight;
    public SpriteSheet hudIcons;
    public Font font;
    public int fontHeight;
    public final byte cellLimitY;
    public final byte cellLimitX;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static byte difficulty;
    public Image logoImage;
    public SpriteSheet effectSprites;
    public SpriteSheet iconSheet;
    public SpriteSheet dialogPanel;
    public int armyIndex;
    public Vector buildings;
    public Fighter selectedUnit2;
    public byte actionPoints;
    public short cursorPosY;
    public boolean paused;
    public final byte mapColumns;
    public final byte mapCols;
    public byte state;
    public byte actionPhase;
    public final byte MAX_ACTIONS;
    public byte inputPhase;
    public int frameCount;
    public int[][] cells;
    public int mapCols3;
    public int mapCols4;
    public byte[] cellFlags;
    public final byte spawnRate;
    public int cameraX2;
    public int cameraY2;
    public boolean canSelect;
    public boolean confirming;
    public int frameIndex2;
    public int actionTimer;
    public int actionCount;
    public final byte defaultTile;
    public final byte maxBullets;
    public SpriteInfo[] effects;
    public StringBuffer[] mapLabels;
    public byte messageIndex;
    public byte messageAlign;
    public boolean aiEnabled;
    public int dialogHeight2;
    public int dialogX;
    public int dialogY;
    public int textX2;
    public int textY;
    public int barWidth;
    public int barScale;
    public static final byte SPRITE_COUNT = 17;
    public Player[] music;
    public static byte arrowSpacing;
    public static byte shakeDir;
    public static byte shakeMax;
    public static byte shakeTimer;
    public static byte shakeDelay;
    public static SpriteSheet fontSheet;
    public static char[] charsA;
    public static char[] charsB;
    public static int frameCounter;
    public static int cellSize;
    public static final byte TEXT_MARGIN = 5;
    public static Random random;

    // Returns the first index at which count consecutive effect slots are free, or -1
    public int findFreeEffectSlots(int count) {
        for (int i = 0; i < effects.length; i++) {
            // Scanning begins only at a free slot. The inner loop then checks that the following
            // slots are free too.
            if (effects[i].life <= 0) {
                boolean used = false;
                // Slots past the end of the array count as free. A run that starts near the end
                // can return an index with fewer than count slots after it.
                for (int k = i; k < i + count && k < effects.length && !used; k++) {
                    if (effects[k].life > 0) {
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

    public void drawEffects(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Effects are stored in world coordinates, so the camera offset is applied here and undone
        // at the end.
        graphics.translate(-cameraX2, -cameraY2);
        for (int i = 0; i < effects.length; i++) {
            SpriteInfo effect = effects[i];
            if (effect.life > 0) {
                switch (effect.type) {
                    case 0:
                    case 4:
                    case 6:
                    case 8:
                        iconSheet.drawFrame(graphics, effect.frame, effect.startX, effect.startY);
                        break;
                    case 1:
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(effect.startX, effect.startY, effect.endX, effect.endY);
                        iconSheet.drawAltFrame(graphics, effect.frame, effect.startX, effect.startY);
                        break;
                    case 2:
                        graphics.setColor(0x0000C0);
                        graphics.drawLine(effect.startX, effect.startY, effect.endX, effect.endY);
                        iconSheet.drawAltFrame(graphics, effect.frame, effect.startX, effect.startY);
                        break;
                    case 3:
                        // Shade is added to red and green, so it must stay between 0 and 191 to
                        // keep those channels at or below 255.
                        graphics.setColor(64 + effect.shade, 64 + effect.shade, 255);
                        graphics.drawLine(effect.startX + 1, effect.startY, effect.endX + 1, effect.endY);
                        graphics.drawLine(effect.startX + 2, effect.startY, effect.endX + 2, effect.endY);
                        break;
                    case 5:
                        effectSprites.drawFrame(graphics, effect.frame, effect.startX, effect.startY);
                        break;
                    case 7:
                        iconSheet.drawAltFrame(graphics, effect.frame, effect.startX, effect.startY);
                        break;
                    default:
                        break;
                }
            }
        }
        graphics.translate(cameraX2, cameraY2);
    }

    public void clearMessage() {
        mapLabels = null;
        aiEnabled = false;
        messageAlign = 0;
    }

    public void showMessage(StringBuffer buffer, byte align) {
        mapLabels = new StringBuffer[1];
        mapLabels[0] = buffer;
        showMessages(mapLabels, align);
    }

    public void showMessages(StringBuffer[] messages, byte align) {
        mapLabels = messages;
        messageIndex = 0;
        aiEnabled = true;
        canSelect = false;
        messageAlign = align;
        state = 12;
        actionPhase = 0;
        inputPhase = 0;

        int maxWidth = 0;
        for (int i = 0; i < mapLabels.length; i++) {
            // The wrap width of 91 fits the 100-pixel dialog minus the 5-pixel left inset and
            // 4-pixel right inset used in paintMessage. The name maxWidth actually holds the
            // tallest wrapped height.
            int lineWidth = wrapHeight(mapLabels[i], 91);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        // The box height is the tallest message, plus 10 for the top and bottom insets, plus room
        // for the "more" arrow icon.
        dialogHeight2 = maxWidth + 10 + hudIcons.getHeight2(13);
        // Centres the fixed 100-pixel-wide dialog. Subtraction binds tighter than >>, so this is
        // (screenWidth - 100) / 2.
        dialogX = screenWidth - 100 >> 1;
        dialogY = screenHeight - dialogHeight2 >> 1;
        // The arrow sits 3 pixels inside the dialog's bottom-right corner.
        textX2 = dialogX + 100 - hudIcons.getWidth2(13) - 3;
        textY = dialogY + dialogHeight2 - hudIcons.getHeight2(13) - 3;
    }

    public void advanceMessage() {
        // Pages through the messages. After the last page the dialog is hidden, but mapLabels is
        // kept until clearMessage.
        if (messageIndex < mapLabels.length - 1) {
            messageIndex++;
        } else {
            aiEnabled = false;
        }
    }

    public void paintMessage(Graphics graphics) {
        if (aiEnabled) {
            // The clip is one pixel wider and taller than the box so the right and bottom edges of
            // the outline are drawn.
            graphics.setClip(dialogX, dialogY, 101, dialogHeight2 + 1);
            graphics.setColor(0xBB9977);
            graphics.fillRoundRect(dialogX, dialogY, 100, dialogHeight2, 8, 8);
            graphics.setColor(0xDDCCAA);
            graphics.drawRoundRect(dialogX + 1, dialogY + 1, 99, dialogHeight2 - 1, 8, 8);
            graphics.setColor(0x000000);
            graphics.drawRoundRect(dialogX, dialogY, 100, dialogHeight2, 8, 8);

            drawWrapped(graphics, mapLabels[messageIndex], dialogX + 5, dialogY + 5, dialogX + 100 - 4);

            // The arrow appears only while more pages follow. Its y is offset by the shake amount
            // so it bobs.
            if (messageIndex < mapLabels.length - 1) {
                hudIcons.drawFrame(graphics, 13, textX2, textY + arrowSpacing);
            }
        }
    }

    public void updateBar() {
        barWidth += barScale;
        repaintNow();
    }

    // Packed cell state: column in bits 11-15, row in bits 6-10, subtype in bits 3-5,
    // phase in bits 1-2, blocked in bit 0, flag in bit 16
    public int applyCellEffect(int row, int col, int flags, int value) {
        // Builds the packed cell state returned to the caller: column in bits 11-15, row in bits
        // 6-10 and the caller's flags in the low bits. Row and column above 31 do not fit their
        // 5-bit fields. For example row 3, col 2, flags 1 gives (2 << 11) | (3 << 6) | 1 = 4289.
        int packedCoords = (col << 11) | (row << 6) | flags;
        int cellData = cells[row][col];
        cellData = setBit25(cellData, true);
        cellData = setBit0(cellData, value);
        cellData = setBit1(cellData, false);
        cellData = setCellFlag(cellData, false);
        // Flags value 1 sets the blocked bit of the packed state, and in that case the grid cell
        // is also given type 3.
        if (flags == 1) {
            cellData = withType(cellData, 3);
        }
        cells[row][col] = cellData;
        return packedCoords;
    }

    public byte getRow(int coords) {
        // Reads bits 6-10. The result is used as the first index into cells, so it must stay below
        // the row count of the grid.
        return (byte) ((coords >> 6) & 0x1F);
    }

    public byte getCol(int coords) {
        // Reads bits 11-15. The result is used as the second index into cells.
        return (byte) ((coords >> 11) & 0x1F);
    }

    public byte getBlocked(int coords) {
        return (byte) (coords & 0x1);
    }

    public byte getSubType(int coords) {
        return (byte) ((coords >> 3) & 0x7);
    }

    public int setSubType(int coords, byte subType) {
        // Clears bits 3-5 before OR-ing in the new value. A subType above 7 would spill into the
        // phase and blocked bits, so callers keep it in 0-7.
        coords &= ~(0x7 << 3);
        coords |= (subType << 3);
        return coords;
    }

    public boolean isFlagged(int value) {
        // Compares against the mask itself, so only bit 16 decides the result and other set bits
        // do not matter.
        return (value & (1 << 16)) == (1 << 16);
    }

    public int setFlagged(int coords, boolean b) {
        coords &= ~(1 << 16);
        if (b) {
            coords |= 1 << 16;
        }
        return coords;
    }

    public byte getPhase(int value) {
        return (byte) ((value >> 1) & 0x3);
    }

    public int stepCell(int value, byte phase) {
        // Clears phase bits 1-2 before writing the new phase, so a phase above 3 would overwrite
        // bit 3 of the subtype.
        value &= ~(0x3 << 1);
        value |= phase << 1;
        byte gx = getRow(value);
        byte gy = getCol(value);
        int cellValue = cells[gx][gy];
        // Phases 2 and 3 only record the phase here. Phases 0 and 1 settle the state: subtype 0 or
        // 6 with the grid cell's bits cleared or set to match.
        switch (phase) {
            case 0: {
                value = setSubType(value, (byte) 0);
                cellValue = setBit1(cellValue, false);
                cellValue = setCellFlag(cellValue, false);
                cells[gx][gy] = cellValue;
                break;
            }
            case 1: {
                value = setSubType(value, (byte) 6);
                cellValue = setBit1(cellValue, true);
                cellValue = setCellFlag(cellValue, true);
                cells[gx][gy] = cellValue;
                break;
            }
        }
        return value;
    }

    public int tickCell(int value) {
        byte phase = getPhase(value);
        // Phases 0 and 1 are at rest. Phase 2 counts the subtype up to 6 and phase 3 counts it
        // down to 0, one step per call.
        if (phase > 1) {
            byte subType = getSubType(value);
            if (phase == 2) {
                subType++;
                // On reaching 6 the cell settles into phase 1. setSubType below then rewrites the
                // same value 6.
                if (subType == 6) {
                    value = stepCell(value, (byte) 1);
                }
            } else if (phase == 3) {
                subType--;
                // On reaching 0 the cell settles into phase 0, so the count never goes below 0.
                if (subType == 0) {
                    value = stepCell(value, (byte) 0);
                }
            }
            value = setSubType(value, subType);
        }
        return value;
    }

    public void tickCreature(Structure creature) {
        // Only level 2 advances. After five increments of state from 0 the creature drops to level
        // 1, and state keeps its last value.
        if (creature.level == 2) {
            byte state = creature.state;
            state++;
            if (state == 5) {
                creature.level = 1;
            }
            creature.state = state;
        }
    }

    public void updateCreatures() {
        for (int i = 0; i < buildings.size(); i++) {
            Structure biome = (Structure) buildings.elementAt(i);
            if (biome.type == 4 && biome.level > 0 && biome.enabled) {
                // posY feeds tx, the first cells index, and posX feeds ty, the second index. The
                // shift by 4 converts pixels to 16-pixel tiles.
                int tx = biome.posY >> 4;
                int ty = biome.posX >> 4;

                // Roll between 0 and delay-1, raised by difficulty-1. With delay 0 the modulo
                // throws ArithmeticException. At difficulty 0 the roll can drop to -1, and then
                // nothing spawns.
                int spawnChance = randomBelow(biome.delay);
                spawnChance += difficulty - 1;

                int attempts = 10;
                // At most 10 random placements are tried, so a crowded area spawns fewer units
                // than the roll allows.
                for (int j = 0; spawnChance > 0 && j < attempts; j++) {
                    // randomInt(2) returns -1, 0 or 1, so each spawn lands within one tile of the
                    // structure. The bounds check below rejects tiles off the map.
                    int gx = tx + randomInt(2);
                    int gy = ty + randomInt(2);
                    if (gx >= 0 && gx < mapCols4
                            && gy >= 0 && gy < mapCols3 && isPassable(cells[gx][gy])) {
                        spawnEnemyUnit(gx, gy, biome.state + randomBelow(1));
                        // Each spawn uses up one level. The level > 0 check above only runs before
                        // the loop, so a large roll can push the level below zero.
                        biome.level--;
                        spawnChance--;
                    }
                }
            }
        }
    }

    /**
     * Layout of res2.dat: an int count, then one int length per resource, then the resource bodies
     * in order. For index n this skips the first n length entries, reads entry n, then skips that
     * many bytes. Despite the name it does not skip the lengths of entries n+1 onward. An
     * out-of-range index returns the stream just after the count.
     */
    public static DataInputStream openResource(int resource, Object threadScreen) {
        DataInputStream di = null;

        try {
            di = new DataInputStream(threadScreen.getClass().getResourceAsStream("/res2.dat"));
            int numResources = di.readInt();
            if (resource >= 0 && resource < numResources) {
                di.skipBytes(resource << 2);
                di.skipBytes(di.readInt());
            }
        } catch (IOException e) {
        }

        return di;
    }

    public static Image readImage(DataInputStream dataStream) throws IOException {
        // Image data is prefixed with a signed 16-bit length, so one image holds at most 32767
        // bytes.
        byte[] buf = new byte[dataStream.readShort()];
        // A single read may return fewer bytes than requested. The image is then built from a
        // partly filled buffer.
        dataStream.read(buf, 0, buf.length);
        return Image.createImage(buf, 0, buf.length);
    }

    public static Image loadImage(int resource, Object threadScreen) {
        Image img = null;

        try {
            DataInputStream dataStream = openResource(resource, threadScreen);
            // If openResource returned null this throws NullPointerException, which the
            // IOException catch does not handle.
            img = readImage(dataStream);
            dataStream.close();
            dataStream = null;
        } catch (IOException e) {
        }

        return img;
    }

    public static byte[] readBytes(DataInputStream dataStream) throws IOException {
        // The count is one unsigned byte, 0-255. At end of stream read() returns -1 and the array
        // allocation throws.
        int count = dataStream.read();
        byte[] b = new byte[count];
        dataStream.read(b, 0, count);
        return b;
    }

    public static int[] readInts(DataInputStream dataStream) throws IOException {
        int count = dataStream.read();
        int[] i = new int[count];
        for (int j = 0; j < count; j++) {
            i[j] = dataStream.readInt();
        }
        return i;
    }

    public static StringBuffer readString(DataInputStream dataStream) throws IOException {
        // The length is a 16-bit prefix. Each char is stored as one byte, so only codes 0-255 come
        // through intact.
        int count = dataStream.readShort();
        StringBuffer strBuf = new StringBuffer(count);
        for (int j = 0; j < count; j++) {
            strBuf.append((char) dataStream.read());
        }
        return strBuf;
    }

    public static void writeString(StringBuffer strBuf, DataOutputStream dataStream) throws IOException {
        int count = strBuf.length();
        dataStream.writeShort((short) count);
        for (int i = 0; i < count; i++) {
            // write(int) keeps only the low 8 bits, matching one byte per char in readString.
            dataStream.write(strBuf.charAt(i));
        }
    }

    public static StringBuffer[] readStrings(DataInputStream dataStream) throws IOException {
        int count = dataStream.read();
        StringBuffer[] ss = new StringBuffer[count];
        for (int i = 0; i < count; i++) {
            ss[i] = readString(dataStream);
        }
        return ss;
    }

    public void loadMusic() {
        music = new Player[7];
        try {
            for (int i = 0; i < 7; i++) {
                InputStream in = getClass().getResourceAsStream("/m" + i);
                // One MIDI player for each of resources /m0 through /m6. If one fails, the catch
                // ends the loop, and the entries after it stay null.
                music[i] = Manager.createPlayer(in, "audio/midi");
            }
            for (int i = 0; i < 7; i++) {
                music[i].realize();
            }
        } catch (Exception e) {

        }
    }

    public void playMusic(byte track) {
        if (musicOn) {
            try {
                for (int i = 0; i < 7; i++) {
                    // Every track is stopped first, so only one plays at a time. This throws if
                    // loadMusic left an entry null, and the catch then just prints the error.
                    music[i].stop();
                }
                // A loop count of 1 plays the track once and does not repeat it.
                music[track].setLoopCount(1);
                music[track].prefetch();
                music[track].start();
            } catch (Exception e) {
                System.out.println(e);
            } // end of try-catch

        }//end if

    }//end playMusic();

    public void releaseMusic() {
        for (int i = 0; i < 7; i++) {
            music[i].deallocate();
        }//end for
        music = null;
    }//end releaseMusic();

    public void vibrate2(int type, int duration) {
        if (vibrateOn) {
            try {
                // The duration is given in steps of 67 ms, so 3 gives 201 ms. The type argument is
                // unused.
                Display.getDisplay(Main.instance).vibrate(67 * duration);
            } catch (Exception e) {
            }
        } // end if

    }//end vibrate2();

    public void startShake(int amount, int speed) {
        arrowSpacing = 0;
        shakeDir = 1;
        shakeMax = (byte) amount;
        shakeDelay = (byte) speed;
        shakeTimer = 0;
    }//end startShake(...);

    public void updateShake() {
        shakeTimer++;
        // The offset moves one pixel every shakeDelay ticks and reverses at plus or minus
        // shakeMax. With amount 2 it runs 0,1,2,1,0,-1,-2,-1 and repeats. A shakeDelay of 0 or
        // less is only reached again after the byte wraps.
        if (shakeTimer == shakeDelay) {
            if (Math.abs(arrowSpacing) == shakeMax) {
                shakeDir = (byte) (-shakeDir);
            }//end if
            arrowSpacing += shakeDir;
            shakeTimer = 0;
        }//end if
    }//end updateShake();

    public static void loadFontData(Object threadScreen) {
        DataInputStream dataStream = null;
        try {
            dataStream = openResource(3, threadScreen);
            fontSheet = new SpriteSheet(dataStream);
            // The height of frame 0 is used as the line height for all glyphs.
            cellSize = fontSheet.getHeight2(0);
            frameCounter = (int) dataStream.readShort();
            charsA = new char[frameCounter];
            charsB = new char[frameCounter];
            for (int i = 0; i < frameCounter; i++) {
                // Each glyph index has two accepted characters, one read from each byte. Text
                // matching either one draws that frame.
                charsA[i] = (char) dataStream.read();
                charsB[i] = (char) dataStream.read();
            }
            dataStream.close();
        } catch (IOException e) {
        }
    }

    public static int textWidth(StringBuffer strBuf) {
        return measureText(strBuf, 0, strBuf.length());
    }

    public static int multilineWidth(StringBuffer strBuf) {
        int start1a = 0;

        int maxWidth = 0;
        int count = strBuf.length();
        // Starts at 1, so a newline at index 0 is not treated as a line break.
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

    public static int measureText(StringBuffer strBuf, int start, int end) {
        // Glyphs are spaced 1 pixel apart with no gap after the last one. Characters that have no
        // glyph add no width.
        int space = 1;
        int width = 0;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < frameCounter; j++) {
                char c = strBuf.charAt(i);
                if ((c == charsA[j])
                        || (c == charsB[j])) {
                    width += fontSheet.getWidth2(j);
                    if (i < end - 1) {
                        width += space;
                    }
                    break;
                }
            }
        }
        return width;
    }

    public static int wrapHeight(StringBuffer strBuf, int wrapWidth) {
        int wrapAdd;
        wrapAdd = cellSize;
        int start2a = 0;
        int x = 0;
        int end = strBuf.length() - 1;
        for (int i = 0; i < strBuf.length(); i++) {
            char c = strBuf.charAt(i);
            // Tokens end just after a space, a newline or the last character. The trailing space
            // is measured as part of the token.
            if (c == ' ' || c == '\n' || i == end) {
                int tokenWidth = measureText(strBuf, start2a, i + 1);
                // A 3-pixel overhang is allowed before a token wraps, which roughly makes up for
                // the trailing space it contains.
                if (x + tokenWidth - 3 > wrapWidth) {
                    // A wrapped token moves to a new line, and the line height is added to the
                    // running height.
                    wrapAdd += cellSize + 0;
                    x = 0;
                }
                if (c != '\n') {
                    x += tokenWidth;
                } else {
                    // A newline adds a line, so text ending in '\n' counts one extra empty line.
                    wrapAdd += cellSize + 0;
                    x = 0;
                }
                start2a = i + 1;
            }
        }

        // Starts from one line height, so an empty buffer still reports cellSize.
        return wrapAdd;
    }

    public static void drawText(Graphics graphics, StringBuffer strBuf, int x, int y) {
        drawTextRun(graphics, strBuf, 0, strBuf.length(), x, y, (byte) 0);
    }

    public static void drawTextAligned(Graphics graphics, StringBuffer strBuf, int x, int y, byte flags) {
        drawTextRun(graphics, strBuf, 0, strBuf.length(), x, y, flags);
    }

    public static void drawMultiline(Graphics graphics, StringBuffer strBuf, int x, int y, byte flags) {
        char c = (char) 0;
        int start3 = 0;
        int count = strBuf.length();
        // Starts at 1, so a leading newline is drawn as a glyph rather than splitting lines.
        for (int i = 1; i < count; i++) {
            c = strBuf.charAt(i);
            if (c == '\n') {
                drawTextRun(graphics, strBuf, start3, i, x, y, flags);
                y += cellSize + 0;
                start3 = i + 1;
            }
        }
        // If the last character is a newline, no empty final run is drawn.
        if (c != '\n') {
            drawTextRun(graphics, strBuf, start3, strBuf.length(), x, y, flags);
        }
    }

    public static void drawWrapped(Graphics g, StringBuffer strBuf, int x, int y, int wrapWidth) {
        int drawX = x;
        int drawY = y;
        int start4a = 0;

        int end = strBuf.length() - 1;
        for (int k = 0; k < strBuf.length(); k++) {
            char c = strBuf.charAt(k);
            // Uses the same token and wrap rules as wrapHeight, so the layout matches the measured
            // height.
            if (c == ' ' || c == '\n' || k == end) {
                int tokenWidth = measureText(strBuf, start4a, k + 1);
                if (drawX + tokenWidth - 3 > wrapWidth) {
                    drawY += cellSize + 0;
                    drawX = x;
                }
                drawTextRun(g, strBuf, start4a, k + 1, drawX, drawY, (byte) 0);
                if (c != '\n') {
                    drawX += tokenWidth;
                } else {
                    drawY += cellSize + 0;
                    drawX = x;
                }
                start4a = k + 1;
            }
        }
    }

    public static void drawTextRun(Graphics graphics, StringBuffer strBuf, int start, int end, int x, int y, byte flags) {
        // do horizontal alignment
        int drawX = 0;
        // Flag 0 is left-aligned and flag 1 is centred on x. Any other value leaves drawX at 0,
        // ignoring x.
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
            for (int k = 0; k < frameCounter; k++) {
                char c = strBuf.charAt(i);
                if (c == charsA[k]
                        || c == charsB[k]) {
                    int width = fontSheet.getWidth2(k);
                    fontSheet.drawFrame(graphics, k, drawX, y);
                    // The 1-pixel advance matches the spacing assumed in measureText.
                    drawX += width + 1;
                    break;
                }
            }
        }
        // set the clip to its original value
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public void drawStringLines(Graphics graphics, String s, int color, int x, int y, int anchor) {
        char c = (char) 0;
        int start = 0;
        graphics.setColor(color);
        graphics.setFont(font);
        int strLength = s.length();
        // Starts at 1, so a newline at index 0 is drawn as part of the first line.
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
    }//end drawStringLines(...);

    public int stringHeight(String s) {
        int h = fontHeight;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                // The 1-pixel gap between lines matches the y step in drawStringLines.
                h += fontHeight + 1;
            }//end if
        }//end for
        return h;
    }//end stringHeight(String);

    public static int randomBelow(int max) {
        // The unsigned shift makes the value non-negative, so the result falls between 0 and
        // max-1. A max of 0 throws.
        return ((random.nextInt() >>> 1) % max);
    }//end randomBelow(...);

    public static int randomInt(int range) {
        // Java's % keeps the sign of the dividend, so the result falls between -(range-1) and
        // range-1.
        return (random.nextInt() % range);
    }//end randomInt(.);

    public void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }//end clearScreen(Graphics);

    public void drawTitle(Graphics graphics, String s) {
        graphics.setFont(font);
        graphics.setColor(0xEEBB22);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(s, 3, 2, Graphics.TOP | Graphics.LEFT);
    }//end drawTitle(Graphics, String);

    public void drawBox(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.translate(x, y);
        // The clip is 3 pixels larger than the box so the two shadow lines beyond width and height
        // still get drawn.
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

        // On return the clip is the box area in box coordinates, and only the translation is
        // undone.
        graphics.setClip(0, 0, width, height);
        graphics.translate(-x, -y);
    }

    public void setTintColor(Graphics graphics, int color, int delta) {
        // Each channel is darkened by delta and clamped to 0-255. For example 0xBB9977 with delta
        // 64 gives (123, 89, 55).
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
