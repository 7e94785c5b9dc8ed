package midlet;

/**
 * Frame header: a little-endian short type and int body length, 6 bytes. The body starts with the
 * sender's id.
 */
public final class PacketHeader {
    private short type;
    private int length;

    public PacketHeader(byte[] data, int offset) {
        type = LittleEndianBytes.readShort(data, offset);
        length = LittleEndianBytes.readInt(data, offset + 2);
    }

    public final short getType() {
        return type;
    }

    public final int getLength() {
        return length;
    }

    /**
     * Writes the header and the zero-terminated sender, and returns the bytes written.
     */
    public static int write(byte[] data, int offset, short type, String sender, int length) {
        int pos = offset;
        pos += LittleEndianBytes.writeShort(data, pos, type);
        pos += LittleEndianBytes.writeInt(data, pos, length);
        pos += StringCodec.writeStringWithCharset(data, pos, sender, null);
        return pos - offset;
    }
}
