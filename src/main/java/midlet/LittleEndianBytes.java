/*
 * Static helpers that read and write little-endian integers in byte arrays at a given offset; each
 * writer returns the number of bytes written so callers can advance their offset.
 */
package midlet;

public abstract class LittleEndianBytes {
  public static int readInt(byte[] bytes, int offset) {
    // Masking stops sign extension: byte 0x80 would otherwise become 0xFFFFFF80 and corrupt the
    // higher bytes when ORed.
    int b1 = bytes[offset] & 0xFF;
    int b2 = bytes[offset + 1] & 0xFF;
    int b3 = bytes[offset + 2] & 0xFF;
    int b4 = bytes[offset + 3] & 0xFF;
    return b1 | b2 << 8 | b3 << 16 | b4 << 24;
  }

  public static int writeInt(byte[] bytes, int offset, int value) {
    bytes[offset] = (byte) value;
    bytes[offset + 1] = (byte) (value >> 8);
    bytes[offset + 2] = (byte) (value >> 16);
    // >>> and >> give the same byte here, since the cast keeps only the low 8 bits.
    bytes[offset + 3] = (byte) (value >>> 24);
    return 4;
  }

  public static long readLong(byte[] buffer, int offset) {
    // Masking with a long keeps the shifts up to 56 from overflowing an int.
    long b0 = buffer[offset] & 255L;
    long b1 = buffer[offset + 1] & 255L;
    long b2 = buffer[offset + 2] & 255L;
    long b3 = buffer[offset + 3] & 255L;
    long b4 = buffer[offset + 4] & 255L;
    long b5 = buffer[offset + 5] & 255L;
    long b6 = buffer[offset + 6] & 255L;
    long b7 = buffer[offset + 7] & 255L;
    // Example: bytes 01 00 00 00 00 00 00 00 give 1.
    return b7 << 56 | b6 << 48 | b5 << 40 | b4 << 32 | b3 << 24 | b2 << 16 | b1 << 8 | b0;
  }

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

  public static byte readByte(byte[] data, int offset) {
    return data[offset];
  }

  public static int writeByte(byte[] data, int offset, int value) {
    data[offset] = (byte)value;
    return 1;
  }

  public static short readShort(final byte[] data, final int offset) {
    final int value = ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    // The cast restores the sign: bytes FF FF give 0xFFFF, then -1.
    return (short) value;
  }

  public static int writeShort(final byte[] data, final int offset, final short value) {
    data[offset] = (byte)(value & 0xFFFF);
    data[offset + 1] = (byte)(value >> 8 & 0xFFFF);
    return 2;
  }
}
