package midlet;

public final class ShortRecord {
    public short value;

    /**
     * Reads a two-byte value at position in chunk.
     */
    public ShortRecord(byte[] chunk, int position) {
        this.value = LittleEndianBytes.readShort(chunk, position);
    }

    /**
     * Returns the byte count written so callers can advance their offset.
     */
    public static int writeValue(byte[] chunk, int position, short value) {
        LittleEndianBytes.writeShort(chunk, position, value);
        return 2;
    }
}
