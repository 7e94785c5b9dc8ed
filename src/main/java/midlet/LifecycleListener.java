package midlet;

/**
 * Callbacks for start and stop, busy state and the attached BluetoothClient view.
 */
public interface LifecycleListener {
    public void onStart();

    public void setBusy(boolean busy);

    public void onStop();

    public void setView(BluetoothClient view);
}
