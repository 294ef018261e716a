/*
 * Reads one record from a stream: a kind byte decides which fields follow, then a count byte and
 * that many ParamTable headers. Kinds 1 and 2 carry army, row, column, end row and end column;
 * kind 3 carries a unit id and an army; kind 4 an army; kind 5 a row and a column. Any other kind
 * carries no fields. Fields are read by position, so the order must match the data exactly.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Scenario {
    public byte kind;
    public boolean active;
    public ParamTable[] entries;
    public byte nextEntry;
    public byte army;
    public byte endRow;
    public byte endCol;
    public byte row;
    public byte col;
    public byte unitId;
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

    public Scenario(DataInputStream stream)
        throws IOException
    {
    	active = true;
        kind = stream.readByte();
        switch(kind)
        {
            case 1:
            case 2:
                army = stream.readByte();
                row = stream.readByte();
                col = stream.readByte();
                endRow = stream.readByte();
                endCol = stream.readByte();
                break;

            case 3:
                unitId = stream.readByte();
                army = stream.readByte();
                break;

            case 4:
                army = stream.readByte();
                break;

            case 5:
                row = stream.readByte();
                col = stream.readByte();
                break;
        }
        // The count is a signed byte, so a value above 127 reads as negative and the array
        // allocation throws NegativeArraySizeException.
        byte count = stream.readByte();
        entries = new ParamTable[count];
        for(int i = 0; i < count; i++)
        {
            entries[i] = new ParamTable();
            entries[i].readHeader(stream);
        }

    }
}
