package midlet;

public final class ProfileRequest {

    public final byte[] toBytes() {
        // The 7 fixed bytes are the 2-byte leading short, 1 flags byte and a 4-byte count of adStats.
        int size = 7 + MessageBlock.encodedLength(login, passwordHash, appVersion);
        for (int i = 0; i < adStats.length; i++) {
            size += adStats[i].length;
        }
        byte data[] = new byte[size];
        // The adStats follow with no length of their own, only their count.
        ShortRecord.writeValue(data, 0, (short) 3);
        int offset = 2;
        offset += MessageBlock.writeStrings(data, offset, login, passwordHash, appVersion);
        offset += LittleEndianBytes.writeByte(data, offset, flags);
        offset += LittleEndianBytes.writeInt(data, offset, adStats.length);
        for (int i = 0; i < adStats.length; i++) {
            byte chunk[] = adStats[i];
            for (int j = 0; j < chunk.length; j++) {
                data[offset + j] = chunk[j];
            }
            offset += chunk.length;
        }
        return data;
    }
    public String login;
    public String appVersion;
    public String passwordHash;
    public byte flags;
    public byte adStats[][];
}
