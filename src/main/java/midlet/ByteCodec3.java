package midlet;

public abstract class ByteCodec3
{
	/**
	 * Low byte first. Bytes 0x34, 0x12 give 0x1234. Values above 0x7FFF come back negative.
	 */
	public static short readShort(final byte[] data, final int offset) {
		int high;
		final int value = ((data[offset] & 0xFF) | (high = (data[offset + 1] & 0xFF)) << 8);
		return (short) value;
	}

	/**
	 * Writes low byte then high byte and returns the bytes written, always 2.
	 */
	public static int writeShort(final byte[] data, final int offset, final short value) {
		data[offset] = (byte)(value & 0xFFFF);
		data[offset + 1] = (byte)(value >> 8 & 0xFFFF);
		return 2;
	}
}
