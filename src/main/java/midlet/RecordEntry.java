package midlet;

public final class RecordEntry
{
	private int type;
	private byte flags;
	private int valueCount;
	private int textLength;
	private String text;
	int size;
	/**
	 * Reads one record starting at offset. Fixed part is 28 bytes, then textLength bytes of UTF-8
	 * text. Example: textLength 5 gives size 33; textLength 0 gives text "" and size 28.
	 */
	RecordEntry(final byte[] data, final int offset) {
		int position = offset;
		this.type = LittleEndianBytes.readInt(data, position);
		position += 4;
		this.flags = LittleEndianBytes.readByte(data, position);
		// The flags field takes four bytes, but only the first is read.
		position += 4;
		// fields not used here are skipped
		position += 4;
		position += 2;
		position += 4;
		position += 1;
		position += 1;
		this.valueCount = LittleEndianBytes.readInt(data, position);
		position += 4;
		this.textLength = LittleEndianBytes.readInt(data, position);
		position += 4;
		if (this.textLength != 0) {
			this.text = StringCodec.readStringWithCharset(data, position, this.textLength, "UTF-8");
			position += this.textLength;
		} else {
			this.text = "";
		}
		// Bytes consumed, so a caller can step to the next record.
		this.size = position - offset;
	}

	public final int getType() {
		return this.type;
	}

	public final byte getFlags() {
		return this.flags;
	}

	public final String getText() {
		return this.text;
	}

	public final int getValueCount() {
		return this.valueCount;
	}
}
