package midlet;

/**
 * Callback for incoming payloads and for the end of the data source.
 */
public interface DataListener {
    void onData(byte[] payload);

    void onClosed();
}
