package midlet;

public final class SerializedRecord
{

    String name;
    String label;
    String extra;
    int level;
    int rank;
    public boolean enabled;
    public byte blocksA[][];
    public byte blocksB[][];

    /**
     * Layout: 2-byte value 11, string block, level and rank ints, count of blocksA and their
     * bytes, one flag byte, count of blocksB and their bytes. The 12 covers level, rank and the
     * first count. For example, a string block of L bytes, one 3-byte block in A and none in B
     * gives 2+L+12+3+1+4 = 22+L.
     */
    public final byte[] toBytes()
    {
        int length = 2 + MessageBlock.encodedLength(name, label, extra) + 12;
        for(int j = 0; j < blocksA.length; j++)
            length += blocksA[j].length;

        length++;
        length += 4;
        for(int j = 0; j < blocksB.length; j++)
            length += blocksB[j].length;

        byte data[] = new byte[length];
        ShortRecord.writeValue(data, 0, (short)11);
        int offset = 2;
        offset += MessageBlock.writeStrings(data, 2, name, label, extra);
        offset += LittleEndianBytes.writeInt(data, offset, level);
        offset += LittleEndianBytes.writeInt(data, offset, rank);
        offset += LittleEndianBytes.writeInt(data, offset, blocksA.length);
        for(int j = 0; j < blocksA.length; j++)
        {
            System.arraycopy(blocksA[j], 0, data, offset, blocksA[j].length);
            offset += blocksA[j].length;
        }

        // The length reserves one byte for this flag, set at bit 7.
        offset += BitUtils.setBit(data, offset, 7, enabled);
        offset += LittleEndianBytes.writeInt(data, offset, blocksB.length);
        for(int j = 0; j < blocksB.length; j++)
        {
            System.arraycopy(blocksB[j], 0, data, offset, blocksB[j].length);
            offset += blocksB[j].length;
        }

        return data;
    }
}
