package midlet;

/**
 * Little-endian 64-bit helpers: the byte at offset is the least significant.
 */
public abstract class ByteCodec {

    public static long readLong(byte[] buffer, int offset) {
        // Masking stops sign extension, so byte -1 becomes 255 rather than all ones.
        long b0 = (long)buffer[offset] & 255L;
        long b1 = (long)buffer[offset + 1] & 255L;
        long b2 = (long)buffer[offset + 2] & 255L;
        long b3 = (long)buffer[offset + 3] & 255L;
        long b4 = (long)buffer[offset + 4] & 255L;
        long b5 = (long)buffer[offset + 5] & 255L;
        long b6 = (long)buffer[offset + 6] & 255L;
        long b7 = (long)buffer[offset + 7] & 255L;
        return b7 << 56 | b6 << 48 | b5 << 40 | b4 << 32 | b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    /**
     * Writing 0x0102 puts 0x02 at offset and 0x01 at offset+1. Needs eight bytes from offset and
     * returns that count.
     */
    public static int writeLong(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte)(value & 255L);
        buffer[offset + 1] = (byte)(value >> 8 & 255L);
        buffer[offset + 2] = (byte)(value >> 16 & 255L);
        buffer[offset + 3] = (byte)(value >> 24 & 255L);
        buffer[offset + 4] = (byte)(value >> 32 & 255L);
        buffer[offset + 5] = (byte)(value >> 40 & 255L);
        buffer[offset + 6] = (byte)(value >> 48 & 255L);
        buffer[offset + 7] = (byte)(value >> 56 & 255L);
        return 8;
    }
}
