package midlet;

final class StringHasher {

	private int hash;

	/**
	 * The seed is the int that LittleEndianBytes reads at position 0 of data.
	 */
	public StringHasher(byte[] data, int offset) {
		hash = LittleEndianBytes.readInt(data, 0);
	}

	/**
	 * Mixes each byte of text's default encoding into a 32-bit state and rotates left by the state's
	 * low 5 bits. With a rotate of 0, the right shift by 32 gives 0, so the value is unchanged.
	 */
	public final int computeHash(String text) {
		long word = 0L;
		byte[] bytes = text.getBytes();
		long h2 = hash;
		for(int i = 0; i < bytes.length; i++) {
			long b = (word & 0xffffff00) | bytes[i];
			h2 = (h2 ^ b & 0xffffffffL) + b & 0xffffffffL;
			h2 = (h2 ^ b << 8 & 0xffffffffL) - (b << 8 << 8 & 0xffffffffL) & 0xffffffffL;
			word = b << 8 << 8 << 8 & 0xffffffffL;
			h2 ^= word;
			int rotateAmount = (int)(h2 & 31L);
			h2 = (h2 << rotateAmount | h2 >> (32 - rotateAmount)) & 0xffffffffL;
		}
		return (int)h2;
	}

}
