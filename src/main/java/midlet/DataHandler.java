package midlet;

/**
 * Connection callbacks: received bytes, close, and a handle call given the client.
 */
public interface DataHandler {

    void onData(byte[] data);

    void onDisconnected();

    int getStatus(BluetoothClient skeletonConnection);
}
