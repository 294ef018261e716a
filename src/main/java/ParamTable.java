/*
 * Reads one typed parameter record from a stream and gives access to its bytes. readHeader reads a
 * type byte and then, depending on that type, fills data with a fixed number of bytes, texts with
 * strings, or both. packUnitRef writes a unit number and army id into one data byte, and getValue
 * and getGroup split that byte back apart. data stays null until a read fills it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ParamTable
{
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;
    public static final byte TYPE_16 = 16;
    public static final byte TYPE_17 = 17;
    public static final byte TYPE_18 = 18;
    public static final byte TYPE_19 = 19;
    public static final byte TYPE_20 = 20;
    public static final byte TYPE_21 = 21;
    public static final byte TYPE_22 = 22;
    public static final byte TYPE_23 = 23;
    public static final byte TYPE_24 = 24;
    public static final byte TYPE_25 = 25;
    public static final byte TYPE_26 = 26;
    public static final byte TYPE_27 = 27;
    public static final byte TYPE_28 = 28;
    public static final byte TYPE_29 = 29;
    public static final byte TYPE_30 = 30;
    public static final byte TYPE_31 = 31;
    public byte type;
    public byte[] data = null;
    public StringBuffer[] texts = null;

    /**
     * Marks every byte -1 and does nothing while data is still null.
     */
    public void clearData()
    {
        if (data != null)
        {
            for (int index = 0; index < data.length; index++)
            {
                data[index] = -1;
            }
        }
    }

    public void readData(DataInputStream stream, int count) throws IOException
    {
        // Each call replaces data with a new array; readFully waits for all count bytes or throws
        // EOFException.
        data = new byte[count];
        stream.readFully(data, 0, count);
    }

    public void readHeader(DataInputStream stream) throws IOException
    {
        // Type 16, or any value outside 0-31, matches no case, so nothing more is read and data
        // and texts keep their earlier contents.
        type = stream.readByte();
        // the type decides how many data bytes and texts follow
        switch (type)
        {
            case TYPE_0:
            case TYPE_1:
            case TYPE_5:
            case TYPE_6:
            case TYPE_8:
            case TYPE_9:
            case TYPE_10:
            case TYPE_12:
            case TYPE_13:
            case TYPE_23:
                readData(stream, 1);
                break;
            case TYPE_2:
            case TYPE_4:
            case TYPE_19:
            case TYPE_21:
            case TYPE_30:
                readData(stream, 3);
                break;
            case TYPE_3:
            case TYPE_7:
            case TYPE_14:
            case TYPE_15:
            case TYPE_17:
            case TYPE_18:
            case TYPE_20:
            case TYPE_22:
            case TYPE_24:
            case TYPE_26:
            case TYPE_27:
                readData(stream, 2);
                break;
            case TYPE_11:
                // Only texts are set here; data is not touched by this branch.
                texts = GameScreen.readStrings(stream);
                break;
            case TYPE_25:
                readData(stream, 2);
                texts = new StringBuffer[1];
                texts[0] = GameScreen.readString(stream);
                break;
            case TYPE_28:
                readData(stream, 6);
                break;
            case TYPE_29:
            {
                // six fixed bytes, the last of them giving the count of extra bytes that follow
                byte[] header = new byte[6];
                stream.readFully(header, 0, 6);
                // the extra count is unsigned, 0-255
                data = new byte[header.length + (header[5] & 0xff)];
                System.arraycopy(header, 0, data, 0, 6);
                // Masking with 0xff is needed because the byte is signed: header[5] = (byte) 200
                // gives 200 extra bytes and a 206-byte array, not a negative size.
                stream.readFully(data, 6, header[5] & 0xff);
                break;
            }
            case TYPE_31:
                readData(stream, 1);
                texts = new StringBuffer[1];
                texts[0] = GameScreen.readString(stream);
                break;
        }
    }



    public void packUnitRef(Fighter fighter, int slot)
    {
        // the unit number goes into the low 5 bits, the army into the upper 3 bits
        this.data[slot] = (byte) (fighter.unitNumber | fighter.armyId << 5);
    }

    public int getValue(int slot)
    {
        // Keeps the low 5 bits: 67 & 31 = 3.
        return this.data[slot] & 31;
    }

    public int getGroup(int slot)
    {
        // The mask with 7 keeps the result within 0-7 even when the byte is negative: 67 >> 5 = 2.
        return this.data[slot] >> 5 & 7;
    }


}
