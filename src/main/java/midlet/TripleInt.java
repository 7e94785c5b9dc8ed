package midlet;

/**
 * Three little-endian ints at offset, offset + 4 and offset + 8; the middle one is not kept.
 */
final class TripleInt {
    int first;
    int third;

    TripleInt(byte[] data, int offset) {
        this.first = LittleEndianBytes.readInt(data, offset);
        this.third = LittleEndianBytes.readInt(data, offset + 8);
    }
}
