/*
 * Splits an int array into packets, one per call, for callers that loop while hasMore is true.
 * Each packet is an 8-byte header from IntPair.writePair carrying type and body length, then 5
 * bytes per value, at most 400 values. Non-final packets are type 15 and the last is type 16, so
 * 1000 values give 400, 400 and 200, the first 2008 bytes long. Null or empty input gives a lone
 * header of type 18 with length 0.
 */
package midlet;

final class SyncBatcher {

	private int index;
	private int[] values;
	private boolean more;


	public SyncBatcher(int[] values) {
		this.values = values;
		this.index = 0;
		more = true;
	}

	public byte[] nextBatch() {
		if (values == null || values.length == 0) {
			byte[] result = new byte[8];
			IntPair.writePair(result, 0, 18, 0);
			more = false;
			return result;
		}
		// Once every value has been sent, a further call returns null.
		if (index == values.length) {
			more = false;
			return null;
		}
		final int MAX_BATCH_SIZE = 400;
		int count = values.length - index;

		int packetType;
		if (count > MAX_BATCH_SIZE) {
			count = MAX_BATCH_SIZE;
			packetType = 15;
			more = true;
		} else {
			packetType = 16;
			more = false;
		}

		byte[] result = new byte[count * 5 + 8];
		IntPair.writePair(result, 0, packetType, result.length - 8);

		// each entry: 4-byte value followed by a 1-byte flag
		for (int i = 8; i <= result.length - 5; i += 5) {
			LittleEndianBytes.writeInt(result, i, values[index]);
			LittleEndianBytes.writeByte(result, i + 4, 3);
			++index;
		}

		return result;
	}

	public boolean hasMore() {
		return more;
	}

}
