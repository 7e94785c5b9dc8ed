package midlet;

/**
 * Callbacks for start and stop, whether the service listens, and each accepted BluetoothClient.
 */
public interface LifecycleListener {
    public void onStart();

    public void onListening(boolean listening);

    public void onStop();

    public void onAccepted(BluetoothClient client);
}
