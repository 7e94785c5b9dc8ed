package midlet;

public abstract class LittleEndianBytes {
  /**
   * Least significant byte first; masking with 0xFF stops sign extension. Example: {0x01, 0x02, 0,
   * 0} gives 513.
   */
  public static int readInt(byte[] bytes, int offset) {
    int b1 = bytes[offset] & 0xFF;
    int b2 = bytes[offset + 1] & 0xFF;
    int b3 = bytes[offset + 2] & 0xFF;
    int b4 = bytes[offset + 3] & 0xFF;
    return b1 | b2 << 8 | b3 << 16 | b4 << 24;
  }

  /**
   * Returns the 4 bytes written so callers can advance their offset.
   */
  public static int writeInt(byte[] bytes, int offset, int value) {
    bytes[offset] = (byte) value;
    bytes[offset + 1] = (byte) (value >> 8);
    bytes[offset + 2] = (byte) (value >> 16);
    bytes[offset + 3] = (byte) (value >>> 24);
    return 4;
  }
}
