package midlet;

/**
 * Callback for incoming payloads and for a source that could not deliver them.
 */
public interface DataListener {
    void onData(byte[] payload);

    void onFailed();
}
