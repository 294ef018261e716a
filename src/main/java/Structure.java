/*
 * Holds a map object's type, level, state with animation phase, a pixel position on 16-pixel
 * tiles, and one visibility byte per side. save and load write and read the same fields in the
 * same order; mark is not saved, and load resets it to -1. Each visibility byte keeps the level in
 * bits 0-1, read by getVisibility, and a countdown in bits 2-3 that ageVisibility lowers until
 * nextVisibility with action 3 sets the level to 3.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Structure {
    public byte type;
    public byte level;
    public byte state;
    public byte phase;
    public byte phaseTicks;
    public byte frameDelay;
    public byte mark;
    public short posX;
    public short posY;
    public byte delay;
    public byte jitterLength;
    public boolean enabled;
    public byte visibilityA;
    public byte visibilityB;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_BUILDING = 1;
    public static final byte STATE_REPAIR = 2;
    public static final byte STATE_UPGRADE = 3;
    public static final byte STATE_DESTROYED = 4;
    public final int radius = 3;
    public static final byte KIND_LOW = 0;
    public static final byte KIND_MID = 1;
    public static final byte KIND_HIGH = 2;
    public static final byte KIND_MAX = 3;

    /**
     * New objects start with visibility 3 for both sides, mark -1 and a frame delay of 3.
     */
    public Structure(byte kind)
    {
        type = kind;
        level = 0;
        state = 0;
        phase = 0;
        phaseTicks = 0;
        posX = posY = 0;
        frameDelay = 3;
        mark = -1;
        visibilityB = visibilityA = 3;
    }

    public void save(DataOutputStream stream)
        throws IOException
    {
        stream.writeByte(type);
        stream.writeByte(level);
        stream.writeByte(state);
        stream.writeByte(phase);
        stream.writeByte(phaseTicks);
        stream.writeByte(frameDelay);
        stream.writeShort(posX);
        stream.writeShort(posY);
        stream.writeByte(delay);
        stream.writeByte(jitterLength);
        stream.writeBoolean(enabled);
        stream.writeByte(visibilityA);
        stream.writeByte(visibilityB);
    }

    public void load(DataInputStream stream)
        throws IOException
    {
        type = stream.readByte();
        level = stream.readByte();
        state = stream.readByte();
        phase = stream.readByte();
        phaseTicks = stream.readByte();
        frameDelay = stream.readByte();
        mark = -1;
        posX = stream.readShort();
        posY = stream.readShort();
        delay = stream.readByte();
        jitterLength = stream.readByte();
        enabled = stream.readBoolean();
        visibilityA = stream.readByte();
        visibilityB = stream.readByte();
    }

    /**
     * Changing level or state restarts the phase counters.
     */
    public void setLevel(int value)
    {
        level = (byte)value;
        phase = 0;
        phaseTicks = 0;
    }

    public void setState(int value)
    {
        state = (byte)value;
        phase = 0;
        phaseTicks = 0;
    }

    public void setPosition(int x, int y)
    {
        posX = (short)x;
        posY = (short)y;
    }

    /**
     * Side 0 uses visibilityA; any other side uses visibilityB.
     */
    public void setVisibility(int side, byte value)
    {
        if(side == 0)
        {
            visibilityA = nextVisibility(visibilityA, value);
        } else
        {
            visibilityB = nextVisibility(visibilityB, value);
        }
    }

    /**
     * Returns the next visibility byte: action 0 clears it, and a byte whose level is 0 is
     * returned unchanged. Otherwise action 1 sets level 1 with a countdown of
     * GameScreen.difficulty + 1 on type 1 objects and clears the byte on other types. Action 2, or
     * any other action while the countdown is running, sets level 2, and other actions with the
     * countdown at 0 set level 3.
     */
    public byte nextVisibility(byte value, byte action)
    {
        if(action == 0)
        {
            value = 0;
        } else
        if((value & 3) == 0)
        {
            ;
        }
        else
        if(type == 1 || action != 1)
        {
            int i = value >> 2 & 3;
            byte base = (byte)(value & 0xfc);
            if(action == 1)
            {
                // The + binds before <<, so difficulty 1 gives (2 << 2) | 1 = 9, meaning countdown
                // 2 and level 1; bits 4-7 are kept.
                value = (byte)((byte)(base & 0xf0) | (1 | GameScreen.difficulty + 1 << 2));
            } else
            if(action != 2 && i <= 0)
            {
                value = (byte)(base | 3);
            } else
            {
                value = (byte)(base | 2);
            }
        } else
        {
            value = 0;
        }
        return value;
    }

    public byte getVisibility(int side)
    {
        return (byte)(side != 0 ? visibilityB & 3 : visibilityA & 3);
    }

    /**
     * Lowers the countdown by one and returns the new byte without storing it; when the countdown
     * reaches zero, the level falls to 3 through nextVisibility. From 9 it returns 5, and from 5
     * it returns 3.
     */
    public byte ageVisibility(byte value)
    {
        int i = value >> 2 & 3;
        int j = i - 1;
        if(i > 0)
        {
            value = (byte)((byte)(value & 0xf3) | j << 2);
            if(j == 0)
            {
                value = nextVisibility(value, (byte)3);
            }
        }
        return value;
    }

    public void startJitter(int duration)
    {
        enabled = true;
        delay = 0;
        jitterLength = (byte)duration;
    }

    public int distanceSquaredToBuilding(Structure other)
    {
        return distanceSquaredToPoint(other.posX, other.posY);
    }

    /**
     * Squared distance in pixels, so callers compare it with squared ranges.
     */
    public int distanceSquaredToPoint(int x, int y)
    {
        int k = posX - x;
        int l = k * k;
        k = posY - y;
        l += k * k;
        return l;
    }

    /**
     * Bounds are inclusive and given in tiles.
     */
    public boolean isInRect(int minRow, int minCol, int maxRow, int maxCol)
    {
        int row = posY >> 4;
        int col = posX >> 4;
        return row >= minRow && row <= maxRow && col >= minCol && col <= maxCol;
    }

    public boolean isNear(Structure other, int size)
    {
        int row = other.posY >> 4;
        int col = other.posX >> 4;
        // size is halved, so isNear(other, 2) accepts tiles within one tile of other in each
        // direction.
        size >>= 1;
        return isInRect(row - size, col - size, row + size, col + size);
    }
}
