package midlet;

public final class ShortRecord {
    public short value;

    /**
     * Reads a two-byte value from the start of chunk.
     */
    public ShortRecord(byte[] chunk, int position) {
        this.value = ByteCodec3.readShort(chunk, 0);
    }

    /**
     * Returns the byte count written so callers can advance their offset.
     */
    public static int writeValue(byte[] chunk, int position, short value) {
        ByteCodec3.writeShort(chunk, 0, value);
        return 2;
    }
}
