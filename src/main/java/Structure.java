import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Structure {
    public byte type;
    public byte level;
    public byte state;
    public byte phase;
    public byte phaseTicks;
    public byte direction;
    public byte mark;
    public short posX;
    public short posY;
    public byte delay;
    public byte cooldown;
    public boolean enabled;
    public byte actionA;
    public byte actionB;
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

    public Structure(byte kind)
    {
        type = kind;
        level = 0;
        state = 0;
        phase = 0;
        phaseTicks = 0;
        posX = posY = 0;
        direction = 3;
        mark = -1;
        actionB = actionA = 3;
    }

    public void save(DataOutputStream stream)
        throws IOException
    {
        stream.writeByte(type);
        stream.writeByte(level);
        stream.writeByte(state);
        stream.writeByte(phase);
        stream.writeByte(phaseTicks);
        stream.writeByte(direction);
        stream.writeShort(posX);
        stream.writeShort(posY);
        stream.writeByte(delay);
        stream.writeByte(cooldown);
        stream.writeBoolean(enabled);
        stream.writeByte(actionA);
        stream.writeByte(actionB);
    }

    public void load(DataInputStream stream)
        throws IOException
    {
        type = stream.readByte();
        level = stream.readByte();
        state = stream.readByte();
        phase = stream.readByte();
        phaseTicks = stream.readByte();
        direction = stream.readByte();
        mark = -1;
        posX = stream.readShort();
        posY = stream.readShort();
        delay = stream.readByte();
        cooldown = stream.readByte();
        enabled = stream.readBoolean();
        actionA = stream.readByte();
        actionB = stream.readByte();
    }

    public void setSubtype(int i)
    {
        level = (byte)i;
        phase = 0;
        phaseTicks = 0;
    }

    public void setState(int i)
    {
        state = (byte)i;
        phase = 0;
        phaseTicks = 0;
    }

    public void setPosition(int i, int j)
    {
        posX = (short)i;
        posY = (short)j;
    }

    public void setActionSlot(int i, byte value)
    {
        if(i == 0)
        {
            actionA = updateMode(actionA, value);
        } else
        {
            actionB = updateMode(actionB, value);
        }
    }

    /**
     * The low 2 bits hold the mode and bits 2-3 a stage counter. Action 0 clears it, and mode 0 is
     * never changed.
     */
    public byte updateMode(byte value, byte action)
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
                // This keeps bits 4-7, sets mode 1, and sets the stage to difficulty+1, which can
                // spill into bit 4 when difficulty is 3.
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

    public byte getAction(int i)
    {
        return (byte)(i != 0 ? actionB & 3 : actionA & 3);
    }

    public byte decrementStage(byte value)
    {
        int i = value >> 2 & 3;
        int j = i - 1;
        if(i > 0)
        {
            // When the stage reaches 0, the mode is updated again with action 3.
            value = (byte)((byte)(value & 0xf3) | j << 2);
            if(j == 0)
            {
                value = updateMode(value, (byte)3);
            }
        }
        return value;
    }

    public void startCooldown(int i)
    {
        enabled = true;
        delay = 0;
        cooldown = (byte)i;
    }

    public int distanceSquaredToBuilding(Structure other)
    {
        return distanceSquaredToPoint(other.posX, other.posY);
    }

    public int distanceSquaredToPoint(int i, int j)
    {
        int k = posX - i;
        int l = k * k;
        k = posY - j;
        l += k * k;
        return l;
    }

    public boolean isInRect(int i, int j, int k, int l)
    {
        int i1 = posY >> 4;
        int j1 = posX >> 4;
        return i1 >= i && i1 <= k && j1 >= j && j1 <= l;
    }

    public boolean isNear(Structure other, int i)
    {
        int j = other.posY >> 4;
        int k = other.posX >> 4;
        // i is halved, so isNear(other, 2) accepts tiles within one tile of other in each
        // direction.
        i >>= 1;
        return isInRect(j - i, k - i, j + i, k + i);
    }
}
