package midlet;

/**
 * Callbacks for incoming data, opening, the result of the open and close, plus the length of the
 * next frame to read.
 */
public interface ByteListener
{
	void onData(byte[] data);

	void onOpening();

	void onOpened(boolean opened);

	void onClosed();

	int nextLength();
}
