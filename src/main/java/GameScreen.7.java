import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas for the tactical map. Each map cell is one packed int, and the fields below hold
 * camera, cursor, minimap and HUD state for the current battle.
 */
public class GameScreen
    extends GameCanvas implements Runnable
{
    public static final byte ACTION_CONFIRM = 1;
    public static final byte ACTION_CANCEL = 5;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public boolean active;
    public static final String[] ITEM_TABS =
    {
        "Weapon",
        "Items"
    };
    public static final StringBuffer emptyLabel = new StringBuffer("Empty");
    public static final StringBuffer humanName = new StringBuffer("Humans");
    public static final StringBuffer alienName = new StringBuffer("Aliens");
    public final byte cellHeight;
    public SpriteSheet hudIcons;
    public StringBuffer textBuffer;
    public final int capacity;
    public byte mode;
    public int pendingCount;
    public Image logoImage;
    public SpriteSheet hudSprites;
    public SpriteSheet cursorSheet;
    public SpriteSheet fontSheet2;
    public SpriteSheet dialogPanel;
    public StringBuffer[] mapNames;
    public StringBuffer[] itemNamesA;
    public StringBuffer[] briefingTexts;
    public StringBuffer[] equipTexts;
    public StringBuffer[] itemNamesD;
    public int[] colorTable;
    public byte[] sightTable;
    public byte[] rangeTable;
    public byte[] healTable;
    public static byte[] maxAmmo;
    public static byte[] ammoPerShot;
    public static byte[] apCostTable;
    public AiController[] armies;
    public AiController activeSquad;
    public int armyIndex;
    public int[] unitIds;
    public Fighter selectedUnit2;
    public byte actionPoints;
    public boolean paused;
    public final byte TILE_W;
    public final byte TILE_H;
    public final byte maxMoves;
    public byte actionPhase;
    public final byte maxRange;
    public int boardWidth;
    public int clipHeight;
    public int columnsCount;
    public int frameCount;
    public int[][] cells;
    public int mapCols3;
    public int mapCols4;
    public int mapCols2;
    public int mapRows;
    public byte[] cellFlags;
    public int idleCounter;
    public final byte[][] directions;
    public byte bestCost;
    public byte bestX;
    public byte bestY;
    public byte actionState;
    public int cameraX2;
    public int cameraY2;
    public int maxScrollX;
    public int maxScrollY;
    public LineWalker line;
    public int targetX;
    public int targetY;
    public Structure movingBuilding;
    public byte tileRowStart;
    public byte tileRowEnd;
    public byte tileColStart;
    public byte tileColEnd;
    public int offsetX;
    public int offsetY;
    public int drawOffsetX;
    public int drawOffsetY;
    public int stepCount;
    public int maxViewX;
    public int maxViewY;
    public int attackPower2;
    public int defenseValue;
    public int attackX;
    public int attackY;
    public byte cursorCol2;
    public byte cursorCol;
    public boolean canSelect;
    public int scrollDirection;
    public byte eventType;
    public boolean confirming;
    public final int maxAp;
    public int cellWidth2;
    public int cellHeight2;
    public int mapX;
    public int mapY;
    public int dialogWidth;
    public int dialogHeight;
    public int infoTab;
    public final int[] groupColors;
    public final int[] flashColors;
    public int flashIndex;
    public Image minimapImage;
    public Fighter activeUnit;
    public StringBuffer bannerText;
    public Fighter eventUnit;
    public int frameIndex2;
    public int iconWidth;
    public int infoTextHeight;
    public int infoTextX;
    public int infoTextY;
    public int panelCount;
    public int holdFrames;
    public int actionTimer;
    public int hudCount;
    public int hudY;
    public int hudWidth;
    public int hudHeight;
    public int actionCount;
    public final int bufferSize;
    public final byte defaultTile;
    public static final byte KEY_PAUSE = 17;
    public static byte arrowSpacing;
    public final int maxTurns;
    public static final byte FLAG_SET = 1;

    public void loadMap(int mapIndex)
    {
        try
        {
            DataInputStream stream = openResource(mapIndex, this);
            mapCols4 = stream.readByte();
            mapCols3 = stream.readByte();
            cells = new int[mapCols4][mapCols3];
            // The first byte read (mapCols4) is the row count and is used as the first array
            // index. The second byte (mapCols3) is the column count.
            for (int row = 0; row < mapCols4; row++)
            {
                for (int col = 0; col < mapCols3; col++)
                {
                    int base = 0;
                    byte cellType = stream.readByte();
                    // The raw cell type byte goes into the count field, which later indexes
                    // colorTable in buildMinimap. The other flags and the type field come from the
                    // three per-type tables, so cellType must be a valid index into all of them.
                    int cell = withType(
                               setBit3(setBit0(setBit1(withCount(base, cellType),
                                                       sightTable[cellType] == 1), rangeTable[cellType] == 1),
                                       rangeTable[cellType] == 1), healTable[cellType]);
                    cells[row][col] = cell;
                }
            }
            // Tiles are 16 pixels, so a 20 by 12 tile map is 320 by 192 pixels.
            mapCols2 = 16 * mapCols3;
            mapRows = 16 * mapCols4;
            // The per-type tables are released once the grid is built. A second loadMap would then
            // fail on them with a null reference, so they must be reloaded before another map is
            // read.
            sightTable = null;
            rangeTable = null;
            healTable = null;
            byte count = stream.readByte();
            unitIds = new int[count];
            for (int unitIndex = 0; unitIndex < count; unitIndex++)
            {
                byte unitX = stream.readByte();
                byte unitY = stream.readByte();
                byte unitType = stream.readByte();
                // Each unit record is three bytes: x, y, type. The unit's position in the file
                // becomes its index in unitIds.
                unitIds[unitIndex] = applyCellEffect(unitX, unitY, unitType, unitIndex);
            }
            stream.close();
            Object resource = null;
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Marks every cell's cost as 15, meaning "not reached". Run this before floodFill and
     * markDistance, which both treat 15 as unvisited.
     */
    public void resetCells()
    {
        for (int row = 0; row < mapCols4; row++)
        {
            for (int col = 0; col < mapCols3; col++)
            {
                cells[row][col] = withCost(cells[row][col], 15);
            }
        }
    }

    // Spreads step costs outward from (x, y) over the four neighbours, lowering a cell's cost when a shorter route is found.
    public void floodFill(byte x, byte y, byte dist, byte maxDist, boolean checkUnits)
    {
        if (dist < maxDist)
        {
            byte next = (byte)(dist + 1);
            for (byte dir = 0; dir < 4; dir++)
            {
                byte nx = (byte)(x + directions[dir][0]);
                byte ny = (byte)(y + directions[dir][1]);
                if (nx >= 0 && nx < mapCols4 && ny >= 0 && ny < mapCols3)
                {
                    int cell = cells[nx][ny];
                    boolean passable;
                    // With checkUnits set, bit 3 decides passability. A cell whose bit 25 is set
                    // is also blocked when the unit indexed by its direction field is flagged.
                    // Without checkUnits, isPassable applies, which also rejects any cell with a
                    // non-zero team.
                    if (checkUnits)
                    {
                        passable = isBit3(cell);
                        if (isBit25(cell) && isFlagged(unitIds[getDirection(cell)]))
                        {
                            passable = false;
                        }
                    }
                    else
                    {
                        passable = isPassable(cell);
                    }
                    if (passable && next < getCost(cell))
                    {
                        cells[nx][ny] = withCost(cells[nx][ny], next);
                        floodFill(nx, ny, next, maxDist, checkUnits);
                    }
                }
            }
        }
    }

    public void refreshCells(boolean on)
    {
        for (int row = 0; row < mapCols4; row++)
        {
            for (int col = 0; col < mapCols3; col++)
            {
                cells[row][col] = setBit2(cells[row][col], on);
            }
        }
    }

    // Follows increasing costs to the target, recording each chosen direction in cellFlags.
    public boolean findPath(byte x, byte y, byte targetX, byte targetY, byte step, byte maxStep)
    {
        boolean found = false;
        if ((step == maxStep) && (x == targetX) && (y == targetY))
        {
            found = true;
        }
        else
        {
            cells[x][y] = setBit2(cells[x][y], true);
            for (byte dir = 0; dir < 4 && !found; dir++)
            {
                byte nx = (byte)(x + directions[dir][0]);
                byte ny = (byte)(y + directions[dir][1]);
                if (nx >= 0 && nx < mapCols4 && ny >= 0 && ny < mapCols3)
                {
                    int cell = cells[nx][ny];
                    if (isPassable(cell) && getCost(cell) == step + 1 && !isBit2(cell))
                    {
                        cellFlags[step] = dir;
                        found = findPath(nx, ny, targetX, targetY, (byte)(step + 1), maxStep);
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
     * so refreshCells(false) must precede it.
     */
    public void markDistance(byte x, byte y, byte dist)
    {
        if (getCost(cells[x][y]) == 15)
        {
            byte nextDist = (byte)(dist + 1);
            cells[x][y] = setBit2(cells[x][y], true);
            for (byte dir = 0; dir < 4; dir++)
            {
                byte nx = (byte)(x + directions[dir][0]);
                byte ny = (byte)(y + directions[dir][1]);
                if (nx >= 0 && nx < mapCols4 && ny >= 0 && ny < mapCols3)
                {
                    int cell = cells[nx][ny];
                    if (isBit3(cell) && !isBit2(cell))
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
     * Returns the packed value of the first in-bounds neighbour that has bit 25 set or belongs to
     * team 3. Returns -1 when no neighbour matches.
     */
    public int findNeighborCell(int x, int y)
    {
        int result = -1;
        for (int dir = 0; dir < 4 && result == -1; dir++)
        {
            int nx = x + directions[dir][0];
            int ny = y + directions[dir][1];
            if (nx >= 0 && nx < mapCols4 && ny >= 0 && ny < mapCols3)
            {
                result = cells[nx][ny];
                if (!isBit25(result) && getTeam(result) != 3)
                {
                    result = -1;
                }
            }
        }
        return result;
    }

    // A cell value packs flags (bits 0-3, 25) and small fields (type, cost, count, team, owner, direction) into one int.
    public static int setBit0(int value, boolean on)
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

    public static boolean isPassable(int value)
    {
        boolean passable = (value & 1) == 1;
        if (getTeam(value) != 0)
        {
            passable = false;
        }
        return passable;
    }

    public static int setBit1(int value, boolean on)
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

    public static boolean isBit1(int value)
    {
        return (value >> 1 & 1) == 1;
    }

    public static int setBit2(int value, boolean on)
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

    public static boolean isBit2(int value)
    {
        return (value >> 2 & 1) == 1;
    }

    public static int setBit3(int value, boolean on)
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

    public static boolean isBit3(int value)
    {
        return (value >> 3 & 1) == 1;
    }

    public static int withType(int value, int type)
    {
        return value & -49 | (type << 4);
    }

    public static byte getType(int value)
    {
        return ((byte)(value >> 4 & 3));
    }

    public static int withCost(int value, int cost)
    {
        return value & -961 | (cost << 6);
    }

    public static int getCost(int value)
    {
        return value >> 6 & 15;
    }

    public static int withCount(int value, int count)
    {
        return value & -64513 | (count << 10);
    }

    public static int getCount(int value)
    {
        return value >> 10 & 63;
    }

    public static int withTeam(int value, int team)
    {
        return value & -458753 | (team << 16);
    }

    public static int getTeam(int value)
    {
        return value >> 16 & 7;
    }

    public static int withBit19(int value, int bit)
    {
        return value & -524289 | (bit << 19);
    }

    public static int getBit19(int value)
    {
        return value >> 19 & 1;
    }

    public static int withOwner(int value, int owner)
    {
        return value & -32505857 | (owner << 20);
    }

    public static int getOwner(int value)
    {
        return value >> 20 & 31;
    }

    public static int setBit25(int value, boolean on)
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

    public static boolean isBit25(int value)
    {
        return (value >> 25 & 1) == 1;
    }

    public static int withDirection(int value, int direction)
    {
        return value & -469762049 | (direction << 26);
    }

    public static int getDirection(int value)
    {
        return value >> 26 & 7;
    }

    public void resetState()
    {
        movingBuilding = null;
        actionState = 0;
        cameraY2 = 0;
        cameraX2 = 0;
        line = new LineWalker();
        clampScroll();
    }

    public void updateState()
    {
        switch (actionState)
        {
        case 1:
            centerOn(movingBuilding.posX, movingBuilding.posY, true);
            break;
        case 2:
            centerOn(attackX, attackY, true);
            break;
        case 3:
            // Each frame covers half the remaining line plus one pixel, capped at 30. With 100
            // pixels left the step is 51, capped to 30. With 3 left it is 2, then 1. The pan
            // therefore slows as it nears its end, and it always finishes because the step is at
            // least 1.
            if (line.index < line.length)
            {
                int step = (line.length - line.index >> 1) + 1;
                if (step > 30)
                {
                    step = 30;
                }
                line.advance(step);
                cameraX2 = line.x;
                cameraY2 = line.y;
                clampScroll();
            }
            else
            {
                // Once the pan ends, the cursor is placed on the requested point rather than on
                // the clamped camera position.
                actionState = 0;
                setScroll(targetX, targetY);
            }
        }
    }

    /**
     * If the map is narrower than the board, maxScrollX is negative and the camera is set to that
     * negative value.
     */
    public void clampScroll()
    {
        maxScrollX = mapCols2 - boardWidth;
        maxScrollY = mapRows - clipHeight;
        if (cameraX2 < 0)
        {
            cameraX2 = 0;
        }
        else if (cameraX2 > maxScrollX)
        {
            cameraX2 = maxScrollX;
        }
        if (cameraY2 < 0)
        {
            cameraY2 = 0;
        }
        else if (cameraY2 > maxScrollY)
        {
            cameraY2 = maxScrollY;
        }
        // With cameraX2 = 37: tile column 2, offsetX -5. A partly shown tile adds one column, so
        // drawing covers columnsCount + 1 tiles, trimmed to the map edge.
        tileRowStart = ((byte)(cameraY2 >> 4));
        tileColStart = ((byte)(cameraX2 >> 4));
        offsetX = -(cameraX2 & 0xF);
        offsetY = -(cameraY2 & 0xF);
        tileRowEnd = ((byte)(tileRowStart + frameCount + (offsetY == 0 ? 0 : 1)));
        tileColEnd = ((byte)(tileColStart + columnsCount + (offsetX == 0 ? 0 : 1)));
        if (tileRowEnd > mapCols4)
        {
            tileRowEnd = ((byte)mapCols4);
        }
        if (tileColEnd > mapCols3)
        {
            tileColEnd = ((byte)mapCols3);
        }
        drawOffsetX = tileColEnd - tileColStart << 4;
        drawOffsetY = tileRowEnd - tileRowStart << 4;
    }

    public void centerOn(int x, int y, boolean center)
    {
        // Adding 8 centres on the middle of the 16-pixel tile at (x, y) instead of on its corner.
        cameraX2 = (x - (boardWidth >> 1) + (center ? 8 : 0));
        cameraY2 = (y - (clipHeight >> 1) + (center ? 8 : 0));
        clampScroll();
        setScroll(x, y);
    }

    /**
     * This clamps the target the same way clampScroll does and then pans there over several frames
     * through updateState. If the camera is already there, only the cursor moves.
     */
    public void scrollTo(int x, int y, boolean center)
    {
        int nx = x - (boardWidth >> 1) + (center ? 8 : 0);
        int ny = y - (clipHeight >> 1) + (center ? 8 : 0);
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
        line.start(cameraX2, cameraY2, nx, ny);
        if (line.length > 0)
        {
            targetX = x;
            targetY = y;
            actionState = 3;
        }
        else
        {
            setScroll(x, y);
        }
    }

    public void scrollToMid(int x1, int y1, int x2, int y2, boolean center)
    {
        scrollTo(x1 + x2 >> 1, y1 + y2 >> 1, center);
    }

    public boolean canSee(int x1, int y1, int x2, int y2)
    {
        int dx = (x2 - x1);
        int dy = (y2 - y1);
        // The 16-pixel margin on each axis means the points must be less than a tile short of a
        // full screen apart.
        return (Math.abs(dx) < boardWidth - 16) && (Math.abs(dy) < clipHeight - 16);
    }

    public int toScreenX(int x)
    {
        return x - cameraX2;
    }

    public int toScreenY(int y)
    {
        return y - cameraY2;
    }

    public void resetView()
    {
        maxViewX = mapCols2 - 16;
        maxViewY = mapRows - 16;
        attackY = 0;
        attackX = 0;
        defenseValue = 0;
        attackPower2 = 0;
        cursorCol = 0;
        cursorCol2 = 0;
        canSelect = true;
        confirming = false;
    }

    /**
     * An unfinished move is run to completion first, so the cursor always ends on a half-tile
     * boundary before a new direction starts. Any dir outside 0..3 cancels the move.
     */
    public void startScroll(int dir)
    {
        if (confirming)
        {
            while (confirming)
            {
                stepScroll();
            }
        }
        confirming = true;
        switch (dir)
        {
        case 0:
            scrollDirection = 0;
            break;
        case 1:
            scrollDirection = 1;
            break;
        case 2:
            scrollDirection = 2;
            break;
        case 3:
            scrollDirection = 3;
            break;
        default:
            confirming = false;
        }
        if (confirming)
        {
            stepCount = 0;
        }
    }

    public void stepScroll()
    {
        if (confirming)
        {
            if (stepCount < 2)
            {
                // directions is indexed [row, col]. Its column delta moves x and its row delta
                // moves y. Each step is 8 pixels, so two steps move one tile.
                attackX += directions[scrollDirection][1]<< 3;
                attackY += directions[scrollDirection][0]<< 3;
                stepCount++;
                if (attackX < 0)
                {
                    attackX = 0;
                }
                else if (attackX > maxViewX)
                {
                    attackX = maxViewX;
                }
                if (attackY < 0)
                {
                    attackY = 0;
                }
                else if (attackY > maxViewY)
                {
                    attackY = maxViewY;
                }
                attackPower2 = toScreenX(attackX);
                defenseValue = toScreenY(attackY);
                int shiftX = 0;
                int shiftY = 0;
                // If the cursor would leave the board, the camera shifts by the overflow so the
                // cursor stays at least a tile inside the visible area.
                if (attackPower2 < 0)
                {
                    shiftX = attackPower2;
                }
                else if (attackPower2 > boardWidth - 16)
                {
                    shiftX = attackPower2 - (boardWidth - 16);
                }
                if (defenseValue < 0)
                {
                    shiftY = defenseValue;
                }
                else if (defenseValue > clipHeight - 16)
                {
                    shiftY = defenseValue - (clipHeight - 16);
                }
                if ((shiftX != 0) || (shiftY != 0))
                {
                    cameraX2 += shiftX;
                    cameraY2 += shiftY;
                    clampScroll();
                    attackPower2 = toScreenX(attackX);
                    defenseValue = toScreenY(attackY);
                }
            }
            else
            {
                confirming = false;
            }
            cursorCol2 = ((byte)(attackY >> 4));
            cursorCol = ((byte)(attackX >> 4));
        }
        else
        {
            attackPower2 = toScreenX(attackX);
            defenseValue = toScreenY(attackY);
        }
    }

    public void setScroll(int x, int y)
    {
        attackX = x;
        attackY = y;
        cursorCol2 = ((byte)(attackY >> 4));
        cursorCol = ((byte)(attackX >> 4));
        attackPower2 = toScreenX(attackX);
        defenseValue = toScreenY(attackY);
    }

    public void drawPlayer(Graphics graphics)
    {
        if (canSelect)
        {
            hudSprites.drawFrame(graphics, eventType, attackPower2 + 8, defenseValue + 8);
        }
    }

    /**
     * Minimap cells are scaled to fit a 60-pixel square and then centred inside it. With 25
     * columns: 60 / 25 = 2 pixels each, 50 wide, so mapX = 65 + 5 = 70. A map wider than 60 tiles
     * gives zero-width cells, and a zero dimension divides by zero. The image is drawn once from
     * the count field and never redrawn after that.
     */
    public void buildMinimap()
    {
        cellWidth2 = 60 / mapCols3;
        cellHeight2 = 60 / mapCols4;
        dialogWidth = mapCols3 * cellWidth2;
        dialogHeight = mapCols4 * cellHeight2;
        minimapImage = Image.createImage(dialogWidth, dialogHeight);
        mapX = (65 + (60 - dialogWidth >> 1));
        mapY = (16 + (60 - dialogHeight >> 1));
        activeUnit = null;
        flashIndex = 0;
        infoTab = 0;
        Graphics graphics = minimapImage.getGraphics();
        int y = 0;
        for (int row = 0; row < mapCols4; row++)
        {
            int x = 0;
            for (int col = 0; col < mapCols3; col++)
            {
                graphics.setColor(colorTable[getCount(cells[row][col])]);
                graphics.fillRect(x, y, cellWidth2, cellHeight2);
                x += cellWidth2;
            }
            y += cellHeight2;
        }
    }

    public void drawHud(Graphics graphics)
    {
        clearScreen(graphics);
        drawBox(graphics, 16777215, screenWidth - 40, 0, 40, 9);
        drawTextAligned(graphics, activeSquad.side == 0 ? humanName : alienName, screenWidth - 20, 1, (byte)1);
        drawBox(graphics, 16777215, 7, 79, 50, 10);
        textBuffer.setLength(0);
        textBuffer.append(ITEM_TABS[infoTab]);
        drawTextAligned(graphics, textBuffer, 32, 80, (byte)1);
        drawBox(graphics, 15645474, 7, 87, 115, 39);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (infoTab)
        {
        case 0:
            // slot 0 holds the weapon index into the weapon tables. Slots 1 to 4 hold item
            // indices, where -1 means empty. The on-screen order is 1 and 3 on the top row, then 2
            // and 4 below.
            byte weapon = activeUnit.slots[0];
            textBuffer.setLength(0);
            textBuffer.append((Object)mapNames[weapon]);
            textBuffer.append('\n');
            textBuffer.append("AP/Shoot: ");
            textBuffer.append(apCostTable[weapon]);
            textBuffer.append('\n');
            textBuffer.append("Cur Ammo: ");
            textBuffer.append(activeUnit.level2);
            textBuffer.append('\n');
            textBuffer.append("Am/Shoot: ");
            textBuffer.append(ammoPerShot[weapon]);
            textBuffer.append('\n');
            textBuffer.append("Max Ammo: ");
            textBuffer.append(maxAmmo[weapon]);
            drawMultiline(graphics, textBuffer, 10, 89, (byte)0);
            cursorSheet.drawFrameAlt(graphics, weapon, 94, 108);
            hudIcons.drawFrame(graphics, 15, 118 - arrowSpacing, 104);
            break;
        case 1:
            setTintColor(graphics, 15645474, 64);
            graphics.fillRect(64, 88, 1, 38);
            graphics.fillRect(8, 106, 113, 1);
            fontSheet2.drawFrame(graphics, 0, 10, 92);
            fontSheet2.drawFrame(graphics, 1, 10, 111);
            fontSheet2.drawFrame(graphics, 2, 67, 92);
            fontSheet2.drawFrame(graphics, 3, 67, 111);
            byte item1 = activeUnit.slots[1];
            if (item1 != -1)
            {
                drawMultiline(graphics, itemNamesA[item1], 42, 90, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 31, 93);
            }
            byte item2 = activeUnit.slots[3];
            if (item2 != -1)
            {
                drawMultiline(graphics, briefingTexts[item2], 99, 90, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 88, 93);
            }
            byte item3 = activeUnit.slots[2];
            if (item3 != -1)
            {
                drawMultiline(graphics, equipTexts[item3], 42, 109, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 31, 112);
            }
            byte item4 = activeUnit.slots[4];
            if (item4 != -1)
            {
                drawMultiline(graphics, itemNamesD[item4], 99, 109, (byte)1);
            }
            else
            {
                drawText(graphics, emptyLabel, 88, 112);
            }
            hudIcons.drawFrame(graphics, 14, 3 + arrowSpacing, 104);
            break;
        default:
            break;
        }
        drawMinimapAt(graphics, mapX, mapY);
        // The highlight colour steps once per frame and wraps around, so the active unit's minimap
        // cell blinks.
        flashIndex += 1;
        if (flashIndex == flashColors.length)
        {
            flashIndex = 0;
        }
        int cursorX = mapX + (activeUnit.posX >> 4) * cellWidth2;
        int cursorY = mapY + (activeUnit.posY >> 4) * cellHeight2;
        graphics.setColor(flashColors[flashIndex]);
        graphics.fillRect(cursorX, cursorY, cellWidth2, cellHeight2);
        showTip(activeUnit, false);
        hudCount = 0;
        // The tip is centred vertically against the minimap. The two arrow icons sit just above
        // and below it.
        hudY = (mapY + (dialogHeight - hudHeight >> 1));
        drawTip(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        hudIcons.drawFrameAlt(graphics, 12, hudWidth >> 1, hudY - arrowSpacing - 5);
        hudIcons.drawFrameAlt(graphics, 13, hudWidth >> 1, hudY + hudHeight + arrowSpacing + 5);
    }

    public void drawMinimapAt(Graphics graphics, int x, int y)
    {
        graphics.translate(x, y);
        drawBox(graphics, 12294519, -1, -1, dialogWidth + 2, dialogHeight + 2);
        // Anchor 20 is TOP | LEFT. Unit squares are drawn over the terrain in army colour, and
        // units whose action for the viewing army is 3 are left out.
        graphics.drawImage(minimapImage, 0, 0, 20);
        for (int armyNum = 0; armyNum < armies.length; armyNum++)
        {
            AiController army = armies[armyNum];
            graphics.setColor(groupColors[armyNum]);
            for (int unitNum = 0; unitNum < army.units.size(); unitNum++)
            {
                Structure unit = army.getUnit(unitNum);
                if (unit.getAction(armyIndex) != 3)
                {
                    graphics.fillRect((unit.posX >> 4) * cellWidth2, (unit.posY >> 4) * cellHeight2, cellWidth2, cellHeight2);
                }
            }
        }
        graphics.translate(-x, -y);
    }

    public void drawInfoBox(Graphics graphics, StringBuffer title, StringBuffer body)
    {
        int boxX = screenWidth - 108 >> 1;
        drawBox(graphics, 12294519, boxX, 6, 108, 94);
        int textY = 8;
        if (title != null)
        {
            drawTextAligned(graphics, title, centerX, textY, (byte)1);
            textY += 9;
        }
        // Body text is clipped to the box so long text cannot spill below it. The full-screen clip
        // is restored afterwards.
        graphics.setClip(boxX + 2, textY - 1, 105, 94 - textY + 4);
        drawWrapped(graphics, body, boxX + 3, textY, boxX + 108 - 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void initPanels()
    {
        panelCount = hudIcons.getHeight2(16);
        holdFrames = 0;
        actionTimer = 0;
    }

    public void setInfo(Fighter unit, StringBuffer text, int timer)
    {
        eventUnit = unit;
        bannerText = text;
        actionTimer = timer;
        holdFrames = 0;
        // The box grows 8 pixels beyond the measured text in each direction to leave padding.
        iconWidth = multilineWidth(bannerText);
        infoTextHeight = wrapHeight(bannerText, iconWidth);
        infoTextX = (iconWidth + 8);
        infoTextY = (infoTextHeight + 8);
    }
}
