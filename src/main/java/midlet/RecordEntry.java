package midlet;

public final class RecordEntry
{
	private int uin;
	private byte status;
	private int flags;
	private int descriptionLength;
	private String description;
	int size;
	/**
	 * Reads one record starting at offset. Fixed part is 28 bytes, then descriptionLength bytes of
	 * UTF-8 description. Example: descriptionLength 5 gives size 33; descriptionLength 0 gives
	 * description "" and size 28.
	 */
	RecordEntry(final byte[] data, final int offset) {
		int position = offset;
		this.uin = LittleEndianBytes.readInt(data, position);
		position += 4;
		this.status = LittleEndianBytes.readByte(data, position);
		// The status field takes four bytes, but only the first is read.
		position += 4;
		// fields not used here are skipped
		position += 4;
		position += 2;
		position += 4;
		position += 1;
		position += 1;
		this.flags = LittleEndianBytes.readInt(data, position);
		position += 4;
		this.descriptionLength = LittleEndianBytes.readInt(data, position);
		position += 4;
		if (this.descriptionLength != 0) {
			this.description = StringCodec.readStringWithCharset(data, position, this.descriptionLength, "UTF-8");
			position += this.descriptionLength;
		} else {
			this.description = "";
		}
		// Bytes consumed, so a caller can step to the next record.
		this.size = position - offset;
	}

	public final int getUin() {
		return this.uin;
	}

	public final byte getStatus() {
		return this.status;
	}

	public final String getDescription() {
		return this.description;
	}

	public final int getFlags() {
		return this.flags;
	}
}
