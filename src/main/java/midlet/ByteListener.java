package midlet;

/**
 * Callbacks for incoming data, close, status change and start, plus a state query.
 */
public interface ByteListener
{
	void onData(byte[] data);

	void onClose();

	void onStatus(boolean status);

	void onStart();

	int getState();
}
