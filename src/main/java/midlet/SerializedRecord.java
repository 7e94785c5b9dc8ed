package midlet;

public final class SerializedRecord
{

    String login;
    String passwordHash;
    String appVersion;
    int adVersion;
    int adCount;
    public boolean withContacts;
    public byte adStats[][];
    public byte addresses[][];

    /**
     * Layout: 2-byte value 11, string block, adVersion and adCount ints, count of adStats and
     * their bytes, one flag byte, count of addresses and their bytes. The 12 covers adVersion,
     * adCount and the first count. For example, a string block of L bytes, one 3-byte block in
     * adStats and none in addresses gives 2+L+12+3+1+4 = 22+L.
     */
    public final byte[] toBytes()
    {
        int length = 2 + MessageBlock.encodedLength(login, passwordHash, appVersion) + 12;
        for(int j = 0; j < adStats.length; j++)
            length += adStats[j].length;

        length++;
        length += 4;
        for(int j = 0; j < addresses.length; j++)
            length += addresses[j].length;

        byte data[] = new byte[length];
        ShortRecord.writeValue(data, 0, (short)11);
        int offset = 2;
        offset += MessageBlock.writeStrings(data, 2, login, passwordHash, appVersion);
        offset += LittleEndianBytes.writeInt(data, offset, adVersion);
        offset += LittleEndianBytes.writeInt(data, offset, adCount);
        offset += LittleEndianBytes.writeInt(data, offset, adStats.length);
        for(int j = 0; j < adStats.length; j++)
        {
            System.arraycopy(adStats[j], 0, data, offset, adStats[j].length);
            offset += adStats[j].length;
        }

        // The length reserves one byte for this flag, set at bit 7.
        offset += BitUtils.setBit(data, offset, 7, withContacts);
        offset += LittleEndianBytes.writeInt(data, offset, addresses.length);
        for(int j = 0; j < addresses.length; j++)
        {
            System.arraycopy(addresses[j], 0, data, offset, addresses[j].length);
            offset += addresses[j].length;
        }

        return data;
    }
}
