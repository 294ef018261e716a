import java.io.DataInputStream;
import java.io.IOException;

public class Scenario {
    public byte kind;
    public boolean active;
    public ParamTable[] entries;
    public byte spare;
    public byte paramA;
    public byte paramD;
    public byte paramE;
    public byte paramB;
    public byte paramC;
    public byte paramF;
    public static final byte MODE_NONE = 0;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte CODE_EMPTY = 0;
    public static final byte CODE_PLAYER = 1;
    public static final byte CODE_ENEMY = 2;
    public static final byte CODE_WALL = 3;
    public static final byte CODE_TOWER = 4;
    public static final byte CODE_GATE = 5;
    public static final byte CODE_ROAD = 6;
    public static final byte CODE_WATER = 7;
    public static final byte CODE_ROCK = 8;

    /**
     * Which fields follow depends on the kind byte. Unknown kinds read no fields, then the entry
     * list follows in every case. A negative count makes the array allocation throw.
     */
    public Scenario(DataInputStream datainputstream)
        throws IOException
    {
    	active = true;
        kind = datainputstream.readByte();
        switch(kind)
        {
            case 1: // '\001'
            case 2: // '\002'
                paramA = datainputstream.readByte();
                paramB = datainputstream.readByte();
                paramC = datainputstream.readByte();
                paramD = datainputstream.readByte();
                paramE = datainputstream.readByte();
                break;

            case 3: // '\003'
                paramF = datainputstream.readByte();
                paramA = datainputstream.readByte();
                break;

            case 4: // '\004'
                paramA = datainputstream.readByte();
                break;

            case 5: // '\005'
                paramB = datainputstream.readByte();
                paramC = datainputstream.readByte();
                break;
        }
        byte count = datainputstream.readByte();
        entries = new ParamTable[count];
        for(int i = 0; i < count; i++)
        {
            entries[i] = new ParamTable();
            entries[i].readHeader(datainputstream);
        }

    }
}
