/*
 * Parses a packet: reads an int type at offset 2 and copies everything from offset 6 into payload.
 */
package midlet;

public final class Frame
{
    public int type;
    public byte payload[];
    public Frame(byte data[], int i)
    {
        type = LittleEndianBytes.readInt(data, 2);
        payload = new byte[data.length - 6];
        for(int j = 0; j < payload.length; j++)
            payload[j] = data[j + 6];

    }
}
