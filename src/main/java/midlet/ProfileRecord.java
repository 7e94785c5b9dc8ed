/*
 * Holds one profile's fields in public members. The three-argument constructor decodes them from a
 * byte array, while the no-argument one leaves numbers at zero and strings empty.
 */
package midlet;

public final class ProfileRecord {
    public byte birthDay;
    public byte birthMonth;
    public byte contactGoal;
    public byte eyeColor;
    public byte hairColor;
    public byte education;
    public byte moduleFlags;
    public byte genderFlags;
    public short birthYear;
    public short height;
    public int imageVersion;
    public long codedPhone;
    /**
     * Strings start as "", so a record made by the no-argument constructor holds no null text.
     */
    public String uid = "";
    public String nick = "";
    public String description = "";
    public String url = "";
    public String clickUrl = "";
    public String interests = "";
    public String imageUrl = "";

    public ProfileRecord() {
    }

    /**
     * Layout from offset: two bytes, two shorts, one long and six bytes, 20 bytes in total. After
     * that come six strings, each followed by one terminator byte, and then an int. A nick "ab"
     * therefore puts description at offset + 23.
     */
    public ProfileRecord(String uid, byte[] data, int offset) {
        this.uid = uid;
        // Each read takes the value at the running offset through LittleEndianBytes, and the
        // offset then moves past the width just read.
        this.birthDay = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.birthMonth = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.birthYear = LittleEndianBytes.readShort(data, offset);
        offset += 2;
        this.height = LittleEndianBytes.readShort(data, offset);
        offset += 2;
        this.codedPhone = LittleEndianBytes.readLong(data, offset);
        offset += 8;
        this.contactGoal = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.eyeColor = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.hairColor = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.education = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.moduleFlags = LittleEndianBytes.readByte(data, offset);
        ++offset;
        this.genderFlags = LittleEndianBytes.readByte(data, offset);
        ++offset;
        // The offset advances by the decoded string's length plus one terminator byte, so the
        // layout stays aligned only when each character took one byte in data.
        this.nick = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.nick.length() + 1;
        this.description = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.description.length() + 1;
        this.url = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.url.length() + 1;
        this.clickUrl = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.clickUrl.length() + 1;
        this.interests = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.interests.length() + 1;
        this.imageUrl = StringCodec.readStringWithCharset(data, offset, 0, null);
        offset += this.imageUrl.length() + 1;
        // imageVersion is read last, right after the terminator of imageUrl; offset is a local
        // copy, so the caller gets no end position back.
        this.imageVersion = LittleEndianBytes.readInt(data, offset);
    }
}
