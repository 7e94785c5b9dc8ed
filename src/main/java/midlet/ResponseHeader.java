package midlet;

public final class ResponseHeader {

	private int status;
	int uin;
	private int timeSeconds;
	private String description;

	public ResponseHeader(byte[] data, int start) {
		this.status = LittleEndianBytes.readInt(data, 0);
		this.uin = LittleEndianBytes.readInt(data, 4);
		this.timeSeconds = LittleEndianBytes.readInt(data, 8);
        String charset = "Windows-1250";
		this.description = StringCodec.readStringWithCharset(data, 16, 0, charset);
	}

	public final int getStatus() {
		return status;
	}

	public final String getDescription() {
		return description;
	}

	/**
	 * The 1000L makes the product long; as an int, any time past 2,147,483 seconds would overflow.
	 */
	public final long getTimeMillis() {
		return timeSeconds * 1000L;
	}
}
