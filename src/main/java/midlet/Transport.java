package midlet;

/**
 * Connection callbacks plus getReadLength, which tells how many bytes to read next.
 */
public interface Transport {

    void onData(byte[] data);

    void onConnect();

    void onOpened(boolean success);

    void onClosed();

    int getReadLength();
}
