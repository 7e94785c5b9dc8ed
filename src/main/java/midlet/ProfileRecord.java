package midlet;

/**
 * Record parsed from a byte array. The no-argument form leaves every string as "", never null.
 */
public final class ProfileRecord {
    public byte typeId;
    public byte subtypeId;
    public byte statusId;
    public byte priority;
    public byte colorId;
    public byte sizeId;
    public byte reserved;
    public byte checksum;
    public short width;
    public short height;
    public int length;
    public long timestamp;
    public String name = "";
    public String title = "";
    public String text = "";
    public String url = "";
    public String clickUrl = "";
    public String logUrl = "";
    public String imageUrl = "";

    public ProfileRecord() {
    }

    /**
     * Layout from offset: two bytes, two shorts, one long and six bytes, 20 bytes in total. After
     * that come six strings, each followed by one terminator byte, and then an int. A title "ab"
     * therefore puts text at offset + 23.
     */
    public ProfileRecord(String name, byte[] data, int offset) {
        this.name = name;
        this.typeId = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.subtypeId = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.width = LittleEndianBytes.readShort(data, offset);
        offset += 2;
        this.height = LittleEndianBytes.readShort(data, offset);
        offset += 2;
        this.timestamp = LittleEndianBytes.readLong(data, offset);
        offset += 8;
        this.statusId = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.priority = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.colorId = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.sizeId = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.reserved = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.checksum = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.title = StringCodec.readStringWithCharset(data, offset, 0, null);
        // Advances by length() + 1, so each character is counted as exactly one byte.
        offset += this.title.length() + 1;
        this.text = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.text.length() + 1;
        this.url = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.url.length() + 1;
        this.clickUrl = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.clickUrl.length() + 1;
        this.logUrl = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.logUrl.length() + 1;
        this.imageUrl = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.imageUrl.length() + 1;
        this.length = LittleEndianBytes.readInt(data, offset);
    }
}
