package midlet;

/**
 * Connection callbacks plus getState, which reports a state to the caller.
 */
public interface Transport {

    void onData(byte[] data);

    void onConnect();

    void onOpened(boolean success);

    void onClosed();

    int getState();
}
