package midlet;

/**
 * Connection callbacks: received bytes, close, and the length of the next frame to read.
 */
public interface DataHandler {

    void onData(byte[] data);

    void onDisconnected();

    int nextLength(BluetoothClient client);
}
