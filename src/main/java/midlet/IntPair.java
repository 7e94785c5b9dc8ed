package midlet;

public final class IntPair {
    private int first;
    private int second;

    /**
     * Reads the two ints from bytes 0..3 and 4..7. src needs at least 8 bytes.
     */
    public IntPair(byte[] src) {
        this.first = LittleEndianBytes.readInt(src, 0);
        this.second = LittleEndianBytes.readInt(src, 4);
    }

    public final int getFirst() {
        return first;
    }

    public final int getSecond() {
        return second;
    }

    /**
     * Writes two int to byte array, at positions 0 and 4
     *
     * @param dst    Target array
     * @param offset not used
     * @param first  first value
     * @param second second value
     * @return number of bytes written
     */
    public static int writePair(byte[] dst, int offset, int first, int second) {
        // dst needs at least 8 bytes from index 0. The return value is always 8.
        LittleEndianBytes.writeInt(dst, 0, first);
        LittleEndianBytes.writeInt(dst, 4, second);
        return 8;
    }
}
