/*
 * Reads a received message record: little-endian ints at offsets 0, 4 and 8 give the sender, the
 * sequence and the time in seconds, and the text is decoded as Windows-1250 from offset 16.
 */
package midlet;

public final class ResponseHeader {

	private int sender;
	int sequence;
	private int timeSeconds;
	private String text;

	public ResponseHeader(byte[] data, int start) {
		this.sender = LittleEndianBytes.readInt(data, 0);
		this.sequence = LittleEndianBytes.readInt(data, 4);
		this.timeSeconds = LittleEndianBytes.readInt(data, 8);
		this.text = StringCodec.readStringWithCharset(data, 16, 0, "Windows-1250");
	}

	public final int getSender() {
		return sender;
	}

	public final String getText() {
		return text;
	}

	public final long getTimeMillis() {
		return timeSeconds * 1000L;
	}
}
